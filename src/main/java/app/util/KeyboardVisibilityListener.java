/*
 * Watches a view's layout passes to tell when the soft keyboard appears or disappears. It calls
 * onKeyboardShown or onKeyboardHidden only when the stored visible state flips.
 */
package app.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityListener {
    private boolean keyboardVisible;

    public KeyboardVisibilityListener(final View contentView, final KeyboardListener callback) {
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public final void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);

                View rootView = contentView.getRootView();
                int screenHeight = rootView.getHeight();
                // This is the screen height below the visible window frame. For example, with a
                // 2000 px root and a frame bottom of 1200, 800 px is covered; that is above the
                // 300 px threshold, so the keyboard counts as shown.
                double keypadHeight = screenHeight - r.bottom;
                boolean wasVisible = keyboardVisible;
                // shown once the hidden part exceeds 15% of the screen height
                if (keypadHeight > screenHeight * 0.15) {
                    if (!wasVisible) {
                        keyboardVisible = true;
                        callback.onKeyboardShown();
                    }
                } else if (wasVisible) {
                    keyboardVisible = false;
                    callback.onKeyboardHidden();
                }
            }
        });
    }

    public interface KeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }
}
