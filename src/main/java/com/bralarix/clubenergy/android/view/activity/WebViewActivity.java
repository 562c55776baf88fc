/*
 * Shows the club website in a web view and keeps it signed in through an account helper. onCreate
 * sets up the page client, the JavaScript bridge, the web settings, the preferences file and the
 * account helper. Each onResume picks the URL to show and, unless a login is already running,
 * starts the login check. That check tries a saved account name, then the account chooser
 * (answered in onActivityResult), then a plain login. Each successful login hands the token to the
 * page client, stores it, and posts the Firebase messaging token when either token has changed.
 */
package com.bralarix.clubenergy.android.view.activity;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.bralarix.clubenergy.android.R;
import com.bralarix.clubenergy.android.core.device.DeviceInfo;
import com.bralarix.clubenergy.android.core.firebase.FirebaseInstanceIdService;
import com.bralarix.clubenergy.android.core.net.NetworkService;
import com.bralarix.clubenergy.android.core.webview.ClubEnergyAppInterface;
import com.bralarix.clubenergy.android.core.webview.ClubEnergyUrls;
import com.bralarix.clubenergy.android.core.webview.ClubEnergyWebChromeClient;
import com.bralarix.clubenergy.android.core.webview.ClubEnergyWebViewClient;
import com.bralarix.energyaccountmanager.EnergyAccountHelper;
import com.bralarix.energyaccountmanager.listeners.OnLoginListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import im.delight.android.webview.AdvancedWebView;

public class WebViewActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Given both to the account helper and to the page client as its app authentication key.
     */
    private final String APP_KEY = "YOUR_APP_KEY";

    private final String PREFERENCE_TITLE = "com.bralarix.clubenergy.android.PREFERENCE_TITLE";
    /**
     * Preference key for the account chosen in the chooser; checkLogin reads it, and the page's
     * authenticate call removes it so the next check no longer skips the chooser.
     */
    private final String ACCOUNT_NAME_PREFERENCE_KEY = "com.bralarix.clubenergy.android.ACCOUNT_NAME_PREFERENCE_KEY";

    /**
     * These three fields stay unset until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.webview)
    AdvancedWebView mainWebView;

    @BindView(R.id.loadingProgressBar)
    ProgressBar loadingProgressBar;

    @BindColor(R.color.club_color)
    int progressColor;

    /**
     * Shared preferences file also used by FirebaseInstanceIdService; it holds the session token,
     * the messaging token and the account name.
     */
    private SharedPreferences sharedPref;

    /**
     * Forces a load on the first onResume even when the chosen URL equals the current one.
     */
    private boolean isFirstTimeLaunchActivity = true;
    /**
     * Set false by checkLogin while its login is pending, so a later onResume does not start a
     * second one; set back to true by the login callbacks and by the chooser result.
     */
    private boolean mustCheckLogin = true;
    private ClubEnergyAppInterface javascriptInterface;
    private ClubEnergyWebViewClient clubEnergyWebViewClient;
    private NetworkService networkService;
    private EnergyAccountHelper energyAccountHelper;

    /**
     * Last URL chosen or started; it stays empty until the first onResume, which makes
     * checkUrlToOpen fall back to the localized club URL.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ButterKnife.bind(this);

        // The client and the bridge must exist before configureWebView attaches them; the fields
        // they use in callbacks are set below, before onResume loads the first page.
        configureWebViewClient(savedInstanceState);
        configureJavascriptInterface();
        configureWebView();

        sharedPref = getSharedPreferences(FirebaseInstanceIdService.GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
        networkService = new NetworkService();
        energyAccountHelper = new EnergyAccountHelper(APP_KEY);
        energyAccountHelper.attach(this);
        FirebaseApp.initializeApp(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        mainWebView.setWebViewClient(clubEnergyWebViewClient);
        mainWebView.setWebChromeClient(new ClubEnergyWebChromeClient(this));
        mainWebView.addJavascriptInterface(javascriptInterface, ClubEnergyAppInterface.INTERFACE_NAME);
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);

        WebSettings settings = mainWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

    }

    private void configureJavascriptInterface() {
        // Page scripts call these methods through the name ClubEnergyAppInterface.INTERFACE_NAME.
        javascriptInterface = new ClubEnergyAppInterface(WebViewActivity.this) {

            @Override
            @JavascriptInterface
            public void setCookie(String cookie) {
                Log.d(TAG, "Session cookie received");
                // Stores the value the page sends as the SESION cookie for the club host, so later
                // requests carry that session.
                CookieManager.getInstance().setCookie("https://www.club-host.example", "SESION=" + cookie);
            }

            @Override
            @JavascriptInterface
            public void logout() {
                // Clears the whole preferences file, including both tokens and the account name,
                // and then closes the activity.
                sharedPref.edit().clear().apply();
                finish();
            }

            @Override
            @JavascriptInterface
            public String getDeviceSerial() {
                return DeviceInfo.SERIAL;
            }

            @Override
            @JavascriptInterface
            public String getDeviceCode() {
                return DeviceInfo.getEnergyModelReference();
            }

            @Override
            @JavascriptInterface
            public void authenticate(String targetUrl) {
                // Drops the saved account and invalidates the token so the login below must fetch
                // a new one, then loads targetUrl once it succeeds.
                sharedPref.edit()
                        .remove(ACCOUNT_NAME_PREFERENCE_KEY)
                        .apply();
                energyAccountHelper.invalidateToken();
                WebViewActivity.this.authenticate(targetUrl, true);
            }
        };
    }

    private void configureWebViewClient(Bundle savedInstanceState) {
        clubEnergyWebViewClient = new ClubEnergyWebViewClient(savedInstanceState) {
            @Override
            public void onPageLoadBegin(String newUrl) {
                Log.d(TAG, "Loading page: " + newUrl);
                url = newUrl;
                // Each page start logs in again without loading, refreshing the token the client
                // attaches; the spinner shows until onPageLoadFinish.
                WebViewActivity.this.authenticate(newUrl, false);
                loadingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageLoadFinish(String newUrl) {
                Log.d(TAG, "Page loaded: " + newUrl);
                loadingProgressBar.setVisibility(View.GONE);
            }
        };
        clubEnergyWebViewClient.setAppAuthenticationKey(APP_KEY);
        Log.d(TAG, "Set app auth key: ");
    }

    @Override
    protected void onDestroy() {
        energyAccountHelper.unattach();
        super.onDestroy();
    }

    /**
     * mustLoadUrl is false when called from a page start, because that page is already loading.
     */
    private void authenticate(final String targetUrl, final boolean mustLoadUrl) {
        energyAccountHelper.login(new OnLoginListener() {
            @Override
            public void onFinished(final String profileId, String authToken) {
                if (authToken != null) {
                    Log.d(TAG, "Login success...");
                    clubEnergyWebViewClient.setAuthenticationToken(authToken);
                    // Read before being overwritten on the next line, so the check below can tell
                    // whether the session changed.
                    final String oldSessionToken = sharedPref.getString(FirebaseInstanceIdService.SESSION_TOKEN_PREFERENCE, "");
                    sharedPref.edit().putString(FirebaseInstanceIdService.SESSION_TOKEN_PREFERENCE, authToken).apply();
                    if (mustLoadUrl)
                        mainWebView.loadUrl(targetUrl);

                    String fcmToken = FirebaseInstanceId.getInstance().getToken();
                    final String oldFcmToken = sharedPref.getString(FirebaseInstanceIdService.FCM_TOKEN_PREFERENCE, "");
                    // Before Firebase has made its token there is nothing to post; onTokenRefresh
                    // posts it once it exists.
                    if (fcmToken != null && (!fcmToken.equals(oldFcmToken) || !authToken.equals(oldSessionToken))) {
                        // Posts only when one of the two tokens differs from what was stored; for
                        // example, the same messaging token with a new session token is still
                        // posted.
                        networkService.postFCMToken(authToken, fcmToken, new NetworkService.OnCompleted() {
                            @Override
                            public void onCompleted() {
                                Log.i("FCMTOKEN", "FCM token saved");
                                // Stores the token Firebase holds when the post completes, which
                                // is not necessarily the one that was posted.
                                sharedPref.edit().putString(FirebaseInstanceIdService.FCM_TOKEN_PREFERENCE, FirebaseInstanceId.getInstance().getToken()).apply();
                            }

                            @Override
                            public void onError(Throwable t) {
                                Log.e("FCMTOKEN", "FCM token couldn't be set: " + t.getLocalizedMessage());
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "Login error...");
                    // With no token, the bundled error page is shown instead of the site.
                    mainWebView.loadUrl(ClubEnergyUrls.LOCAL_ERROR_URL);
                }
                // Lets the next onResume check the login again.
                mustCheckLogin = true;

            }

            @Override
            public void onCancel() {
                // Cancelling the login closes the activity.
                finish();
            }
        });
    }

    /**
     * The saved account is tried first, then the chooser when any account exists, and otherwise a
     * plain login.
     */
    private void checkLogin(final String targetUrl, final boolean mustLoad) {
        final String accountName = sharedPref.getString(ACCOUNT_NAME_PREFERENCE_KEY, null);
        mustCheckLogin = false;
        if (accountName != null) {
            Log.d(TAG, "Account present...");
            loginByAccountName(targetUrl, mustLoad, accountName);

        } else {
            // The chooser result is answered in onActivityResult, which loads the localized club
            // URL rather than targetUrl.
            if (energyAccountHelper.accountExist()) {
                // Request code 10000 identifies the account chooser result
                startActivityForResult(energyAccountHelper.chooseAccount(), 10000);
            } else {
                authenticate(targetUrl, mustLoad);
            }
        }
    }

    private void loginByAccountName(final String targetUrl, final boolean mustLoad, String accountName) {
        energyAccountHelper.login(accountName,new OnLoginListener() {
            @Override
            public void onFinished(final String profileId, String authToken) {
                // Set before the null check, so a failed login can still be retried on the next
                // resume.
                mustCheckLogin = true;
                // As in authenticate, no token shows the bundled error page.
                if (authToken == null) {
                    mainWebView.loadUrl(ClubEnergyUrls.LOCAL_ERROR_URL);
                    return;
                }
                clubEnergyWebViewClient.setAuthenticationToken(authToken);
                if (mustLoad)
                    mainWebView.loadUrl(targetUrl);
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes the following onResume read the new link through getIntent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Uri urlToOpen = checkUrlToOpen();
        // For example, with url "a", resuming on "a" loads nothing after the first launch, while a
        // new link "b" is loaded.
        boolean mustLoad = isFirstTimeLaunchActivity || !urlToOpen.toString().equals(url);
        url = urlToOpen.toString();
        // No page is loaded here directly; the login callbacks load it once a token exists.
        if (mustCheckLogin)
            checkLogin(url, mustLoad);

        if (isFirstTimeLaunchActivity) {
            isFirstTimeLaunchActivity = false;
        }
    }

    private Uri checkUrlToOpen() {
        Intent appLinkIntent = this.getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = null;

        // A view intent wins only when it targets the club host; otherwise the current page is
        // kept, or the localized club URL is used when there is none.
        if (Intent.ACTION_VIEW.equals(appLinkAction) && isClubUrl(appLinkIntent.getData())) {
            appLinkData = Uri.parse(appLinkIntent.getDataString());

        } else if (!url.isEmpty()) {
            appLinkData = Uri.parse(url);
        } else {
            appLinkData = Uri.parse(ClubEnergyUrls.getClubUrlWithLocale(this));
        }
        return appLinkData;
    }

    private boolean isClubUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Matches http or https, in any case, on the same host as the localized club URL; for
        // example, an ftp link to that host is rejected.
        String clubHost = Uri.parse(ClubEnergyUrls.getClubUrlWithLocale(this)).getHost();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(clubHost);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10000 is the chooser request; any other result is passed on to the web view.
        if (requestCode == 10000) {
            mustCheckLogin = true;
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else if (resultCode == RESULT_OK) {
                // With no account name, nothing is loaded, but the flag set above lets the next
                // resume check again.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    sharedPref.edit()
                            .putString(ACCOUNT_NAME_PREFERENCE_KEY, accountName)
                            .apply();
                    loginByAccountName(ClubEnergyUrls.getClubUrlWithLocale(this), true, accountName);
                }
            }
        } else {
            mainWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the web view's history and leaves the activity only when there
        // is none.
        if (mainWebView.canGoBack()) {
            mainWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
