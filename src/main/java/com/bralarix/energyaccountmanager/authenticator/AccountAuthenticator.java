/*
 * Answers AccountManager for this account type: AuthenticatorService hands out its binder, and the
 * system calls addAccount and getAuthToken on it. addAccount allows one account of the type and
 * otherwise returns an intent for AuthenticatorActivity. getAuthToken tries the cached token
 * first, then the account's stored password used as a refresh token against
 * EnergyServerAuthenticator, and falls back to that same login intent. The web app key travels in
 * the options bundle under AuthenticatorActivity.WEB_APP, from EnergyAccountHelper to the server
 * client and the login screen.
 */
package com.bralarix.energyaccountmanager.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bralarix.energyaccountmanager.R;
import com.bralarix.energyaccountmanager.net.AuthenticationToken;

/**
 * This class is an implementation of AbstractAccountAuthenticator for
 * authenticating accounts in the com.bralarix.energyaccountmanager domain.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Token of full access kind
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "com.bralarix.energyaccountmanager.FullAccess";

    private final String TAG = getClass().getSimpleName();
    private Context context;
    /**
     * One server client per authenticator; its web app key is kept between calls, because a
     * non-null key passed to refreshToken replaces the stored one.
     */
    private EnergyServerAuthenticator energyServerAuthenticator;
    /**
     * Built in the constructor, so it posts to the looper of the thread that created the
     * authenticator; addAccount uses it to show its toast there instead of on the calling thread.
     */
    private Handler handler;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        energyServerAuthenticator = new EnergyServerAuthenticator();
        handler = new Handler();
    }

    /**
     * Only the literal types full and read get a label; any other string,
     * AUTHTOKEN_TYPE_FULL_ACCESS included, maps to null, and a null type makes the String switch
     * throw NullPointerException.
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Labels for the known token types, null for any other
        switch (authTokenType) {
            case "full":
                return "FULL ACCESS";
            case "read":
                return "READ ACCESS";
            default:
                return null;
        }
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(
            AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(
            AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    /**
     * Returns the login screen's launch intent under KEY_INTENT instead of a result;
     * AccountManager starts it when the caller gave an activity, and the response stored in the
     * intent lets the screen send the final bundle back.
     */
    @NonNull
    private Bundle getAuthenticatorActivityBundle(AccountAuthenticatorResponse response, String accountType, String authTokenType, boolean isAddingAccount, String webapp) {
        final Intent intent = AuthenticatorActivity.getLaunchIntent(context, accountType, authTokenType, response, isAddingAccount, webapp);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Enforces one account per type: when one already exists the result is an error bundle plus a
     * toast and no login screen opens; when none exists the login screen is requested with
     * isAddingAccount true.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) {
        Log.d(TAG, "Add account:" + accountType);
        Bundle bundle;
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(accountType);
        if (accounts.length > 0) {
            bundle = new Bundle();
            bundle.putInt(AccountManager.KEY_ERROR_CODE, 2);
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "ERROR");
            // A toast needs a thread with a looper, so it is posted through handler rather than
            // shown directly here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.one_account_restriction_message, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            bundle = getAuthenticatorActivityBundle(response, accountType, authTokenType, true, options.getString(AuthenticatorActivity.WEB_APP));
        }

        return bundle;
    }

    /**
     * Example: no cached token and a stored refresh token R; the server returns access A and
     * refresh R2, so the bundle carries A and R2 and R2 becomes the new password. If the refresh
     * throws, authToken stays empty and the login intent is returned instead.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options) {
        Log.d(TAG, "Get Authentication Token: " + account.toString());

        // The cache is read first; after EnergyAccountHelper.invalidateToken has cleared it,
        // peekAuthToken yields nothing and the refresh path runs.
        final AccountManager am = AccountManager.get(context);

        // Look for a cached auth token in the Account Manager.
        String authToken = am.peekAuthToken(account, authTokenType);

        Log.d(TAG, "AuthToken returned: " + (TextUtils.isEmpty(authToken) ? "none" : "present"));

        // Holds the rotated refresh token; stays empty unless a refresh succeeds.
        String newPassw = "";
        // Lets give another try to authenticate the user
        if (TextUtils.isEmpty(authToken)) {

            // The account's password slot is used as the refresh token: it is sent to refreshToken
            // and replaced below by the one the server returns.
            final String existingPassword = am.getPassword(account);
            if (existingPassword != null) {
                try {
                    Log.d(TAG, "Re-authenticating with the existing password");
                    // A null WEB_APP option leaves EnergyServerAuthenticator on the web app key it
                    // last stored.
                    AuthenticationToken at = energyServerAuthenticator.refreshToken(existingPassword, options.getString(AuthenticatorActivity.WEB_APP));
                    authToken = at.getAccessToken();
                    newPassw = at.getRefreshToken();
                    Log.d(TAG, "Token refreshed");
                }
                catch(Exception e) {
                    // Any failure, network error or non-2xx reply, leaves authToken empty, which
                    // sends the caller to the login screen below.
                    e.printStackTrace();
                }
            }
        }

        Bundle bundle;
        if (!TextUtils.isEmpty(authToken)) {
            bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            // KEY_PASSWORD carries the new refresh token, or an empty string when the token came
            // from the cache.
            bundle.putString(AccountManager.KEY_PASSWORD, newPassw);
            // A cached token leaves newPassw empty: the stored refresh token stays.
            if (!TextUtils.isEmpty(newPassw))
                am.setPassword(account, newPassw);
        } else {
            // No token could be obtained, so the login screen is requested, with isAddingAccount
            // passed as true here as well.
            bundle = getAuthenticatorActivityBundle(response, account.type, authTokenType, true, options.getString(AuthenticatorActivity.WEB_APP));
        }
        return bundle;
    }

    /**
     * Reports false for any feature list, so no account of this type matches a lookup that
     * requires features.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
