package com.bralarix.energyaccountmanager;

import static com.bralarix.SignInFlow.EMAIL;
import static com.bralarix.SignInFlow.PASSWORD;
import static com.bralarix.SignInFlow.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralarix.SignInFlow;
import com.bralarix.energyaccountmanager.authenticator.AuthenticatorActivity;
import com.bralarix.energyaccountmanager.authenticator.EnergyServerAuthenticator;
import com.bralarix.energyaccountmanager.authenticator.ResetPasswordActivity;
import com.bralarix.energyaccountmanager.exceptions.InvalidCredentialsException;
import com.bralarix.energyaccountmanager.listeners.OnLoginListener;
import com.bralarix.energyaccountmanager.net.AuthenticationToken;
import com.bralarix.stubs.ClubServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class EnergyAccountHelperTest {

    /**
     * The server stub answers a GET to this host with 200 only for a live access token. Otherwise
     * it answers 401, with expired_token for a token a refresh replaced and invalid_token for any
     * other.
     */
    private static final String CLUB_HOME = "https://www.vendor.example/es/club/welcome";

    private final Context context = RuntimeEnvironment.getApplication();
    private final String type = SignInFlow.accountType();
    /**
     * Matches the account the tests sign in as, so tests can peek at and overwrite its token and
     * password through AccountManager directly.
     */
    private final Account account = new Account(EMAIL, type);
    private ClubServerStub server;
    private Activity host;
    private EnergyAccountHelper helper;

    /** Keeps what a login answered. */
    private static class Login implements OnLoginListener {
        String name;
        String token;

        @Override
        public void onFinished(String name, String token) {
            this.name = name;
            this.token = token;
        }

        @Override
        public void onCancel() {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = SignInFlow.server();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new EnergyAccountHelper("KEY");
        helper.attach(host);
    }

    /**
     * A null name takes the overload that names no account. Either way the answer comes through
     * the listener, so the looper is idled until it holds a token.
     */
    private Login login(String accountName) throws Exception {
        Login login = new Login();
        if (accountName == null) {
            helper.login(login);
        } else {
            helper.login(accountName, login);
        }
        idleUntil(() -> login.token != null);
        return login;
    }

    /**
     * The stub strips "Bearer " from the Token header and looks up the rest, so the status code
     * tells whether it counts the token as live.
     */
    private static Response club(String token) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(CLUB_HOME).header("Token", "Bearer " + token).build()).execute();
    }

    /** Checks a response from a worker thread, as a device requires, while the main looper runs. */
    private boolean checkOffMainThread(Response response) throws Exception {
        // Running the check on its own thread leaves the test thread free to idle the main looper,
        // where the account framework shadow binds the authenticator and posts callbacks. By the
        // time get runs the task is done, so the timeout only guards a failure.
        FutureTask<Boolean> check = new FutureTask<>(() -> helper.checkResponseAuthState(response, false));
        new Thread(check).start();
        idleUntil(check::isDone);
        return check.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void serverAuthenticatorSignsInAtTheAccountServer() throws Exception {
        EnergyServerAuthenticator authenticator = new EnergyServerAuthenticator();
        AuthenticationToken token = authenticator.userSignIn(EMAIL, PASSWORD, type, "KEY");
        assertNotNull(token.getAccessToken());
        assertNotNull(token.getRefreshToken());
        // The key given to userSignIn reaches the token endpoint as the webapp query parameter,
        // which the stub records.
        assertEquals("webapp=KEY", server.lastQuery);
        try {
            // A wrong password draws a 401 invalid_grant from the stub's password grant, and this
            // must surface as InvalidCredentialsException.
            authenticator.userSignIn(EMAIL, "wrong-pass", type, null);
            fail();
        } catch (InvalidCredentialsException expected) {
        }
    }

    @Test
    public void loginSignsInOnceThenAnswersTokensAndRefreshesAnInvalidatedOne() throws Exception {
        assertFalse(helper.accountExist());
        Login login = new Login();
        helper.login(login);
        // With no account yet, the login screen is started from host, and SignInFlow fills it with
        // EMAIL and PASSWORD.
        SignInFlow.signIn(SignInFlow.loginScreen(shadowOf(host).getNextStartedActivity()), EMAIL, PASSWORD);
        idleUntil(() -> login.token != null);
        assertEquals(EMAIL, login.name);
        assertEquals(login.token, helper.getAuthToken());
        assertTrue(helper.accountExist());

        // Invalidating drops the cached token, so the next login has to obtain a different token,
        // and the club must accept it.
        helper.invalidateToken();
        assertNull(AccountManager.get(context).peekAuthToken(account, type));
        String fresh = login(null).token;
        assertNotEquals(login.token, fresh);
        assertEquals(200, club(fresh).code());

        // With the fresh token cached, a login that names the account answers that same token.
        assertEquals(fresh, login(EMAIL).token);
        helper.invalidateToken();
        // With no cached token and a stale stored password, the authenticator cannot get a token
        // itself and answers its login screen, which the shadow starts from host.
        AccountManager.get(context).setPassword(account, "stale");
        helper.login(EMAIL, new Login());
        assertEquals(AuthenticatorActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(new String[]{type}, helper.chooseAccount().getStringArrayExtra("allowableAccountTypes"));
        helper.unattach();
        assertFalse(helper.accountExist());
    }

    @Test
    public void checkResponseAuthStateRefreshesOnExpiredOrInvalidTokenOnly() throws Exception {
        String first = SignInFlow.addSignedInAccount().getAccessToken();
        login(EMAIL);
        helper.invalidateToken();
        String second = login(null).token;

        // The check gives true here, and a live token would have given false, so first must draw a
        // 401; the refresh leaves a third token that differs from second and works.
        assertTrue(checkOffMainThread(club(first)));
        String third = helper.getAuthToken();
        assertNotEquals(second, third);
        assertEquals(200, club(third).code());
        assertTrue(checkOffMainThread(club("unknown")));
        assertEquals(200, club(helper.getAuthToken()).code());

        // A 200 answer needs no refresh, so the check is false.
        assertFalse(checkOffMainThread(club(helper.getAuthToken())));
        // A 401 straight from the token endpoint, whose body is invalid_grant, does not count as a
        // token to refresh.
        Response refused = new OkHttpClient().newCall(new Request.Builder()
                .url("https://accounts.example/api/oauth2/token.php")
                .post(new okhttp3.FormBody.Builder().add("grant_type", "password")
                        .add("username", EMAIL).add("password", "wrong-pass").build()).build()).execute();
        assertEquals(401, refused.code());
        assertFalse(checkOffMainThread(refused));
        // Once the stored password is stale, the check cannot get a new token, so even an
        // invalid_token answer gives false.
        AccountManager.get(context).setPassword(account, "stale");
        assertFalse(checkOffMainThread(club("unknown")));
    }

    @Test
    public void signInButtonAndResetPasswordShowTheirLayouts() {
        String word = context.getString(R.string.sign_in);
        // The first child shows the sign_in string whether the button is built in code or from an
        // empty attribute set.
        assertEquals(word, ((Button) new SignInButton(context).getChildAt(0)).getText().toString());
        SignInButton fromLayout = new SignInButton(context, Robolectric.buildAttributeSet().build());
        assertEquals(word, ((Button) fromLayout.getChildAt(0)).getText().toString());

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        TextView shown = (TextView) ((ViewGroup) reset.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getString(R.string.reset_password_message), shown.getText().toString());
    }
}
