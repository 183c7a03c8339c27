package com.mivolix.transitforms.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of picture thumbnails that settles on a whole page (its own width) when the
 * finger is lifted.
 */
public class PagedScrollLayout extends HorizontalScrollView {
    private static final int THUMBNAIL_DP = 160;
    private final LinearLayout strip;

    public PagedScrollLayout(Activity activity, Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void addPicture(View picture) {
        int size = (int) (THUMBNAIL_DP * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(8, 8, 8, 8);
        strip.addView(picture, params);
    }

    public View getPictureSlider() {
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
            int page = Math.round((float) getScrollX() / getWidth());
            smoothScrollTo(page * getWidth(), 0);
        }
        return handled;
    }
}
