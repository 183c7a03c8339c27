/*
 * Shows one or more web pages or pictures stacked in a scrolling layout, one MediaWebView for each
 * entry of the comma-separated "URL" extra. Every page request carries headers built by
 * buildRequestParams. The title bar is refreshed from stored preferences on each resume.
 */
package com.mivolix.android.transitcheck.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.safefleet.R;
import com.mivolix.android.transitcheck.SecureWebViewClient;
import com.mivolix.android.transitcheck.ui_ux.MediaWebView;

import app.database.ConfigStore;
import app.util.IvCipher;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ActivityWebView extends BaseActivity {

    private static final String LOG_TAG = ActivityWebView.class.getSimpleName();



    /**
     * Only passes progress updates on to the default handling.
     */
    class ProgressChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Builds the extra HTTP headers sent with each URL: the entity ID, the entity key encrypted by
     * a new IvCipher, and that cipher's token and IV string. On an exception, entries put before
     * the failure stay in the map, which is still returned.
     */
    private Map<String, String> buildRequestParams()
    {

        Map<String, String> params = new HashMap<>();

        ConfigStore store = new ConfigStore();

        try
        {
            IvCipher ivCipher = new IvCipher();
            params.put("ENTITY_ID", store.getEntity());
            params.put("API_KEY", ivCipher.encryptString(store.getEntityKey()));
            params.put("API_CK", ivCipher.getToken());
            params.put("API_IV", ivCipher.getIvString());

        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Logger.logFatal(LOG_TAG, ex.getMessage());
        }

        return params;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("URL");
        boolean isImage = intent.getBooleanExtra("IS_PICTURE", false);
        setContentView(R.layout.scroll_web_view);
        setupToolbar(true, false);

        // Example: "a,b" gives two views loaded in order; a value with no comma gives one.
        String[] urls = url.split(",");

        LinearLayout llImages = findViewById(R.id.web_view_pictures);

        for (String urle : urls) {

            MediaWebView mediaWebView = new MediaWebView(this, llImages, isImage);
            WebView webView = mediaWebView.getWebView();
            webView.setBackgroundColor(ContextCompat.getColor(this, R.color.cv_dark_background));
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setWebViewClient(new SecureWebViewClient());
            webView.setWebChromeClient(new ProgressChromeClient());
            // The two-argument loadUrl sends the map as additional request headers; the map is
            // rebuilt for each URL.
            webView.loadUrl(urle, buildRequestParams());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHeader();
    }
}
