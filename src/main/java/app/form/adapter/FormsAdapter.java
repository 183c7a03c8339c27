/*
 * Lists in-progress FormEdit drafts as expandable RecyclerView rows with the form name, start date
 * and starter. Expansion works as it does for completed forms: firstBind opens the first bound
 * row, and a tap sets or clears the shared selectedPosition before redrawing every row. The
 * primary button resumes a draft. It loads the draft's template JSON from the application's
 * readable database, encodes the saved answers, and opens ActivityForm with both plus the ids
 * needed to continue editing. The secondary button passes the list and position to a
 * delete-confirmation dialog.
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

import app.core.TransitCheckApplication;
import app.main.form.R;
import app.data.forms.FormEdit;
import app.data.forms.FormTemplate;
import app.dialog.FormDialogs;
import app.util.DateUtils;
import app.main.form.util.JsonUtil;
import app.main.form.util.StringValidator;

import com.mivolix.transitforms.activities.ActivityForm;

import java.util.List;
import java.util.Locale;

public class FormsAdapter extends RecyclerView.Adapter<FormsAdapter.FormHolder>
        implements View.OnClickListener {

    /**
     * Shared with the delete dialog as the same list object; the row count is read from it on
     * every call.
     */
    private final List<FormEdit> items;
    private final Activity activity;
    /**
     * Position of the tapped, expanded row, or NO_POSITION (-1).
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Cleared after the first bind, so only the first row bound in the adapter's lifetime opens
     * without a tap.
     */
    private boolean firstBind = true;

    public FormsAdapter(List<FormEdit> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(FormHolder holder, final int position) {
        holder.titleView.setText(items.get(position).getFormName().toUpperCase(Locale.US));

        // The start date uses the same month/day/year 24-hour pattern as the completed list, after
        // the localized started-date label.
        String date = activity.getString(R.string.started_date_label) + " " +
                DateUtils.format(items.get(position).getStartedDate(), "MM/dd/yyyy HH:mm:ss");

        String subtitle = activity.getString(R.string.started_by_label) + " " +
                items.get(position).getStartedBy();

        holder.dateView.setText(date);
        holder.subtitleView.setText(subtitle.toUpperCase(Locale.US));
        // The first bound row starts expanded
        final boolean isSelected =
                (firstBind || position == selectedPosition);
        firstBind = false;
        // An expanded row shows its details and hides its icon, and a collapsed row shows the
        // reverse; activation mirrors the state.
        holder.detailsArea.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.iconView.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(isSelected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSelected was captured at bind time. Clicking the expanded row clears the
                // selection; otherwise the value from holder.getAdapterPosition() becomes the selection.
                selectedPosition = isSelected ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
                // Redraws all rows, so only the newly selected row stays open, or none when the
                // tap cleared the selection.
                notifyDataSetChanged();
            }

        });
        holder.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs a query on every tap: the template is looked up by the draft's template id,
                // and its JSON is what ActivityForm receives as the template.
                String template = FormTemplate.getFormTemplate(
                        TransitCheckApplication.getInstance().getReadableDatabase(),
                        items.get(position).getTemplateId()).getFormJson();
                String completedJson = JsonUtil.encode(items.get(position).getFormJson());
                Intent intent = new Intent(activity, ActivityForm.class);
                intent.putExtra(activity.getString(R.string.extra_template_json), template);
                // Marks the launch as resuming a session, unlike a fresh start from the template
                // list.
                intent.putExtra(activity.getString(R.string.extra_resume_session), true);
                // The form-id extra carries the template id, while the edit-id extra below carries
                // the draft's own form id. The encoded saved answers go under the form-date key.
                intent.putExtra(activity.getString(R.string.extra_form_id), items.get(position).getTemplateId());
                intent.putExtra(activity.getString(R.string.extra_form_date), completedJson);
                intent.putExtra(activity.getString(R.string.extra_edit_id), items.get(position).getFormId());

                // Both the encoded answers and the template must pass validation; if either fails,
                // a notice dialog is shown instead of launching.
                if (StringValidator.isValid(completedJson) && StringValidator.isValid(template)) {
                    activity.startActivity(intent);
                } else {
                    FormDialogs.showNoticeActivity(activity);
                }
            }

        });

        holder.secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion goes through a confirmation dialog that gets this adapter, the shared
                // list and the position captured at bind time.
                FormDialogs.showConfirmDeleteItem(activity, FormsAdapter.this, items, position);
            }
        });

    }

    @Override
    public FormHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root is cast to LinearLayout for the holder constructor. attachToRoot false leaves
        // adding the row to RecyclerView.
        LinearLayout view = (LinearLayout) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.form_layout, parent, false);
        return new FormHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        ItemAdapter.ItemHolder holder = (ItemAdapter.ItemHolder) v.getTag();
        // Any previous selection is passed to notifyItemChanged() before the new one is.
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
        // Only the old and new rows are rebound here, by their current layout positions.
        selectedPosition = holder.getLayoutPosition();
        notifyItemChanged(selectedPosition);
    }

    /**
     * Caches the row's views, found once by id when the holder is created.
     */
    static class FormHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView subtitleView;
        final TextView dateView;
        final LinearLayout detailsArea;
        final Button primaryButton;
        final Button secondaryButton;
        final ImageView iconView;

        private FormHolder(LinearLayout view) {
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
