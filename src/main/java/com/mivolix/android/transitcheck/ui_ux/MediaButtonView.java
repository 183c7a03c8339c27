package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.mivolix.android.safefleet.R;

/**
 * This class enables a button to be added to a layout.
 *
 */

public class MediaButtonView extends LinearLayoutCompat {

    private Button b_Media;
    private LayoutInflater inflater;

    /**
     * Constructor adds the desired button to a parent layout.
     * @param context Activity context
     * @param parentContainer Container to hold the button
     */
    public MediaButtonView(Context context, ViewGroup parentContainer) {
        super(context);
        inflater = LayoutInflater.from(context);
        // The row is added to parentContainer, not to this view.
        addButtonRow(parentContainer);
    }

    private void addButtonRow(ViewGroup parentContainer) {
        // Inflated without a parent, then given explicit params before being added.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.buttons, null, false);
        b_Media = ll.findViewById(R.id.button_media);

        // Width 0 with weight 1 lets the row share the parent's width. This takes effect only when
        // parentContainer is a horizontal LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Raw pixels, not dp.
        ll.setPadding(64, 0, 64, 0);
        params.weight = 1.0f;

        ll.setLayoutParams(params);
        parentContainer.addView(ll);
    }

    /**
     * Returns the media button which can then be bound to the desired functionality
     *
     * @return Media button
     */
    public Button getButton() {
        return b_Media;
    }
}
