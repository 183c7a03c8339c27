package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivolix.android.safefleet.R;

/**
 * This class implements the required behavior of the maintenance item indicator
 *
 */
public class MainteanceItemText extends FrameLayout {

    private TextView numberText = null;

    /**
     * Constructor inflates base layout to item drawing and initializes proper components
     *
     * @param context Application context
     * @param attrs Application attributes
     */
    public MainteanceItemText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater  = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View view = null;

        // If the inflater or the view is null, numberText stays null. setNumber checks for that;
        // setLevel expects numberText to be set.
        if (null != inflater) {
            view = inflater.inflate(R.layout.circle_text, this, true);
        }

        if (null != view) {
            numberText = view.findViewById(R.id.tv_maintenance_items);
        }
    }

    /**
     * Set a proper background drawable to the indicator depending on user requirements
     *
     * @param context Application/Activity context
     * @param level Indicator level to be achieved
     */
    public void setLevel(Context context, int level) {
        // Levels 0, 1 and 2 map to green, yellow and red. Any other value leaves the current
        // background unchanged.
        switch (level) {
            case 0:
                numberText.setBackground(ContextCompat.getDrawable(context, R.drawable.items_triangle_green));
                break;
            case 1:
                numberText.setBackground(ContextCompat.getDrawable(context, R.drawable.items_triangle_yellow));
                break;
            case 2:
                numberText.setBackground(ContextCompat.getDrawable(context, R.drawable.items_triangle_red));
                break;
            default:
                break;
        }
    }

    /**
     * Set the text which will be displayed to the indicator, as a number of items requiring
     * maintenance
     *
     * @param number Number of items requiring maintenance
     */
    public void setNumber(String number) {
        if (numberText != null) {
            numberText.setText(number);
        }
    }
}
