/*
 * A LinearLayout that inflates a placeholder made of a progress spinner, an image and a text, and
 * switches between showing the spinner and showing the image. The constructor inflates and adds
 * the child at once, so the setters can be used right after construction. FORM mode turns the
 * placeholder into a green check with a success message, and MENU changes nothing.
 */
package com.mivolix.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.mivolix.android.safefleet.R;

public class EmptyView extends LinearLayout {
    private Context context;

    private View contentView;

    private ProgressBar progressBar;

    private ImageView emptyImage;

    private TextView emptyText;

    public enum Mode {
        MENU,
        FORM
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflated with no parent, so the params of the XML root are not applied; match_parent
        // params (-1) are set below to fill this view.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.empty_view, null);
        this.contentView = inflate;
        this.progressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar);
        this.progressBar.setIndeterminate(true);
        this.progressBar.setScrollBarFadeDuration(10);
        this.emptyImage = (ImageView) this.contentView.findViewById(R.id.empty_imageview);
        this.emptyText = (TextView) this.contentView.findViewById(R.id.empty_textview);
        View view = this.contentView;
        // The params class is chosen to match the type of the inflated root.
        if (view instanceof LinearLayout) {
            view.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        } else if (view instanceof ConstraintLayout) {
            view.setLayoutParams(new ConstraintLayout.LayoutParams(-1, -1));
        }
        addView(this.contentView);
    }

    /**
     * 0 is VISIBLE and 8 is GONE, so the image and the spinner are never shown together.
     */
    public void showEmptyIcon() {
        this.emptyImage.setVisibility(0);
        this.progressBar.setVisibility(8);
    }

    public void showIcon() { showEmptyIcon(); }

    public void showProgress() {
        this.emptyImage.setVisibility(8);
        this.progressBar.setVisibility(0);
    }

    /**
     * A colour filter built from R.color.primaryColor is applied on top of the new image each
     * time.
     */
    public void setEmptyIconDrawable(int i) {
        this.emptyImage.setImageResource(i);
        this.emptyImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.primaryColor));
    }

    public void setEmptyText(String str) {
        this.emptyText.setText(str);
    }

    public void setEmptyViewMode(Mode mode) {
        switch (mode) {
            case FORM:
                // Gives the image wrap_content size (-2) with zero margins, but only when the
                // inflated root is a LinearLayout.
                if (this.contentView instanceof LinearLayout) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                    layoutParams.setMargins(0, 0, 0, 0);
                    this.emptyImage.setLayoutParams(layoutParams);
                }
                this.emptyImage.setImageResource(R.drawable.check_glyph_green);
                // The success colour is applied as a tint on the check image and as the text
                // colour.
                this.emptyImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.successColor));
                this.emptyText.setText(this.context.getString(R.string.title_all_good));
                this.emptyText.setTextColor(ContextCompat.getColor(this.context, R.color.successColor));
                break;
            default:
                break;
        }
    }
}
