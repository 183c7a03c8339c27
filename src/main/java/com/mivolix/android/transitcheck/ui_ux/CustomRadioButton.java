package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.os.Build;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.mivolix.android.safefleet.R;

/**
 * This class implements a personalized radio button which has the behavior and properties that are
 * needed by the inspection user experience.
 *
 */
public class CustomRadioButton extends AppCompatRadioButton {

    /**
     * Constructor sets the correct layout and margins to be displayed for the desired screen size
     *
     * @param context Activity context
     * @param defaultNo If it is true, the margins and text size changes
     */
    public CustomRadioButton(Context context, boolean defaultNo) {
        super(context);

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(context, null);

        params.width = RadioGroup.LayoutParams.MATCH_PARENT;

        this.setPadding(24,0,0,0);

        // With defaultNo the margins are 0 left/right and 14 top/bottom. Otherwise they are 8 and
        // 4.
        params.setMargins(defaultNo ? 0 : 8,
                defaultNo ? 14 : 4,
                defaultNo ? 0 : 8,
                defaultNo ? 14 : 4);

        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;

        if (smallestWidthDp > 480) {
            this.setButtonDrawable(R.drawable.selector_custom_radio);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                this.setTextAppearance(context, android.R.style.TextAppearance_Large);
            } else {
                // From M on, only defaultNo gets the large text style and the others get 17sp.
                // Below M both get the large style.
                if(defaultNo) {
                    this.setTextAppearance(android.R.style.TextAppearance_Large);
                } else {
                    this.setTextSize(17);
                }
            }
        } else {
            this.setButtonDrawable(R.drawable.selector_custom_radio_small);
            // On small screens these margins replace the ones set above, so defaultNo no longer
            // affects the margins there.
            params.setMargins(0, 10, 0, 10);
            this.setTextSize(14);
        }

        this.setLayoutParams(params);
    }
}
