/*
 * Tests AccountAuthenticator for the club account type, both through the registered service and by
 * calling it directly. It sends a new account to AuthenticatorActivity and refuses a second one.
 * It serves access tokens by returning a cached one, by refreshing at the server with the refresh
 * token stored as the account password, or by asking for sign-in when the refresh fails. Each test
 * starts with a server that knows the one user.
 */
package com.bralarix.energyaccountmanager;

import static com.bralarix.SignInFlow.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.bralarix.SignInFlow;
import com.bralarix.energyaccountmanager.authenticator.AccountAuthenticator;
import com.bralarix.energyaccountmanager.authenticator.AuthenticatorActivity;
import com.bralarix.energyaccountmanager.net.AuthenticationToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String type = SignInFlow.accountType();
    private final Account account = new Account(EMAIL, type);
    private AccountManager accounts;
    private AccountAuthenticator authenticator;

    @Before
    public void setUp() throws Exception {
        SignInFlow.server();
        accounts = AccountManager.get(context);
        authenticator = new AccountAuthenticator(context);
    }

    @Test
    public void registeredServiceAnswersLoginScreenForANewAccount() throws Exception {
        Bundle options = new Bundle();
        options.putString(AuthenticatorActivity.WEB_APP, "KEY");
        // No account exists, so the request through AccountManager makes the authenticator answer
        // with a login-screen intent that carries the WEB_APP option along.
        Bundle result = accounts.getAuthTokenByFeatures(type, type, null, null, options, options, null, null).getResult();

        Intent login = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("KEY", login.getStringExtra(AuthenticatorActivity.WEB_APP));
        // The account type travels in that intent too, so the activity built from it reads it
        // back.
        assertEquals(type, Robolectric.buildActivity(AuthenticatorActivity.class, login).get().getAccountType());
    }

    @Test
    public void secondAccountIsRefusedWithAToast() {
        accounts.addAccountExplicitly(account, "refresh", null);
        // With one account already present, addAccount returns error code 2 and posts the
        // one-account message as a toast, which shows only after the main looper is idled.
        Bundle result = authenticator.addAccount(null, type, type, null, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, result.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(context.getString(R.string.one_account_restriction_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getAuthTokenRefreshesAtTheServerAnswersCachedOrAsksToSignIn() throws Exception {
        AuthenticationToken first = SignInFlow.addSignedInAccount();
        // Invalidating the cached token sends getAuthToken to the server, which returns a new
        // access token and a new refresh token; the refresh token replaces the account password.
        accounts.invalidateAuthToken(type, first.getAccessToken());
        Bundle refreshed = authenticator.getAuthToken(null, account, type, new Bundle());
        String token = refreshed.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(first.getAccessToken(), token);
        assertEquals(refreshed.getString(AccountManager.KEY_PASSWORD), accounts.getPassword(account));
        assertNotEquals(first.getRefreshToken(), accounts.getPassword(account));

        // With a token cached again, getAuthToken returns it and leaves the password unchanged.
        accounts.setAuthToken(account, type, token);
        assertEquals(token, authenticator.getAuthToken(null, account, type, new Bundle()).getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(refreshed.getString(AccountManager.KEY_PASSWORD), accounts.getPassword(account));

        accounts.invalidateAuthToken(type, token);
        // Putting back the first, already replaced refresh token makes the refresh fail, so the
        // answer is a login intent.
        accounts.setPassword(account, first.getRefreshToken());
        Intent login = authenticator.getAuthToken(null, account, type, new Bundle()).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void labelsAndFeatures() throws Exception {
        // Only "full" and "read" have labels here; the account type itself gets null, and
        // hasFeatures reports false.
        assertEquals("FULL ACCESS", authenticator.getAuthTokenLabel("full"));
        assertEquals("READ ACCESS", authenticator.getAuthTokenLabel("read"));
        assertNull(authenticator.getAuthTokenLabel(type));
        assertFalse(authenticator.hasFeatures(null, account, new String[]{"x"}).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }
}
