/*
 * Tests WebViewActivity, which on launch finds or creates the single club account, gets its access
 * token and loads a club page in its WebView. With no account it starts AuthenticatorActivity.
 * With an account but no saved name it opens a chooser. With the name saved under ACCOUNT_NAME_KEY
 * it logs in by name directly. Each test starts from a ClubServerStub that knows one user, and
 * most prepare the account with SignInFlow.addSignedInAccount plus saveAccountName so that both
 * screens are skipped. The later tests drive the web view client and the JavaScript bridge
 * directly, reading results from Robolectric shadows and the stub's recorded requests.
 */
package com.bralarix.clubenergy.android;

import static com.bralarix.SignInFlow.EMAIL;
import static com.bralarix.SignInFlow.PASSWORD;
import static com.bralarix.SignInFlow.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralarix.SignInFlow;
import com.bralarix.clubenergy.android.core.firebase.FirebaseInstanceIdService;
import com.bralarix.clubenergy.android.core.webview.ClubEnergyAppInterface;
import com.bralarix.clubenergy.android.core.webview.ClubEnergyUrls;
import com.bralarix.clubenergy.android.core.webview.ClubEnergyWebViewClient;
import com.bralarix.clubenergy.android.view.activity.WebViewActivity;
import com.bralarix.energyaccountmanager.authenticator.AuthenticatorActivity;
import com.bralarix.stubs.ClubServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Both URLs carry the "es" segment that ClubEnergyUrls inserts under the test runner;
     * FirebaseTest and ClubEnergyUrlsTest reuse them.
     */
    static final String CLUB_HOME = "https://www.vendor.example/es/club/welcome";
    static final String EVENTS = "https://www.vendor.example/es/club/events";
    /**
     * Preference key under which the activity keeps the chosen account name; tests write it
     * themselves to skip the chooser, and the authenticate test expects it removed.
     */
    private static final String ACCOUNT_NAME_KEY = "com.bralarix.clubenergy.android.ACCOUNT_NAME_PREFERENCE_KEY";

    private ClubServerStub server;
    private AccountManager accounts;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // The server is reset and given the one user for every test, so the recorded headers,
        // query and notifications start empty.
        server = SignInFlow.server();
        accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        account = new Account(EMAIL, SignInFlow.accountType());
    }

    private static ActivityController<WebViewActivity> launch(Intent intent) {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // Idling the main looper lets work posted during start-up run, so a test can inspect the
        // loaded URL as soon as launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Intent view(String url) {
        // An explicit ACTION_VIEW intent, as a tapped link or notification delivers it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), WebViewActivity.class);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    static SharedPreferences preferences() {
        // Same preferences file the Firebase service uses: it holds the push token, the session
        // token and the account name.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(FirebaseInstanceIdService.GLOBAL_PREFERENCES, 0);
    }

    private static void saveAccountName() {
        // commit rather than apply writes synchronously, so an activity launched right after
        // already sees the name.
        preferences().edit().putString(ACCOUNT_NAME_KEY, EMAIL).commit();
    }

    @Test
    public void launchWithNoAccountSignsInAndLoadsClubHome() throws Exception {
        WebViewActivity activity = launch(null).get();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());

        SignInFlow.signIn(SignInFlow.loginScreen(login), EMAIL, PASSWORD);
        // The token fetch after sign-in runs off the main thread, so the test waits for club home
        // instead of asserting at once.
        idleUntil(() -> CLUB_HOME.equals(web(activity).getLastLoadedUrl()));

        assertEquals(CLUB_HOME, web(activity).getLastLoadedUrl());
        // Intercepting club home fetches it from the server, sending the access token as a
        // "Bearer" Token header that lastHeaders then shows.
        assertNotNull(web(activity).getWebViewClient().shouldInterceptRequest(webView(activity), CLUB_HOME));
        assertEquals("Bearer " + accounts.peekAuthToken(account, account.type), server.lastHeaders.getFirst("Token"));
        System.out.println("Loaded " + web(activity).getLastLoadedUrl() + " signed in as " + EMAIL);
    }

    @Test
    public void launchWithAccountOpensChooserAndWithSavedNameLogsInByName() throws Exception {
        SignInFlow.addSignedInAccount();
        WebViewActivity chooser = launch(null).get();
        // With an account but no saved name, the activity starts a chooser for a result instead of
        // loading a page.
        assertEquals(10000, shadowOf(chooser).getNextStartedActivityForResult().requestCode);

        saveAccountName();
        // Once the name is saved, a second launch skips the chooser and has loaded club home by
        // the time launch returns.
        WebViewActivity byName = launch(null).get();
        assertEquals(CLUB_HOME, web(byName).getLastLoadedUrl());
    }

    @Test
    public void loginWithoutTokenShowsErrorPageAndCancelledLoginCloses() {
        WebViewActivity activity = launch(null).get();
        Intent login = shadowOf(activity).getNextStartedActivity();
        // An answer with an account name but no auth token makes the activity load the local error
        // page instead of the club.
        Bundle noToken = new Bundle();
        noToken.putString(AccountManager.KEY_ACCOUNT_NAME, EMAIL);
        ((AccountAuthenticatorResponse) login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE))
                .onResult(noToken);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ClubEnergyUrls.LOCAL_ERROR_URL, web(activity).getLastLoadedUrl());

        WebViewActivity cancelled = launch(null).get();
        // Finishing the login screen without an answer cancels the request, and the waiting
        // activity then closes.
        SignInFlow.loginScreen(shadowOf(cancelled).getNextStartedActivity()).finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        // With no access token cached for the saved name, login by name also ends at the login
        // screen, and a tokenless answer again yields the error page.
        accounts.addAccountExplicitly(account, "stale", null);
        saveAccountName();
        WebViewActivity byName = launch(null).get();
        ((AccountAuthenticatorResponse) shadowOf(byName).getNextStartedActivity()
                .getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)).onResult(noToken);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ClubEnergyUrls.LOCAL_ERROR_URL, web(byName).getLastLoadedUrl());
    }

    @Test
    public void chooserResultSavesNameAndLoadsClubHomeCancelCloses() throws Exception {
        SignInFlow.addSignedInAccount();
        WebViewActivity activity = launch(null).get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();

        // A chooser result carrying the account name saves that name and loads club home.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EMAIL, preferences().getString(ACCOUNT_NAME_KEY, null));
        assertEquals(CLUB_HOME, web(activity).getLastLoadedUrl());

        // Cancelling the chooser closes the activity.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clubLinkOpensAlsoThroughNewIntentOtherHostDoesNot() throws Exception {
        SignInFlow.addSignedInAccount();
        saveAccountName();
        // A VIEW intent for a club URL loads that URL instead of club home.
        ActivityController<WebViewActivity> controller = launch(view(EVENTS));
        assertEquals(EVENTS, web(controller.get()).getLastLoadedUrl());

        String shop = "https://www.vendor.example/es/club/shop";
        // A new intent to the running activity loads the new club link.
        controller.pause().newIntent(view(shop)).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shop, web(controller.get()).getLastLoadedUrl());

        // A link to another host is ignored by the running activity, so the shop page stays; on a
        // fresh launch such a link falls back to club home.
        controller.pause().newIntent(view("https://elsewhere.example/es/club/shop")).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shop, web(controller.get()).getLastLoadedUrl());

        assertEquals(CLUB_HOME, web(launch(view("https://elsewhere.example/")).get()).getLastLoadedUrl());
    }

    @Test
    public void webViewClientSendsTokenOnceKeepsClubLinksAndHandlesErrorsProgressAndBack() throws Exception {
        String token = SignInFlow.addSignedInAccount().getAccessToken();
        saveAccountName();
        WebViewActivity activity = launch(null).get();
        WebView view = webView(activity);
        WebViewClient client = web(activity).getWebViewClient();

        // The first intercepted request fetches the page itself and wraps it as UTF-8 HTML,
        // sending the Bearer token and the webapp query.
        WebResourceResponse page = client.shouldInterceptRequest(view, EVENTS);
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertTrue(read(page.getData()).contains("/es/club/events"));
        assertEquals("Bearer " + token, server.lastHeaders.getFirst("Token"));
        assertEquals("webapp=YOUR_APP_KEY", server.lastQuery);
        // Only the first request is intercepted; afterwards the client returns null and lets the
        // WebView load normally, until setFirstRequest(true) rearms it.
        assertNull(client.shouldInterceptRequest(view, EVENTS));
        ((ClubEnergyWebViewClient) client).setFirstRequest(true);
        // For a host other than the club, the request is still intercepted but sent without a
        // Token header.
        assertNotNull(client.shouldInterceptRequest(view, "https://accounts.example/"));
        assertNull(server.lastHeaders.getFirst("Token"));

        // Club URLs stay in the WebView, and other http links are handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, EVENTS));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/page", outside.getDataString());
        // With checkActivities on, starting an intent that nothing resolves throws; the market
        // link still returns true without that exception reaching the test.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=club"));

        // An error on a page outside the club leaves club home in place, as does the subresource
        // error below; only an error on the club page itself shows the local error page.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "offline", "https://elsewhere.example/page");
        assertEquals(CLUB_HOME, web(activity).getLastLoadedUrl());
        // The proxy answers getUrl with the events page and false for every other method, so
        // isForMainFrame reports a subresource.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(EVENTS) : false);
        client.onReceivedError(view, image, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "offline";
            }
        });
        assertEquals(CLUB_HOME, web(activity).getLastLoadedUrl());
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "offline", EVENTS);
        assertEquals(ClubEnergyUrls.LOCAL_ERROR_URL, web(activity).getLastLoadedUrl());

        View progress = activity.findViewById(R.id.loadingProgressBar);
        client.onPageStarted(view, EVENTS, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(view, EVENTS);
        assertEquals(View.GONE, progress.getVisibility());

        // With two history entries, the first back press goes back inside the WebView; with one
        // entry left, the next back press finishes the activity.
        web(activity).pushEntryToHistory(CLUB_HOME);
        web(activity).pushEntryToHistory(EVENTS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, web(activity).getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageBridgeSetsCookieAnswersDeviceReauthenticatesAndLogsOut() throws Exception {
        String token = SignInFlow.addSignedInAccount().getAccessToken();
        saveAccountName();
        WebViewActivity activity = launch(null).get();
        ClubEnergyAppInterface bridge = (ClubEnergyAppInterface) web(activity).getJavascriptInterface("nativeWebApp");

        // setCookie stores the value as a SESION cookie for the club's cookie host.
        bridge.setCookie("s3ss");
        assertTrue(CookieManager.getInstance().getCookie("https://www.club-host.example").contains("SESION=s3ss"));
        assertEquals(Build.SERIAL, bridge.getDeviceSerial());
        assertNull(bridge.getDeviceCode());

        // authenticate ends with the given URL loaded, the saved name removed and a new access
        // token cached that differs from the signed-in one.
        bridge.authenticate(EVENTS);
        idleUntil(() -> EVENTS.equals(web(activity).getLastLoadedUrl()));
        assertEquals(EVENTS, web(activity).getLastLoadedUrl());
        assertNull(preferences().getString(ACCOUNT_NAME_KEY, null));
        String fresh = accounts.peekAuthToken(account, account.type);
        assertNotNull(fresh);
        assertNotEquals(token, fresh);

        // logout closes the activity and clears the whole preferences file, push tokens included.
        bridge.logout();
        assertTrue(activity.isFinishing());
        assertTrue(preferences().getAll().isEmpty());
    }

    private static String read(InputStream in) throws Exception {
        // Collects the intercepted page body as UTF-8 text so its content can be searched.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
