package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mivolix.android.safefleet.R;

/**
 * This class implements the proper behavior for a view that is displayed whenever
 * a scan is performed.
 *
 */
public class ScanNotificationView extends RelativeLayout{

    private Boolean visible;

    private RelativeLayout notificationView = null;
    private LayoutInflater inflater;

    private ViewGroup container;

    /**
     * Constructor inflates the proper layout for the view and disables user interaction in order
     * to avoid unwanted clicks.
     *
     * @param context Application context
     * @param container Container where the view must be placed
     */
    public ScanNotificationView(Context context, ViewGroup container) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.container = container;
        visible = false;

        inflateView();
    }

    private void inflateView() {
        // Inflated without a parent so show() can add it to whichever container is current at that
        // time.
        notificationView = (RelativeLayout) inflater.inflate(R.layout.rl_scan_notification, null, true);

        // An empty listener makes the overlay clickable, so touches stop here instead of reaching
        // the views underneath.
        notificationView.setOnClickListener(view -> {
            // does nothing - preventing user interaction
        });

        WebView webView = notificationView.findViewById(R.id.wv_scan);
        webView.setBackgroundColor(0xFF000000);

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        notificationView.setLayoutParams(rp);

        // The image path is relative and resolves against the asset base URL given below, so the
        // gif must be in the assets root.
        String html = "<html>\n" +
                "<body bgcolor=\"#000000\">\n" +
                "    <table width=\"100%\" height=\"100%\">\n" +
                "        <tr>\n" +
                "            <td align=\"center\" valign=\"center\">\n" +
                "                <img src=\"gifski.gif\">\n" +
                "            </td>\n" +
                "        </tr>\n" +
                "    </table>\n" +
                "</body>";

        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html",
                "utf-8", "");
    }

    /**
     * Shows the scan view
     */
    public void show() {
        // Call only while hidden: addView throws if notificationView already has a parent.
        container.addView(notificationView);
        // This raises the container among its own siblings, not the overlay inside it.
        container.bringToFront();
        visible = true;
    }

    /**
     * Checks whether the scan view is displayed
     *
     * @return True if it is
     */
    public boolean isShowing() {
        return visible;
    }

    /**
     * Hides the scan view
     */
    public void hide() {
        // The visible flag makes repeated hide() calls do nothing.
        if (visible) {
            visible = false;
            container.removeView(notificationView);
        }
    }

    /**
     * Sets the container where the view will be placed
     *
     * @param container Desired container
     */
    public void setContainer(ViewGroup container) {
        // Change containers only while hidden, because hide() removes the overlay from whichever
        // container is current.
        this.container = container;
    }
}
