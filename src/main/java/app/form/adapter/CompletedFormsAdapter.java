/*
 * Binds FormCompleted records into expandable RecyclerView rows that show the form name, the
 * completion date and who completed it. At most one row is expanded at a time. The shared fields
 * selectedPosition and firstBind decide, on every bind, which row shows its details area and hides
 * its icon. A row tap changes selectedPosition and redraws all rows, so the expansion state lives
 * in the adapter rather than in the recycled holders. The primary button opens
 * ActivityCompletedForm with the encoded form JSON, and the secondary button hands the list and
 * position to a remove-confirmation dialog.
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
import app.data.forms.FormCompleted;
import app.dialog.FormDialogs;
import app.util.DateUtils;
import app.main.form.util.JsonUtil;
import app.main.form.util.StringValidator;

import com.mivolix.transitforms.activities.ActivityCompletedForm;

import java.util.List;
import java.util.Locale;

public class CompletedFormsAdapter extends RecyclerView.Adapter<CompletedFormsAdapter.CompletedFormHolder>
        implements View.OnClickListener {

    /**
     * Held by reference. getItemCount reads its size on every call, and the remove dialog gets
     * this same list object.
     */
    private final List<FormCompleted> items;
    private final Activity activity;
    /**
     * Adapter position of the row expanded by a tap, or NO_POSITION (-1) when no tapped row is
     * expanded.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * True only until the first onBindViewHolder call in this adapter's lifetime and never set
     * back, so a later rebind of that same row collapses it unless selectedPosition matches.
     */
    private boolean firstBind = true;

    public CompletedFormsAdapter(List<FormCompleted> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(CompletedFormHolder holder, final int position) {
        // Upper-casing with Locale.US keeps the result independent of device locale rules, such as
        // the Turkish dotted and dotless i.
        holder.titleView.setText(items.get(position).getFormName().toUpperCase(Locale.US));

        // The date pattern gives a two-digit month and day, a four-digit year and 24-hour time
        // with seconds, after the localized label.
        String date = activity.getString(R.string.completed_date_label) + " " +
                DateUtils.format(items.get(position).getCompletedDate(), "MM/dd/yyyy HH:mm:ss");

        String subtitle = activity.getString(R.string.completed_by_label) + " " +
                items.get(position).getCompletedBy();

        holder.dateView.setText(date);
        // Only the name and subtitle are upper-cased; the date line keeps the label's own case.
        holder.subtitleView.setText(subtitle.toUpperCase(Locale.US));
        // The first bound row starts expanded
        final boolean isSelected =
                (firstBind || position == selectedPosition);
        firstBind = false;
        // Details and icon are toggled in opposite directions, and setActivated lets the row's
        // background reflect the same state.
        holder.detailsArea.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.iconView.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(isSelected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSelected was captured at bind time. Clicking the expanded row clears the
                // selection; otherwise the value from holder.getAdapterPosition() becomes the selection.
                selectedPosition = isSelected ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
                // Every visible row is rebound, so the old expanded row closes and the new one
                // opens in one pass. For example, with row 0 open from the first bind, tapping row
                // 2 sets selectedPosition to 2 and only row 2 opens. Tapping row 2 again resets it
                // to -1 and every row closes.
                notifyDataSetChanged();
            }

        });
        holder.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The intent is built before validation but started only if the encoded JSON
                // passes StringValidator.isValid; otherwise a notice dialog is shown. The extra
                // key is a string resource, so the sender and the receiving activity read the same
                // key.
                String completedJson = JsonUtil.encode(items.get(position).getFormJson());
                Intent intent = new Intent(activity, ActivityCompletedForm.class);
                intent.putExtra(activity.getString(R.string.extra_form_data), completedJson);
                if (StringValidator.isValid(completedJson)) {
                    activity.startActivity(intent);
                } else {
                    FormDialogs.showNoticeActivity(activity);
                }
            }

        });

        holder.secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removal is left to the dialog, which receives this adapter, the shared list and
                // the position captured at bind time.
                FormDialogs.showConfirmRemoveItem(activity, CompletedFormsAdapter.this, items, position);
            }

        });


    }

    @Override
    public CompletedFormHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast is needed because the holder constructor takes a LinearLayout. With
        // attachToRoot false, RecyclerView adds the row itself while the parent's layout params
        // still apply.
        LinearLayout view = (LinearLayout) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.completed_form_layout, parent, false);
        return new CompletedFormHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        RecyclerView.ViewHolder holder = (ItemAdapter.ItemHolder) v.getTag();
        // Any previous selection is passed to notifyItemChanged() before the new one is.
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
        // getLayoutPosition is the row's place in the current layout. Only the previous and new
        // rows are redrawn here, not the whole list.
        selectedPosition = holder.getLayoutPosition();
        notifyItemChanged(selectedPosition);
    }

    /**
     * Looks up the row's child views by id once, when the holder is created, so binding does not
     * repeat findViewById.
     */
    public static class CompletedFormHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView subtitleView;
        final TextView dateView;
        final LinearLayout detailsArea;
        final Button primaryButton;
        final Button secondaryButton;
        final ImageView iconView;

        private CompletedFormHolder(LinearLayout view) {
            super(view);

            titleView = view.findViewById(R.id.titleText);
            subtitleView = view.findViewById(R.id.subtitleText);
            dateView = view.findViewById(R.id.dateText);
            detailsArea = view.findViewById(R.id.areaLayout);
            primaryButton = view.findViewById(R.id.primaryButton);
            secondaryButton = view.findViewById(R.id.secondaryButton);
            iconView = view.findViewById(R.id.iconView);

        }
    }
}
