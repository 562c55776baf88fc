/*
 * Tests AuthenticatorActivity, the login screen. Signing in against ClubServerStub adds the
 * account with its tokens and answers both the result intent and the waiting AccountManager
 * request. Form checks stop bad input before any request is made. Refused and failed sign-ins show
 * a toast and keep the form. The register and reset buttons open this package's WebViewActivity on
 * club pages. screen() builds the login screen from getLaunchIntent with the account type and the
 * web app key "KEY", which the server then receives as the webapp query.
 */
package com.bralarix.energyaccountmanager;

import static com.bralarix.SignInFlow.EMAIL;
import static com.bralarix.SignInFlow.PASSWORD;
import static com.bralarix.SignInFlow.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bralarix.SignInFlow;
import com.bralarix.energyaccountmanager.authenticator.AuthenticatorActivity;
import com.bralarix.energyaccountmanager.authenticator.EnergyServerAuthenticator;
import com.bralarix.energyaccountmanager.webview.ClubEnergyAppInterface;
import com.bralarix.energyaccountmanager.webview.ClubEnergyUrls;
import com.bralarix.energyaccountmanager.webview.WebViewActivity;
import com.bralarix.stubs.ClubServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String type = SignInFlow.accountType();
    private ClubServerStub server;

    @Before
    public void setUp() throws Exception {
        server = SignInFlow.server();
    }

    private AuthenticatorActivity screen() {
        return SignInFlow.loginScreen(AuthenticatorActivity.getLaunchIntent(context, type, type, null, true, "KEY"));
    }

    @Test
    public void signInAddsTheAccountAndAnswersTheCaller() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle options = new Bundle();
        options.putString(AuthenticatorActivity.WEB_APP, "KEY");
        // Asking with a caller activity makes AccountManager start the login screen from that
        // caller, and the future completes only once the screen answers.
        AccountManagerFuture<Bundle> future = AccountManager.get(context)
                .getAuthTokenByFeatures(type, type, null, caller, options, options, null, null);
        AuthenticatorActivity screen = SignInFlow.loginScreen(shadowOf(caller).getNextStartedActivity());
        ((EditText) screen.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) screen.findViewById(R.id.password)).setText(PASSWORD);
        screen.findViewById(R.id.email_sign_in_button).performClick();
        // The progress view appears right on click, before the server has answered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_progress).getVisibility());
        // Sign-in runs off the main thread, so the test idles until the screen finishes.
        idleUntil(screen::isFinishing);

        Account account = new Account(EMAIL, type);
        String token = AccountManager.get(context).peekAuthToken(account, type);
        assertNotNull(token);
        assertEquals("webapp=KEY", server.lastQuery);
        // The password stored for the account must be a refresh token the server still accepts.
        assertNotNull(new EnergyServerAuthenticator().refreshToken(AccountManager.get(context).getPassword(account), null));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(EMAIL, result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(type, result.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(token, result.getStringExtra(AccountManager.KEY_AUTHTOKEN));
        // The future from getAuthTokenByFeatures receives the same access token as the result
        // intent.
        assertEquals(token, future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void formChecksStopSignInBeforeTheServer() {
        AuthenticatorActivity screen = screen();
        EditText email = screen.findViewById(R.id.email);
        EditText password = screen.findViewById(R.id.password);
        View signIn = screen.findViewById(R.id.email_sign_in_button);

        email.setText(EMAIL);
        // Three bad inputs are tried in turn: "abc" fails the password check, an empty email is
        // required, and a malformed address is rejected; each shows its error on its own field.
        password.setText("abc");
        signIn.performClick();
        assertEquals(context.getString(R.string.error_invalid_password), password.getError().toString());
        email.setText("");
        password.setText(PASSWORD);
        signIn.performClick();
        assertEquals(context.getString(R.string.error_field_required), email.getError().toString());
        email.setText("ana.club.example");
        signIn.performClick();
        assertEquals(context.getString(R.string.error_invalid_email), email.getError().toString());
        // lastHeaders is still null, so none of the three clicks reached the server.
        assertNull(server.lastHeaders);
    }

    @Test
    public void refusedOrFailedSignInShowsItsMessageAndTheFormAgain() throws Exception {
        AuthenticatorActivity screen = screen();
        // The server refuses a wrong password, which shows the invalid-credentials toast while the
        // form stays visible and the screen stays open.
        SignInFlow.signIn(screen, EMAIL, "wrong-pass");
        assertEquals(context.getString(R.string.energy_account_manager_invalid_credentials_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_form).getVisibility());
        assertFalse(screen.isFinishing());

        // An empty password gets past the form checks and ends in the general login-error toast,
        // not the invalid-credentials one.
        SignInFlow.signIn(screen, EMAIL, "");
        assertEquals(context.getString(R.string.energy_account_manager_error_during_login_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showPasswordBoxAndKeyboardDone() throws Exception {
        AuthenticatorActivity screen = screen();
        EditText password = screen.findViewById(R.id.password);
        CheckBox show = screen.findViewById(R.id.cbShowPwd);
        // The checkbox swaps the field between plain and masked text.
        show.setChecked(true);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        show.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        ((EditText) screen.findViewById(R.id.email)).setText(EMAIL);
        password.setText(PASSWORD);
        // The keyboard's Done action on the password field submits the form just as the sign-in
        // button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registerAndResetOpenClubPagesThatKeepClubLinksInside() {
        AuthenticatorActivity screen = screen();
        screen.findViewById(R.id.email_register_button).performClick();
        // The started intent is built into this package's WebViewActivity, which loads the
        // register page with the web app key appended.
        WebViewActivity register = Robolectric.buildActivity(WebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        WebView view = register.findViewById(R.id.webview);
        assertEquals(ClubEnergyUrls.CLUB_REGISTER_URL + "?webapp=KEY", shadowOf(view).getLastLoadedUrl());

        screen.findViewById(R.id.email_reset_pass_button).performClick();
        WebViewActivity reset = Robolectric.buildActivity(WebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // The reset URL already carries a query, so the key is joined with "&" instead of "?".
        assertEquals(ClubEnergyUrls.CLUB_RESET_PASS_URL + "&webapp=KEY",
                shadowOf((WebView) reset.findViewById(R.id.webview)).getLastLoadedUrl());

        ((ClubEnergyAppInterface) shadowOf(view).getJavascriptInterface("Android")).showToast("Hola");
        // showToast on the register page's "Android" bridge shows its text as a toast.
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // Club paths under MAIN_URL stay inside, other hosts go to an ACTION_VIEW intent, and with
        // checkActivities on, an unresolvable market link still returns true.
        assertFalse(client.shouldOverrideUrlLoading(view, ClubEnergyUrls.MAIN_URL + "/es/club/terms"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(register).getNextStartedActivity().getAction());
        shadowOf(register.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=club"));

        View progress = register.findViewById(R.id.loadingProgressBar);
        // The progress bar shows while a page loads and hides when it finishes.
        client.onPageStarted(view, ClubEnergyUrls.CLUB_REGISTER_URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(view, ClubEnergyUrls.CLUB_REGISTER_URL);
        assertEquals(View.GONE, progress.getVisibility());
    }
}
