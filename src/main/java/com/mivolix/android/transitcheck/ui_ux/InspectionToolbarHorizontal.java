package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.util.AttributeSet;

import com.mivolix.android.safefleet.R;

/**
 * This class implements a horizontal toolbar for inspection activity
 *
 */
public class InspectionToolbarHorizontal extends InspectionToolbar {

    /**
     * Constructor invokes proper (horizontal) layout inflation and tag initialization method
     *
     * @param context Application context
     * @param attrs Application attributes
     */
    public InspectionToolbarHorizontal(Context context, AttributeSet attrs) {
        // Passes the horizontal layout to the base constructor, which inflates it and tags and
        // binds all six items.
        super(context, attrs, R.layout.inspection_toolbar);
    }
}
