package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.mivolix.android.safefleet.R;

/**
 * This class implements the proper behavior for the item icons in the InspectionToolbar
 *
 */
public class InspectionToolbarItem extends AppCompatImageView {

    /**
     * Default constructor
     *
     * @param context Application context
     * @param attrs Application attributes
     */
    public InspectionToolbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Button state changed functionality override
     *
     * @param event Motion event
     * @return True if handled
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base view still handles press and click state first. Its result is not used here.
        super.onTouchEvent(event);

        // DOWN tints the icon with the accent color and UP restores white. Returning true on DOWN
        // keeps the later events of the gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.setColorFilter(getResources().getColor(R.color.PRIMARY_ACCENT_COLOR));
                return true;
            case MotionEvent.ACTION_UP:
                this.setColorFilter(getResources().getColor(R.color.white));
                return true;
        }

        return false;
    }

    /**
     * Button performClick event override
     *
     * @return True if handled
     */
    @Override
    public boolean performClick() {
        // Always reports the click as handled, whether or not a listener is set.
        super.performClick();
        return true;
    }
}
