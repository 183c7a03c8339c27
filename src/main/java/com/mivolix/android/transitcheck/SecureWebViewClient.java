package com.mivolix.android.transitcheck;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.Logger;

/**
 * WebViewClient for the maintenance media views: pages stay in the WebView, and a page whose
 * certificate fails is not loaded.
 */
public class SecureWebViewClient extends WebViewClient {

    private static final String TAG = SecureWebViewClient.class.getSimpleName();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Logger.logWarning(TAG, "SSL error " + error.getPrimaryError() + " for " + error.getUrl());
        handler.cancel();
    }
}
