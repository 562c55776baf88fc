package com.bralarix.energyaccountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.bralarix.energyaccountmanager.authenticator.AuthenticatorActivity;
import com.bralarix.energyaccountmanager.listeners.OnLoginListener;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Wraps AccountManager for one account type read from resources. Call attach before anything else:
 * accountManager, activity and accountType are set only there and cleared again by unattach.
 */
public class EnergyAccountHelper {

    private AccountManager accountManager;
    private Activity activity;
    private String authToken;
    private String accountType;
    private String appKey;

    public EnergyAccountHelper(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Checks if an EMA account exist
     * @return true if the account exist, False otherwise
     */
    public boolean accountExist() {
        boolean accountExist = false;
        // Before attach or after unattach there is no manager, so this reports false instead of
        // throwing.
        if (accountManager != null) {
            accountExist = accountManager.getAccountsByType(accountType).length > 0;
        }
        return accountExist;
    }

    /**
     * Attach the helper to an activity
     * @param activity The activity for wich the helper should work
     */
    public void attach(Activity activity) {
        this.activity = activity;
        this.accountManager = AccountManager.get(this.activity);
        this.accountType = this.activity.getResources().getString(R.string.energy_account_manager_account_type);
    }

    /**
     * Helper method to check a response from a web server for auth token errors
     * @param response The server response
     * @param callDoLogin Indicates if the helper should demand for authorization if needed
     *                    (the UI will be showed if the user has not yet supplied a valid refresh token on the device)
     * @return True if the token was refreshed, false otherwise
     */
    public boolean checkResponseAuthState(Response response, boolean callDoLogin) {
        boolean tokenRefreshed = false;
        // Only a 401 is examined. Any other code returns false without touching the body.
        if (response.code() == 401) {
            try {
                // string() consumes the OkHttp body, so the caller cannot read it again after a
                // 401.
                JSONObject responseBody = new JSONObject(response.body().string());
                if (responseBody.getString("error").equals("expired_token") || responseBody.getString("error").equals("invalid_token")) {
                    // Refresh token
                    Account account = accountManager.getAccountsByType(accountType)[0];
                    // Invalidate first so the AccountManager does not hand back the same cached,
                    // rejected token.
                    invalidateToken();
                    // Blocks until the authenticator answers, so this must not run on the main
                    // thread. callDoLogin is passed as notifyAuthFailure.
                    authToken = accountManager.blockingGetAuthToken(account, accountType, callDoLogin);
                    // No token comes back when the user has to sign in again.
                    tokenRefreshed = authToken != null;
                }
            } catch (Exception ex) {
                // Any failure lands here and yields false. This includes a body that is not JSON,
                // a missing "error" key, or no account of this type (index 0 of an empty array).
                ex.printStackTrace();
            }
        }
        return tokenRefreshed;
    }

    /**
     * Account manager dialog to select an Energy Account
     * @return an intent that leads to a user interface asking the user to select from a list of accounts and confirm his credentials if needed
     */
    public Intent chooseAccount() {
        Intent intent;
        // From API 23 the overload without alwaysPromptForAccount is used. Older versions take the
        // eight-argument form, where false lets the chooser be skipped when only one account
        // matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{activity.getResources().getString(R.string.energy_account_manager_account_type)},
                    null, null, null,
                    null);
        } else {
            intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{activity.getResources().getString(R.string.energy_account_manager_account_type)},
                    false, null, null,
                    null, null);
        }
        return intent;
    }

    /**
     * Gets token for the logged user, this method must be call after onFinished method called in listener class
     * @return auth token
     */
    public String getAuthToken() {
        // Null until a login callback has stored a token or checkResponseAuthState has refreshed
        // one.
        return authToken;
    }

    /**
     * Invalidate current EnergySystem account token
     */
    public void invalidateToken() {
        // Needs attach. The stored token may still be null if no login has finished.
        accountManager.invalidateAuthToken(accountType, getAuthToken());
    }

    /**
     * Login an BralaRix user selected by the manager
     * @param listener
     */
    public void login(final OnLoginListener listener) {
        // Pass WEB_APP data to server
        Bundle data = new Bundle();
        data.putString(AuthenticatorActivity.WEB_APP, appKey);

        // The same bundle goes in as both add-account and get-token options, so WEB_APP reaches
        // addAccount and getAuthToken alike. With a null handler the callback runs on the main
        // thread.
        accountManager.getAuthTokenByFeatures(
                accountType,
                activity.getResources().getString(R.string.energy_account_manager_account_type),
                null,
                activity,
                data,
                data,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                        try {
                            // 1) Retrieve the result of the operation from the AccountManagerFuture.
                            Bundle bundle = accountManagerFuture.getResult();
                            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                            String username = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                            // Stored before notifying, so getAuthToken() already returns it inside
                            // onFinished.
                            authToken = token;
                            // 2) Notify the listener with the account name and auth token.
                            listener.onFinished(username, token);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Every failure, including the user cancelling the UI, is reported as
                            // onCancel.
                            listener.onCancel();
                        }
                    }
                }, null
        );
    }

    /**
     * Login an BralaRix user specified by accountName
     * @param accountname the name of the account
     * @param listener
     */
    public void login(String accountname, final OnLoginListener listener) {
        // Built from the name alone; nothing checks that such an account exists on the device.
        Account account = new Account(accountname, accountType);
        // Pass WEB_APP data to server
        Bundle data = new Bundle();
        data.putString(AuthenticatorActivity.WEB_APP, appKey);

        // With the activity given, a result that needs user input starts the login screen, and its
        // result is what reaches onFinished.
        accountManager.getAuthToken(
                account,
                accountType,
                data,
                activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                        try {
                            // 1) Retrieve the result of the operation from the AccountManagerFuture.
                            Bundle bundle = accountManagerFuture.getResult();
                            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                            String username = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                            authToken = token;
                            // 2) Notify the listener with the account name and auth token.
                            listener.onFinished(username, token);


                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onCancel();
                        }
                    }
                },
                null
        );
    }

    /**
     * Unattach the helper from an activity
     */
    public void unattach() {
        // After this, accountExist returns false and the other methods need attach again.
        activity = null;
        accountManager = null;
        accountType = null;
    }
}
