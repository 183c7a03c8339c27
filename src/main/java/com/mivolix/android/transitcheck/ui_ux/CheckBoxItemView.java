package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivolix.android.safefleet.R;

/**
 * This class implements a checkbox item for use in the app's inspection components.
 * It offers a view just like a normal CheckBox does, but is inflated using a resource layout.
 *
 */
public class CheckBoxItemView extends LinearLayout {
    private final View checkBoxView;

    /**
     * Constructor inflates the proper layout for the desired view
     * @param context Application/Activity context
     */
    public CheckBoxItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the view gets this layout's params but is not added to it. The
        // caller must add the returned view itself.
        checkBoxView = inflater.inflate(R.layout.ll_layout_checkbox, this, false);
    }

    /**
     * Returns the view to be displayed.
     * @return CheckBox view
     */
    public View getCheckBoxInspectionItemView() {
        return checkBoxView;
    }
}
