/*
 * Lists FormTemplate entries as expandable rows showing the upper-cased name and description.
 * Expansion is shared adapter state: the first bound row opens, and a row tap sets or clears
 * selectedPosition and then redraws every row. The primary button starts a new form by passing the
 * template's stored JSON and id to ActivityForm, or shows a notice dialog when the JSON fails
 * validation. There is no secondary action for templates.
 */
package app.form.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.main.form.R;
import app.data.forms.FormTemplate;
import app.dialog.FormDialogs;
import app.main.form.util.StringValidator;

import com.mivolix.transitforms.activities.ActivityForm;

import java.util.List;
import java.util.Locale;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder>
        implements View.OnClickListener {

    /**
     * Read on each bind and click, and by getItemCount for the row count.
     */
    private final List<FormTemplate> items;
    private final Activity activity;
    /**
     * Layout position of the tapped, expanded row, or NO_POSITION (-1).
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Set false after the very first bind, so only that first row opens without a tap.
     */
    private boolean firstBind = true;

    /**
     * Takes the activity first, unlike the other list adapters here, which take the list first.
     */
    public ItemAdapter(Activity activity, List<FormTemplate> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        holder.titleView.setText(items.get(position).getFormName().toUpperCase(Locale.US));
        // Template rows show the description as subtitle and have no date line.
        holder.subtitleView.setText(items.get(position).getFormDesc().toUpperCase(Locale.US));

        // The first bound row starts expanded
        final boolean isSelected =
                (firstBind || position == selectedPosition);
        firstBind = false;

        // The details area and the icon swap visibility, and activation mirrors the expanded state
        // for the row background.
        holder.detailsArea.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.iconView.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(isSelected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSelected was captured at bind time. Clicking the expanded row clears the
                // selection; otherwise the value from holder.getLayoutPosition() becomes the selection.
                selectedPosition = isSelected ? RecyclerView.NO_POSITION : holder.getLayoutPosition();
                // Rebinding every row closes the previously open one. Tapping the open row sets
                // -1, so all rows close.
                notifyDataSetChanged();
            }

        });
        holder.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActivityForm.class);

                // The template JSON comes straight from the stored FormTemplate, with no database
                // lookup at tap time.
                String template = items.get(position).getFormJson();

                intent.putExtra(activity.getString(R.string.extra_template_json), template);
                // The form-id extra is the template's own id. No resume flag is set, so this
                // launch starts a new session.
                intent.putExtra(activity.getString(R.string.extra_form_id), items.get(position).getFormId());
                if (StringValidator.isValid(template)) {
                    activity.startActivity(intent);
                } else {
                    FormDialogs.showNoticeActivity(activity);
                }
            }

        });

    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_layout, parent, false);
        // The holder constructor needs a LinearLayout root, hence the cast. attachToRoot false
        // lets RecyclerView attach the row.
        return new ItemHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        ItemHolder holder = (ItemHolder) v.getTag();
        // Any previous selection is passed to notifyItemChanged() before the new one is.
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
        // Only the previous and new rows are redrawn, using layout positions.
        selectedPosition = holder.getLayoutPosition();
        notifyItemChanged(selectedPosition);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView subtitleView;
        final LinearLayout detailsArea;
        final Button primaryButton;
        final ImageView iconView;

        private ItemHolder(LinearLayout view) {
            super(view);

            titleView = view.findViewById(R.id.titleText);
            // Template rows use their own subtitle and button ids rather than the ids shared by
            // the draft and completed rows.
            subtitleView = view.findViewById(R.id.itemSubtitleText);
            detailsArea = view.findViewById(R.id.areaLayout);

            primaryButton = view.findViewById(R.id.itemPrimaryButton);

            iconView = view.findViewById(R.id.iconView);

        }
    }
}
