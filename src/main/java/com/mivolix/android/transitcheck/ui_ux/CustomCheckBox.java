package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.os.Build;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.mivolix.android.safefleet.R;

/**
 * This class implements a personalized checkbox (the counterpart of CustomRadioButton)
 *
 */
public class CustomCheckBox extends AppCompatCheckBox {

    /**
     * Constructor sets the correct layout and margins to be displayed for the desired screen size
     *
     * @param context Activity context
     */
    public CustomCheckBox(Context context) {
        super(context);

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(context, null);

        // Padding and margins here are raw pixels, not dp.
        this.setPadding(24, 0, 0, 0);

        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;

        // Above 480dp smallest width, the large drawable, large text and 14px margins are used.
        // Otherwise the small drawable, 14sp text and 7px margins are used.
        if (smallestWidthDp > 480) {
            this.setButtonDrawable(R.drawable.selector_custom_check_box);
            params.setMargins(0, 14, 0, 14);
            // Below M only the setTextAppearance overload that takes a context exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                this.setTextAppearance(context, android.R.style.TextAppearance_Large);
            } else {
                this.setTextAppearance(android.R.style.TextAppearance_Large);
            }
        } else {
            params.setMargins(0, 7, 0, 7);
            this.setButtonDrawable(R.drawable.selector_custom_check_box_small);
            this.setTextSize(14);
        }

        this.setLayoutParams(params);
    }
}
