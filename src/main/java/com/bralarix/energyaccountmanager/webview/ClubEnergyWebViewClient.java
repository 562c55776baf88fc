/*
 * Base WebViewClient that logs each page start and finish and forwards them to the abstract
 * onPageLoadBegin and onPageLoadFinish hooks. It keeps navigation on the club host inside the
 * WebView and sends every other URL to an external app.
 */
package com.bralarix.energyaccountmanager.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Abstract class which wrap common webClient lifecycles
 */
public abstract class ClubEnergyWebViewClient extends WebViewClient {

    public final String TAG = this.getClass().getSimpleName();

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "Page loaded: " + url);
        onPageLoadFinish(url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "Loading page: " + url);
        onPageLoadBegin(url);
        super.onPageStarted(view, url, favicon);
    }

    public abstract void onPageLoadBegin(String url);

    public abstract void onPageLoadFinish(String url);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Club pages stay in the WebView, anything else goes to an external app
        String host = Uri.parse(url).getHost();
        if (host != null && (host.equalsIgnoreCase(ClubEnergyUrls.HOST)
                || host.toLowerCase().endsWith("." + ClubEnergyUrls.HOST))) {
            Log.d(TAG, "Loading app page: " + url);
            return false;
        }
        Log.d(TAG, "Loading external page: " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app opens this link: the page stays as it is.
        }
        return true;
    }
}
