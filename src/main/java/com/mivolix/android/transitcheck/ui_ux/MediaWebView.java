package com.mivolix.android.transitcheck.ui_ux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.mivolix.android.safefleet.R;

/**
 * This class allows a WebView to be added to the screen in a programmatic way.
 */
public class MediaWebView extends WebView {

    private LayoutInflater inflater;
    private WebView wv_media;

    /**
     * Constructor inflates the proper layout with the required web view
     *
     * @param context Activity context
     * @param parentContainer Container to hold the application
     * @param isPictures If true, loads a picture view, if not loads video
     */
    public MediaWebView(Context context, ViewGroup parentContainer, boolean isPictures) {
        super(context);
        inflater = LayoutInflater.from(context);
        setupWebView(parentContainer, isPictures);
    }

    /**
     * Return the web view that is required inside a layout to display some media
     *
     * @return Media view
     */
    public WebView getWebView() {
        return wv_media;
    }

    private void setupWebView(ViewGroup parentContainer, boolean isPictures) {
        LinearLayout ll;

        // The pictures layout is inflated detached and then appended. The video layout is inflated
        // against the container for its layout params and then appended.
        if (isPictures) {
            ll = (LinearLayout) inflater.inflate(R.layout.tc_web_view_pictures, null, false);
            parentContainer.addView(ll);
        } else {
            ll = (LinearLayout) inflater.inflate(R.layout.tc_web_view_video, parentContainer, false);
            parentContainer.addView(ll);
        }

        // The web view comes from the inflated layout, not from this object, and getWebView
        // returns that one.
        wv_media = ll.findViewById(R.id.tc_web_view);
        wv_media.getSettings().setBuiltInZoomControls(true);
        wv_media.getSettings().setDisplayZoomControls(false);
    }
}
