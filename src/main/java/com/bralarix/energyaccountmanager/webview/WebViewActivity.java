/*
 * Shows a club web page in a WebView. A factory method builds the Intent with a mode extra, then
 * onCreate turns that mode into a URL and configures and loads the WebView. A progress bar is
 * shown while each page loads, and the page gets a JavaScript bridge for toasts. The webapp extra
 * is appended to the loaded URL as a query parameter.
 */
package com.bralarix.energyaccountmanager.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bralarix.energyaccountmanager.R;
import com.bralarix.energyaccountmanager.authenticator.AuthenticatorActivity;

public class WebViewActivity extends AppCompatActivity {


    public static final String MODE_EXTRA = "ModeExtra";
    public static final String INTENT_FOR_UNREGISTERED_USERS_KEY = "IntentForUnregisteredUsers";
    public static final String INTENT_FOR_INSURANCE_REGISTER = "IntentForInsuranceRegister";
    public static final String INTENT_FOR_RESET_PASS = "IntentForResetPass";
    public final String TAG = this.getClass().getSimpleName();
    private String mode = "";

    private ProgressBar loadingProgressBar;

    private WebView mainWebView;
    private String webapp;
    private String urlToOpen;


    /**
     * The three factory methods differ only in the mode value. FLAG_ACTIVITY_NEW_TASK lets them be
     * started from a context that is not an Activity.
     */
    public static Intent getIntentForInsuranceRegister(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(MODE_EXTRA, INTENT_FOR_INSURANCE_REGISTER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getIntentForInsuranceResetPass(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(MODE_EXTRA, INTENT_FOR_RESET_PASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getIntentForUnregisteredUsers(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(MODE_EXTRA, INTENT_FOR_UNREGISTERED_USERS_KEY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        // checkExtras must run first, because configureWebView reads the mode and urlToOpen that
        // it sets.
        checkExtras(getIntent());
        configureWebView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkExtras(Intent intent) {

        // None of the factory methods set WEB_APP, so callers have to add it themselves.
        webapp = intent.getStringExtra(AuthenticatorActivity.WEB_APP);

        // Mode decides which club page is opened
        mode = intent.getStringExtra(MODE_EXTRA);
        Log.d("Mode case", "Mode: " + mode);
        // Only the reset-pass mode opens a different page. Every other mode, an unknown value and
        // a missing extra all open the register URL.
        if (mode != null) {
            switch (mode) {
                case INTENT_FOR_UNREGISTERED_USERS_KEY:
                    urlToOpen = ClubEnergyUrls.CLUB_REGISTER_URL;
                    break;
                case INTENT_FOR_INSURANCE_REGISTER:
                    urlToOpen = ClubEnergyUrls.CLUB_REGISTER_URL;
                    break;
                case INTENT_FOR_RESET_PASS:
                    Log.d("Mode case","Loading Club RESER");
                    urlToOpen = ClubEnergyUrls.CLUB_RESET_PASS_URL;
                    break;
                default:
                    urlToOpen = ClubEnergyUrls.CLUB_REGISTER_URL;
                    break;
            }
        } else {
            urlToOpen = ClubEnergyUrls.CLUB_REGISTER_URL;
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        mainWebView = findViewById(R.id.webview);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        // WebViewClient callbacks run on the main thread, so these hooks can change the progress
        // bar directly.
        ClubEnergyWebViewClient webViewClient = new ClubEnergyWebViewClient() {
            @Override
            public void onPageLoadBegin(String url) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageLoadFinish(String url) {
                loadingProgressBar.setVisibility(View.GONE);
            }
        };
        mainWebView.setWebViewClient(webViewClient);
        // The bridge is added before loadUrl because an added interface only becomes visible to
        // JavaScript on a page loaded after the call.
        mainWebView.addJavascriptInterface(new ClubEnergyAppInterface(this), ClubEnergyAppInterface.INTERFACE_NAME);
        mainWebView.getSettings().setJavaScriptEnabled(true);

        // With webapp "x", the load below opens ".../registeruser?RECOVERPASS=1&webapp=x" in reset
        // mode and ".../registeruser?webapp=x" in the other modes. A missing webapp extra is
        // appended as the text "null".
        Log.d("urlToOpen", urlToOpen + "?webapp=" + webapp);

        // The reset password URL already has a query string
        mainWebView.loadUrl(urlToOpen + ((mode != null && mode.equals(INTENT_FOR_RESET_PASS)) ? "&" : "?") + "webapp=" + webapp);
    }
}
