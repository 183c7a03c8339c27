/*
 * Shows a list of vehicle maintenance items as expandable RecyclerView cards. Each card carries
 * inspection, comment and repair details, buttons that open the item's picture or video URLs in
 * ActivityWebView, and colours chosen by the item's portal state. onCreateViewHolder inflates the
 * card, and the holder caches its child views together with their inflate-time backgrounds and
 * text colours. onBindViewHolder fills the texts, rebuilds the media buttons, restores those
 * cached colours and then applies the state colours. The expansion state lives in the shared
 * fields selectedPosition and firstBind, which a card tap updates before every item is redrawn.
 */
package com.mivolix.android.transitcheck.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.activities.ActivityWebView;
import com.mivolix.android.transitcheck.inspection.VehicleMaintenanceItems;
import com.mivolix.android.transitcheck.ui_ux.MediaButtonView;

import app.util.DateUtils;

import java.util.List;
import java.util.Locale;

public class MaintenanceAdapter extends RecyclerView.Adapter<MaintenanceAdapter.MaintenanceViewHolder> implements View.OnClickListener {
    /**
     * Kept as passed in: getItemCount reports its size and each bind reads its entry by position,
     * so changes to the list only show after a notify call.
     */
    private final List<VehicleMaintenanceItems> items;
    private final Activity activity;

    /**
     * Position of the card the user expanded, or -1 when none is. A card tap sets it to that
     * card's adapter position, or back to -1 when the tapped card was already expanded.
     */
    private int selectedPosition = -1;

    /**
     * True only until the first onBindViewHolder call, so the first position bound is shown
     * expanded whatever selectedPosition holds.
     */
    private boolean firstBind = true;

    public MaintenanceAdapter(Activity activity, List<VehicleMaintenanceItems> items){
        this.activity = activity;
        this.items = items;
    }

    /**
     * Caches the card's child views once per inflated layout so that binds do not repeat the
     * findViewById lookups.
     */
    static class MaintenanceViewHolder extends RecyclerView.ViewHolder{
        final LinearLayout expandArea;
        final LinearLayout mediaButtons;
        final LinearLayout responseLayout;
        final LinearLayout repairResponse;

        final TextView itemName;
        final TextView itemLocation;
        final TextView templateName;
        final TextView complaintHeader;
        final TextView observedValue;
        final TextView inspectionId;
        final TextView maintenanceId;
        final TextView note;
        final TextView date;
        final TextView repairInspectionId;
        final TextView repairInspectionComment;
        final TextView repairInspectionBy;
        final TextView commentBy;
        final TextView commentDate;
        final TextView commentNote;
        final TextView repairHeader;
        final TextView maintenanceHeader;


        final ImageView dropdownIcon;

        /**
         * Parallel arrays: defaultBackgrounds[k] belongs to tintedViews[k], and
         * defaultTextColors[k] belongs to tintedTexts[k]. Adding a view to one array without the
         * matching capture loop would misalign the restore done in onBindViewHolder.
         */
        final View[] tintedViews;
        final Drawable[] defaultBackgrounds;
        final TextView[] tintedTexts;
        final ColorStateList[] defaultTextColors;

        MaintenanceViewHolder(View minimalCardView){
            super(minimalCardView);

            itemName = minimalCardView.findViewById(R.id.tv_item_name);
            itemLocation = minimalCardView.findViewById(R.id.tv_item_location);
            templateName = minimalCardView.findViewById(R.id.tv_template_name);
            observedValue = minimalCardView.findViewById(R.id.tv_observed_value);
            inspectionId = minimalCardView.findViewById(R.id.tv_inspection_id);
            maintenanceId = minimalCardView.findViewById(R.id.tv_maintenance_id);
            note = minimalCardView.findViewById(R.id.tv_note);
            date = minimalCardView.findViewById(R.id.tv_date);
            commentBy = minimalCardView.findViewById(R.id.tv_comment_by);
            commentDate = minimalCardView.findViewById(R.id.tv_comment_date);
            commentNote = minimalCardView.findViewById(R.id.tv_comment_note);
            responseLayout = minimalCardView.findViewById(R.id.ll_maintenance_response);

            complaintHeader = minimalCardView.findViewById(R.id.tv_complaint_header);
            maintenanceHeader = minimalCardView.findViewById(R.id.tv_maintenance_header);

            repairInspectionBy = minimalCardView.findViewById(R.id.tv_repair_inspection_by);
            repairInspectionComment = minimalCardView.findViewById(R.id.tv_repair_inspection_comment);
            TextView repairInspectionDate = minimalCardView.findViewById(R.id.tv_repair_inspection_date);
            repairInspectionId = minimalCardView.findViewById(R.id.tv_repair_inspection_id);
            repairHeader = minimalCardView.findViewById(R.id.tv_repair_header);

            expandArea = minimalCardView.findViewById(R.id.ll_module_expand_area);
            mediaButtons = minimalCardView.findViewById(R.id.ll_media_buttons);
            repairResponse = minimalCardView.findViewById(R.id.ll_repair_response);

            dropdownIcon = minimalCardView.findViewById(R.id.iv_dropdown);

            // Layout colours captured at inflate time, so each bind can start from them.
            tintedViews = new View[]{itemName, itemLocation, templateName, inspectionId, observedValue,
                    note, date, maintenanceId, mediaButtons, commentBy, commentDate, commentNote,
                    complaintHeader, maintenanceHeader, repairHeader, repairInspectionId,
                    repairInspectionComment, repairInspectionBy};
            defaultBackgrounds = new Drawable[tintedViews.length];
            for (int k = 0; k < tintedViews.length; k++) {
                // getBackground can return null for a view with no background. Storing that null
                // means the later restore calls setBackground(null), which leaves the view without
                // a background again.
                defaultBackgrounds[k] = tintedViews[k].getBackground();
            }
            tintedTexts = new TextView[]{itemName, itemLocation, complaintHeader, maintenanceHeader, repairHeader};
            defaultTextColors = new ColorStateList[tintedTexts.length];
            for (int k = 0; k < tintedTexts.length; k++) {
                defaultTextColors[k] = tintedTexts[k].getTextColors();
            }
        }
    }

    /**
     * Starts ActivityWebView in picture mode and passes the item's whole picture URL string under
     * "URL". This is the same string whose comma decides the plural label on the button.
     */
    private void openPictures(VehicleMaintenanceItems item, View view) {
        Intent openKeyboxList = new Intent(activity, ActivityWebView.class);
        openKeyboxList.putExtra("IS_PICTURE", true);
        openKeyboxList.putExtra("URL", item.getPictureUrls());

        activity.startActivity(openKeyboxList);
    }

    /**
     * Same as openPictures, but with IS_PICTURE false and the video URL string.
     */
    private void openVideos(VehicleMaintenanceItems item, View view) {
        Intent openKeyboxList = new Intent(activity, ActivityWebView.class);
        openKeyboxList.putExtra("IS_PICTURE", false);
        openKeyboxList.putExtra("URL", item.getVideoUrls());

        activity.startActivity(openKeyboxList);
    }

    @Override
    public void onBindViewHolder(final MaintenanceViewHolder holder, int i) {
        String stringResponse;

        // Captured by the click listener below, so a tap acts on the state the card was drawn
        // with. Example: selectedPosition is 1. Tapping card 1 (expanded) sets it to -1 and every
        // card collapses. Tapping card 2 instead sets it to 2, and after the full rebind only card
        // 2 is expanded.
        final boolean shouldExpand = firstBind || i == selectedPosition;
        // Cleared right away, so from now on only selectedPosition decides expansion.
        firstBind = false;

        final VehicleMaintenanceItems item = items.get(i);

        // The item getters are dereferenced without null checks, so a null name, template,
        // observed value or note would throw a NullPointerException here or below.
        String inspectionTemplateText = "INSPECTION: " + item.getInspTemplateName().toUpperCase(Locale.US);
        holder.templateName.setText(inspectionTemplateText);

        stringResponse = "INSPECTION ID: " + item.getInspId();
        holder.inspectionId.setText(stringResponse);

        stringResponse = "MAINTENANCE ID: " + item.getRequestId();
        holder.maintenanceId.setText(stringResponse);

        String inspectorNote = item.getItemNotes();
        // The literal text "null" marks a missing note and is shown as "N/A". The comment and
        // repair fields use the same convention.
        if (inspectorNote.equals("null")) {
            inspectorNote = "N/A";
        }

        stringResponse = "COMPLAINT: " + item.getItemObservedValue().toUpperCase(Locale.US);
        holder.observedValue.setText(stringResponse);

        // The trailing newline adds an empty line below the note inside the card.
        stringResponse = "INSPECTOR NOTE: " + inspectorNote.toUpperCase(Locale.US) + "\n";
        holder.note.setText(stringResponse);

        stringResponse = "DATE: " + DateUtils.toDisplay(item.getItemTimestamp());
        holder.date.setText(stringResponse);

        holder.itemName.setText(item.getItemName().toUpperCase(Locale.US));
        holder.itemLocation.setText(item.getLocationName().toUpperCase(Locale.US));

        // A comment note of "null" hides the whole response block. Its text views then keep
        // whatever a previous bind left in them, which is invisible while the block is gone.
        if (item.getCommentNote().equals("null")) {
            holder.responseLayout.setVisibility(View.GONE);
        } else {
            holder.responseLayout.setVisibility(View.VISIBLE);
            String commentDate = DateUtils.toDisplay(item.getCommentDate());
            // The comment author and the formatted comment date share one line, for example "BY:
            // NAME - <date>".
            stringResponse = "BY: " + item.getCommentBy().toUpperCase(Locale.US) + " - " + commentDate;
            holder.commentBy.setText(stringResponse);

            stringResponse = "NOTE: " + item.getCommentNote().toUpperCase(Locale.US);
            holder.commentNote.setText(stringResponse);
        }

        // A negative repair inspection ID means there was no repair inspection, so the repair
        // block is hidden. A value of zero or more shows the block.
        if (item.getRepairInspectionId() < 0) {
            holder.repairResponse.setVisibility(View.GONE);
        } else {
            holder.repairResponse.setVisibility(View.VISIBLE);
            stringResponse = "REPAIR INSPECTION ID: " + item.getRepairInspectionId();
            holder.repairInspectionId.setText(stringResponse);

            String repairComment = item.getRepairInspectionComment();
            if (repairComment.equals("null")) {
                repairComment = "N/A";
            }

            stringResponse = "NOTE: " + repairComment;
            holder.repairInspectionComment.setText(stringResponse);

            String repairDate = DateUtils.toDisplay(item.getRepairInspectionDate());
            stringResponse = "BY: " + item.getRepairInspectionBy().toUpperCase(Locale.US) + " - " + repairDate;
            holder.repairInspectionBy.setText(stringResponse);
        }

        // A recycled holder still holds the previous item's buttons, so the container is emptied
        // first. Each bind then adds zero, one or two buttons built against it.
        holder.mediaButtons.removeAllViews();
        holder.mediaButtons.setVisibility(View.VISIBLE);

        // Pictures are handled first. The container is hidden only when both URL strings are
        // empty. Example: pictures "" and videos "v.mp4" leave it visible, and the video block
        // adds the single button.
        if (!item.getPictureUrls().isEmpty()) {
            MediaButtonView mediaButtonView = new MediaButtonView(activity, holder.mediaButtons);

            Button mediaButton = mediaButtonView.getButton();
            String text;
            // A comma in the URL string makes the label plural. For example, "a.jpg,b.jpg" gives
            // "PICTURES" and "a.jpg" gives "PICTURE".
            if (item.getPictureUrls().contains(",")) {
                text = "PICTURES";
            } else {
                text = "PICTURE";
            }
            mediaButton.setText(text);
            mediaButton.setOnClickListener(view -> openPictures(item, view));

            // A done item gets a green button and a sent item an orange one. Any other state keeps
            // the background MediaButtonView gives the button.
            if (items.get(i).getPortalState().equals(VehicleMaintenanceItems.PORTAL_STATE_DONE)) {
                Drawable btn_crawl = ContextCompat.getDrawable(activity, R.drawable.button_dark_geen);
                mediaButton.setBackground(btn_crawl);
            } else if (items.get(i).getPortalState().equals(VehicleMaintenanceItems.PORTAL_STATE_SENT)) {
                Drawable btn_crawl = ContextCompat.getDrawable(activity, R.drawable.button_dark_oragne);
                mediaButton.setBackground(btn_crawl);
            }

        } else if (item.getVideoUrls().isEmpty()) {
            holder.mediaButtons.setVisibility(View.GONE);
        }

        // Tested independently of the picture branch, so an item with both kinds of media gets two
        // buttons, pictures first.
        if (!item.getVideoUrls().isEmpty()) {

            MediaButtonView mediaButtonView = new MediaButtonView(activity, holder.mediaButtons);

            Button mediaButton = mediaButtonView.getButton();
            String text;
            if (item.getVideoUrls().contains(",")) {
                text = "VIDEOS";
            } else {
                text = "VIDEO";
            }
            mediaButton.setText(text);
            mediaButton.setOnClickListener(view -> openVideos(item, view));

            if (items.get(i).getPortalState().equals(VehicleMaintenanceItems.PORTAL_STATE_DONE)) {
                Drawable btn_crawl = ContextCompat.getDrawable(activity, R.drawable.button_dark_geen);
                mediaButton.setBackground(btn_crawl);
            } else if (items.get(i).getPortalState().equals(VehicleMaintenanceItems.PORTAL_STATE_SENT)) {
                Drawable btn_crawl = ContextCompat.getDrawable(activity, R.drawable.button_dark_oragne);
                mediaButton.setBackground(btn_crawl);
            }
        }

        // Restores the layout colours and resets the name colours before the state overrides
        // below, so a recycled holder does not keep the previous item's state colours in a state
        // that sets no colour of its own.
        for (int k = 0; k < holder.tintedViews.length; k++) {
            holder.tintedViews[k].setBackground(holder.defaultBackgrounds[k]);
        }
        for (int k = 0; k < holder.tintedTexts.length; k++) {
            holder.tintedTexts[k].setTextColor(holder.defaultTextColors[k]);
        }
        // After the restore, the name bar gets a dark background with white text as its baseline.
        // The done and sent blocks below repaint it, while pending and any other state keep this
        // baseline.
        holder.itemName.setBackgroundColor(ContextCompat.getColor(activity, R.color.cv_dark_background));
        holder.itemName.setTextColor(ContextCompat.getColor(activity, R.color.white));

        // Done state: every tinted view turns dark green, the three section headers get the green
        // gradient and header text colour, and the location text turns white.
        if (items.get(i).getPortalState().equals(VehicleMaintenanceItems.PORTAL_STATE_DONE)) {
            holder.itemName.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.itemLocation.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));

            holder.templateName.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.inspectionId.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.observedValue.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.note.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.date.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.maintenanceId.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));

            holder.mediaButtons.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));

            holder.commentBy.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.commentDate.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.commentNote.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));

            holder.complaintHeader.setBackground(ContextCompat.getDrawable(activity, R.drawable.gradient_maintenance_green));
            holder.maintenanceHeader.setBackground(ContextCompat.getDrawable(activity, R.drawable.gradient_maintenance_green));
            holder.repairHeader.setBackground(ContextCompat.getDrawable(activity, R.drawable.gradient_maintenance_green));

            holder.repairInspectionId.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.repairInspectionComment.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));
            holder.repairInspectionBy.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_green));

            holder.itemLocation.setTextColor(ContextCompat.getColor(activity, R.color.white));

            holder.complaintHeader.setTextColor(ContextCompat.getColor(activity, R.color.TEXT_COLOR));
            holder.maintenanceHeader.setTextColor(ContextCompat.getColor(activity, R.color.TEXT_COLOR));
            holder.repairHeader.setTextColor(ContextCompat.getColor(activity, R.color.TEXT_COLOR));
        }

        // A separate if from the done check, so the pending branch is only tested when the state
        // is not sent.
        if (items.get(i).getPortalState().equals(VehicleMaintenanceItems.PORTAL_STATE_SENT)) {

            // Sent state mirrors the done colouring with dark orange colours and the orange header
            // gradient.
            holder.itemName.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.itemLocation.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));

            holder.templateName.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.inspectionId.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.observedValue.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.commentBy.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.commentDate.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.commentNote.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.note.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.date.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.maintenanceId.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));

            holder.itemLocation.setTextColor(ContextCompat.getColor(activity, R.color.white));
            holder.mediaButtons.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));

            holder.complaintHeader.setBackground(ContextCompat.getDrawable(activity, R.drawable.gradient_maintenance_orange));

            holder.complaintHeader.setTextColor(ContextCompat.getColor(activity, R.color.TEXT_COLOR));
            holder.maintenanceHeader.setBackground(ContextCompat.getDrawable(activity, R.drawable.gradient_maintenance_orange));
            holder.maintenanceHeader.setTextColor(ContextCompat.getColor(activity, R.color.TEXT_COLOR));
            holder.repairHeader.setBackground(ContextCompat.getDrawable(activity, R.drawable.gradient_maintenance_orange));
            holder.repairHeader.setTextColor(ContextCompat.getColor(activity, R.color.TEXT_COLOR));

            holder.repairInspectionId.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.repairInspectionComment.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
            holder.repairInspectionBy.setBackgroundColor(ContextCompat.getColor(activity, R.color.maint_item_dark_orange));
        } else if (items.get(i).getPortalState().equals(VehicleMaintenanceItems.PORTAL_STATE_PENDING)) {
            holder.mediaButtons.setBackgroundColor(ContextCompat.getColor(activity, R.color.cv_dark_background));
            holder.itemLocation.setBackgroundColor(ContextCompat.getColor(activity, R.color.cv_dark_background));

            holder.itemLocation.setTextColor(ContextCompat.getColor(activity, R.color.LIGHT_SECONDARY_COLOR));
        }

        // The dropdown icon is hidden on every bind. The activated flag matches the expansion so
        // that state-based drawables on the card can follow it.
        holder.expandArea.setVisibility(shouldExpand ? View.VISIBLE : View.GONE);
        holder.dropdownIcon.setVisibility(View.GONE);
        holder.itemView.setActivated(shouldExpand);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time rather than using the bind-time index, so
                // it gives the card's current position. notifyDataSetChanged rebinds every card so
                // the previously expanded one collapses.
                selectedPosition = shouldExpand ? -1 : holder.getAdapterPosition();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public MaintenanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.maintenance_item_card_view, parent, false);
        return new MaintenanceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Expects the clicked view's tag to hold its MaintenanceViewHolder. It redraws the previous
     * selection, then stores and redraws the new one. Unlike the card listener, it never resets
     * the selection to -1.
     */
    @Override
    public void onClick(View v) {
        MaintenanceViewHolder holder = (MaintenanceViewHolder) v.getTag();
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = holder.getAdapterPosition();
        notifyItemChanged(selectedPosition);
    }
}
