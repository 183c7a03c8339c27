package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.util.AttributeSet;

import com.mivolix.android.safefleet.R;

/**
 * This class implements a vertical toolbar for inspection activity
 *
 */
public class InspectionToolbarVertical extends InspectionToolbar {

    /**
     * Constructor invokes proper (vertical) layout inflation and tag initialization method
     *
     * @param context Application context
     * @param attrs Application attributes
     */
    public InspectionToolbarVertical(Context context, AttributeSet attrs) {
        // Passes the vertical layout to the base constructor, which inflates it and tags and binds
        // all six items.
        super(context, attrs, R.layout.inspection_toolbar_vertical);
    }

}
