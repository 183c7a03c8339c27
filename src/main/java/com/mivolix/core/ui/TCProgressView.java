/*
 * A LinearLayout that inflates an indeterminate progress spinner with a text label, fills itself
 * with it, and lets callers change the label.
 */
package com.mivolix.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

public class TCProgressView extends LinearLayout {

    private TextView progressText;

    public TCProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflated with no parent; match_parent params (-1) are set before it is added so it fills
        // this layout.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.progress_view, null);
        ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        progressBar.setScrollBarFadeDuration(10);
        this.progressText = (TextView) inflate.findViewById(R.id.progress_tv);
        inflate.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        addView(inflate);
    }

    public void setProgressText(String str) {
        this.progressText.setText(str);
    }
}
