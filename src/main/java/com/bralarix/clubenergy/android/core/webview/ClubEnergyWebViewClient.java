/*
 * Controls navigation and loading for the club web view. Links that match the club pattern stay in
 * the view, and all other links are sent to an external app. While isFirstRequest is set, the next
 * intercepted GET is fetched here with OkHttp and its body is handed to the web view. Club-host
 * requests get the webapp key in the query and a Token header; later requests load normally. On
 * club hosts, main-frame errors swap in the local error page. Page start and finish are passed to
 * the subclass hooks.
 */
package com.bralarix.clubenergy.android.core.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ClubEnergyWebViewClient extends WebViewClient {

    private static final String AUTHORIZATION_HEADER_NAME = "Token";
    private static final String AUTHORIZATION_HEADER_VALUE_PREFIX = "Bearer";
    private static final String APP_AUTHENTICATION_PARAM_NAME = "webapp";

    private final String TAG = getClass().getSimpleName();
    /**
     * Sent as "Bearer" plus the token in the Token header, on the one-shot fetch only.
     */
    private String authenticationToken;
    private String appAuthenticationKey;

    /**
     * One-shot flag: while true, the next eligible request is fetched here with credentials. It
     * turns false as soon as that fetch is tried, whether or not it succeeds.
     */
    private boolean isFirstRequest = true;

    /**
     * Any saved state turns the one-shot fetch off from the start; a fresh start leaves it on.
     */
    public ClubEnergyWebViewClient(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            this.isFirstRequest = false;
    }

    /*
     * Authentication
     */

    public void setFirstRequest(boolean isFirstRequest) {
        this.isFirstRequest = isFirstRequest;
    }

    public void setAuthenticationToken(@NonNull String authenticationToken) {

        // Setting a token rearms the one-shot fetch, so the next page load carries the new token.
        isFirstRequest = true;
        this.authenticationToken = authenticationToken;
    }

    public void setAppAuthenticationKey(@NonNull String appAuthenticationKey) {

        this.appAuthenticationKey = appAuthenticationKey;
    }

    private String insertCustomUrlParameters(Uri url) {

        String urlString = url.toString();

        // Only club hosts get the key; other URLs come back unchanged.
        if (isClubEnergyHost(url.getHost())) {

            if (urlString.contains("?")) {
                urlString += "&";
            } else {
                urlString += "?";
            }
            urlString += APP_AUTHENTICATION_PARAM_NAME + "=" + appAuthenticationKey;

            Log.d(TAG, "Request url with custom parameters: " + url);

        }

        return urlString;
    }

    /**
     * Accepts the exact host or any subdomain of it: store.<HOST> passes, but a host that only
     * ends in the same letters without the dot does not.
     */
    private static boolean isClubEnergyHost(@Nullable String host) {
        return host != null
                && (host.equals(ClubEnergyUrls.HOST) || host.endsWith("." + ClubEnergyUrls.HOST));
    }

    /*
     * Requests
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Headers createCustomHeaders(Uri requestUrl, @Nullable WebResourceRequest request) {

        Map<String, String> headers;

        // The String callback has no request object, so only the added header is sent.
        if (request != null) {
            headers = request.getRequestHeaders();
        } else {
            headers = new HashMap<>();
        }

        // Like the URL parameter, the token goes to club hosts only.
        if (isClubEnergyHost(requestUrl.getHost())) {
            String tokenValue = AUTHORIZATION_HEADER_VALUE_PREFIX + " " + authenticationToken;

            headers.put(AUTHORIZATION_HEADER_NAME, tokenValue);
        }
        Headers requestHeaders = Headers.of(headers);

        Log.d(TAG, "Custom headers: " + headers.keySet());

        return requestHeaders;
    }

    private WebResourceResponse generateCustomRequest(Uri requestUrl, String method, @Nullable WebResourceRequest request) {

        // A new client is built per call, which costs little because this runs only for the
        // one-shot request.
        OkHttpClient client = new OkHttpClient();

        Request okHttpRequest = new Request.Builder()
                .url(insertCustomUrlParameters(requestUrl))
                .headers(createCustomHeaders(requestUrl, request))
                .method(method, null)
                .build();

        Response customResponse = null;
        try {
            // execute() blocks; the web view calls shouldInterceptRequest off the UI thread.
            customResponse = client.newCall(okHttpRequest).execute();

            // For example, text/html; charset=utf-8 gives the MIME type text/html and the encoding
            // UTF-8.
            String mimeType = customResponse.body().contentType().type() + "/" + customResponse.body().contentType().subtype();
            // A content type without a charset leaves the encoding to the web view.
            String encoding = customResponse.body().contentType().charset() == null ? null : customResponse.body().contentType().charset().toString();

            // The body stream goes to the web view, which reads it; the response is left open so
            // the stream stays readable.
            return new WebResourceResponse(mimeType, encoding, customResponse.body().byteStream());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing body or content type, closes the response if there
            // is one and returns null, so the caller falls back to a normal load.
            if (customResponse != null)
                customResponse.close();
            return null;
        }
    }

    /*
     * Page events
     */

    public abstract void onPageLoadBegin(String url);

    public abstract void onPageLoadFinish(String url);

    /**
     * Only failures on club hosts are replaced by the local error page; failures elsewhere leave
     * the view as it is.
     */
    private void parseError(WebView view, String failingURL, String description) {

        Log.d(TAG, "Error " + description + " received loading¡: " + failingURL);

        Uri uri = Uri.parse(failingURL);

        if (isClubEnergyHost(uri.getHost())) {
            view.loadUrl(ClubEnergyUrls.LOCAL_ERROR_URL);
        }
    }

    /*
     * WebView Client Overrides
     */

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingURL) {

        // On API 23 and later the overload below receives errors instead, because it does not call
        // super to forward them here.
        parseError(view, failingURL, description);
    }

    @Override
    @TargetApi(23)
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {

        // A failed image or script leaves the page; only the page itself is replaced.
        if (request.isForMainFrame())
            parseError(view, request.getUrl().toString(), error.getDescription().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "Loading page: " + url);
        // The subclass hook runs before the default handling.
        onPageLoadBegin(url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // The whole URL must match for the page to stay in the view.
        Pattern p = Pattern.compile(ClubEnergyUrls.CLUB_URL_REGEX);// regex
        Matcher m = p.matcher(url);// match url

        if (!m.matches()) {

            Log.d(TAG, "Loading external page: " + url);
            // For example, a store link or a mailto: link fails the pattern and is offered to
            // other apps.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app opens this link: the page stays as it is.
            }
            // True stops the web view from loading the URL itself, whether or not another app
            // opened it.
            return true;

        } else {
            Log.d(TAG, "Loading internal app page: " + url);
            // False lets the web view load the page as usual.
            return false;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "Page loaded: " + url);
        onPageLoadFinish(url);
        super.onPageFinished(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        // The String callback cannot see the method, so the fetch always uses GET.
        if (isFirstRequest) {
            isFirstRequest = false;
            WebResourceResponse response = generateCustomRequest(Uri.parse(url), "GET", null);
            // Null means the custom fetch failed; the flag is already cleared, so the normal load
            // that follows carries no credentials.
            if (response != null) {
                return response;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        // Non-GET requests leave the flag set, so the next GET is the one that carries the
        // credentials.
        if (isFirstRequest && request.getMethod().equals("GET")) {
            isFirstRequest = false;
            WebResourceResponse response = generateCustomRequest(request.getUrl(), request.getMethod(), request);
            if (response != null) {
                return response;
            }
        }
        // Not super: it hands on to the String form above, which would answer a POST with a GET.
        return null;
    }
}
