package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivolix.android.safefleet.R;

/**
 * This class implements a generic logic needed in a toolbar used as part of the inspection activity
 *
 */
public class InspectionToolbar extends LinearLayout {
    private InspectionToolbarItem flashlightItem;
    private InspectionToolbarItem pictureItem;
    private InspectionToolbarItem videoItem;
    private InspectionToolbarItem commentItem;
    private InspectionToolbarItem timerItem;
    private InspectionToolbarItem infoItem;

    private ToolbarCallback callback;

    /**
     * Default constructor initializes all toolbar items, common to both horizontal and vertical parts
     * @param context Application context
     * @param attrs Application attributes
     * @param layoutId Inflation layout id
     */
    public InspectionToolbar(Context context, AttributeSet attrs, int layoutId) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no items exist, and no click ever reaches the callback.
        if (inflater != null) {
            View toolbarView = inflater.inflate(layoutId, this, true);
            boolean hasFlash = context.getPackageManager().hasSystemFeature
                    (PackageManager.FEATURE_CAMERA_FLASH);

            // The layout must contain all six ids. A missing one leaves the field null, and the
            // next setTag throws.
            flashlightItem = toolbarView.findViewById(R.id.iv_flashlight);
            // Each tag equals the string that dispatchTag sends for that item.
            flashlightItem.setTag("FLASHLIGHT");
            // GONE rather than INVISIBLE, so on devices without a flash the item takes no space.
            flashlightItem.setVisibility(hasFlash ? View.VISIBLE : View.GONE);

            pictureItem = toolbarView.findViewById(R.id.iv_take_picture);
            pictureItem.setTag("TAKE PICTURE");

            videoItem = toolbarView.findViewById(R.id.iv_take_video);
            videoItem.setTag("TAKE VIDEO");

            commentItem = toolbarView.findViewById(R.id.iv_add_comment);
            commentItem.setTag("ADD COMMENT");

            timerItem = toolbarView.findViewById(R.id.iv_timer);
            timerItem.setTag("TIMER");

            infoItem = toolbarView.findViewById(R.id.iv_item_info);
            infoItem.setTag("INFO");

            bindClickListeners();
        }
    }

    private void onFlashlightClicked(View v) {
        dispatchTag("FLASHLIGHT");
    }

    private void onPictureClicked(View v) {
        dispatchTag("TAKE PICTURE");
    }

    private void onVideoClicked(View v) {
        dispatchTag("TAKE VIDEO");
    }

    private void onCommentClicked(View v) {
        dispatchTag("ADD COMMENT");
    }

    private void onTimerClicked(View v) {
        dispatchTag("TIMER");
    }

    private void onInfoClicked(View v) {
        dispatchTag("INFO");
    }

    /**
     * Clicks that happen before setCallback, or after it is set to null, are dropped.
     */
    private void dispatchTag(String tag) {
        if (callback != null) {
            callback.onItemClicked(tag);
        }
    }

    private void bindClickListeners() {
        flashlightItem.setOnClickListener(v -> onFlashlightClicked(v));

        pictureItem.setOnClickListener(v -> onPictureClicked(v));

        videoItem.setOnClickListener(v -> onVideoClicked(v));

        commentItem.setOnClickListener(v -> onCommentClicked(v));

        timerItem.setOnClickListener(v -> onTimerClicked(v));

        infoItem.setOnClickListener(v -> onInfoClicked(v));
    }

    /**
     * Set callback to this toolbar
     *
     * @param callback Desired callback
     */
    public void setCallback(ToolbarCallback callback) {
        // Holds a single callback, and a later call replaces it.
        this.callback = callback;
    }

    /**
     * Communication interface for the usage required within an Activity
     */
    public interface ToolbarCallback {
        /**
         * Event triggered whenever an item is clicked within the toolbar
         *
         * @param tag Identifier of currently clicked item
         */
        void onItemClicked(String tag);
    }
}
