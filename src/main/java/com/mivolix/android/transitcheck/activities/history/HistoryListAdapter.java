/*
 * Shows a list of inspection history reports as cards in a RecyclerView, one card per entry in the
 * list passed in by the activity. Binding maps each report's result string and numeric file state
 * to an icon and labels, and upper-cases the template name, user and date. Tapping a card hands
 * that report to ReportHistoryHelper.openReport. A separate onClick path keeps the selected
 * position and refreshes both the old and new card.
 */
package com.mivolix.android.transitcheck.activities.history;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityReportHistory;
import com.mivolix.android.transitcheck.inspection.InspectionHistoryReport;

import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Locale;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.HistoryViewHolder> implements View.OnClickListener{

    private final ActivityReportHistory activity;
    /**
     * Held by reference, not copied: binding and getItemCount read it each time, so the caller's
     * later changes appear only after a notify call.
     */
    private final ArrayList<InspectionHistoryReport> reports;

    /**
     * NO_POSITION (-1) means no card is selected; onClick refreshes the old card only when this is
     * 0 or more.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public HistoryListAdapter(ActivityReportHistory activity, ArrayList<InspectionHistoryReport> reports) {
        this.activity = activity;
        this.reports = reports;
    }

    /**
     * The view argument is not used; only the report at this index is passed on.
     */
    private void openReport(int position, View view){
        ReportHistoryHelper.openReport(activity, reports.get(position));
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Only the exact strings "PASS", "FAIL" and "PASSWARN" are matched; any other value
        // changes neither the icon nor the result text.
        switch (reports.get(position).getResult()) {
            case "PASS":
                holder.resultIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_insp_passed));
                holder.resultText.setText(activity.getString(R.string.pass));
                break;
            case "FAIL":
                holder.resultText.setText(activity.getString(R.string.fail));
                holder.resultIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_insp_fail));
                break;
            case "PASSWARN":
                holder.resultIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_insp_warning));
                holder.resultText.setText(activity.getString(R.string.pass_with_warning));
        }

        holder.fileInfoText.setVisibility(View.VISIBLE);

        String fileInfo = "";

        // Codes 1, 2 and 3 get a label and any other code gives an empty string. The constant
        // checks below run after this and replace the label when they match.
        switch (reports.get(position).getFileState()){
            case 1: fileInfo = "OFFLINE"; break;
            case 2: fileInfo = "UNAVAILABLE"; break;
            case 3: fileInfo = "PDF"; break;
        }

        holder.fileInfoText.setText(fileInfo);

        // Locale.US keeps upper-casing the same on every device; some locale rules, such as
        // Turkish, map "i" to a different capital.
        holder.typeText.setText(reports.get(position).getTemplateName().toUpperCase(Locale.US));
        String completedBy = "COMPLETED BY: " + reports.get(position).getUser().toUpperCase(Locale.US);
        holder.completedByText.setText(completedBy);
        String date = "DATE: " + DateUtils.getReportHistoryDate(Long.valueOf(reports.get(position).getStartTs()));
        holder.dateText.setText(date);

        // Runs after the switch, so an UPLOADING state always shows "PDF", and READY or STORED
        // always show "OFFLINE", whatever the switch set.
        if(reports.get(position).getFileState().equals(InspectionHistoryReport.FILE_STATE_UPLOADING)){
            holder.fileInfoText.setText("PDF");
        }
         else if (reports.get(position).getFileState().equals(InspectionHistoryReport.FILE_STATE_READY) ||  reports.get(position).getFileState().equals(InspectionHistoryReport.FILE_STATE_STORED))
            holder.fileInfoText.setText("OFFLINE");

        // The lambda keeps the position from this bind, so a tap opens the report that was at that
        // index when the card was last bound.
        holder.cardView.setOnClickListener(v -> {
            openReport(position, v);
        });
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; passing parent
        // still applies its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_card_view, parent, false);

        return (new HistoryViewHolder(v));
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    @Override
    public void onClick(View v) {
        // Needs the clicked view's tag to hold its HistoryViewHolder, or the cast fails.
        HistoryViewHolder holder = (HistoryViewHolder) v.getTag();
        // Refresh the previously selected card before marking the new one
        if (selectedPosition >= 0)
            notifyItemChanged(selectedPosition);
        // The new position is read from the holder at click time and then refreshed, so the card's
        // next bind reflects the change.
        selectedPosition = holder.getAdapterPosition();
        notifyItemChanged(selectedPosition);

    }

    /**
     * Looks up the card's child views once per inflated layout, so binding reuses the cached
     * references.
     */
    static class HistoryViewHolder extends RecyclerView.ViewHolder {

        final TextView resultText, fileInfoText, completedByText,
                dateText, typeText;

        final CardView cardView;

        final ImageView resultIcon;

        HistoryViewHolder(View itemView) {
            super(itemView);
            resultText = itemView.findViewById(R.id.tv_new_form_result);
            fileInfoText = itemView.findViewById(R.id.tv_insp_file_info);
            cardView = itemView.findViewById(R.id.card_view);
            completedByText = itemView.findViewById(R.id.tv_completed_by);
            dateText = itemView.findViewById(R.id.tv_date);
            typeText = itemView.findViewById(R.id.tv_inspection_type);
            LinearLayout linearLayout = itemView.findViewById(R.id.ll_module_expand_area);

            ImageView dropdown = itemView.findViewById(R.id.iv_dropdown);
            resultIcon = itemView.findViewById(R.id.iv_inspection_result);

        }
    }
}
