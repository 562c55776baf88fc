package com.bralarix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bralarix.energyaccountmanager.R;
import com.bralarix.energyaccountmanager.authenticator.AuthenticatorActivity;
import com.bralarix.energyaccountmanager.authenticator.EnergyServerAuthenticator;
import com.bralarix.energyaccountmanager.net.AuthenticationToken;
import com.bralarix.stubs.ClubServerStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Steps the tests share: the server stand-in with one account, and the login screen. */
public final class SignInFlow {

    public static final String EMAIL = "ana@club.example";
    public static final String PASSWORD = "secret-pass";

    public static ClubServerStub server() throws Exception {
        ClubServerStub server = ClubServerStub.start();
        server.reset();
        server.register(EMAIL, PASSWORD);
        return server;
    }

    public static String accountType() {
        return RuntimeEnvironment.getApplication().getString(R.string.energy_account_manager_account_type);
    }

    /** Adds the account with a token pair from the stand-in, as a finished sign-in leaves it. */
    public static AuthenticationToken addSignedInAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AuthenticationToken token = new EnergyServerAuthenticator().userSignIn(EMAIL, PASSWORD, accountType(), null);
        Account account = new Account(EMAIL, accountType());
        AccountManager.get(app).addAccountExplicitly(account, token.getRefreshToken(), null);
        AccountManager.get(app).setAuthToken(account, accountType(), token.getAccessToken());
        return token;
    }

    public static AuthenticatorActivity loginScreen(Intent intent) {
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    /** Types into the login screen and signs in; returns once it finished or showed a message. */
    public static void signIn(AuthenticatorActivity screen, String email, String password) throws Exception {
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.email_sign_in_button).performClick();
        idleUntil(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    /** Runs the main looper, to which background work posts back, until done holds or 5 s passed. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
