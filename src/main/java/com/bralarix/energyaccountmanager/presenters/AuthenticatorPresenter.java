/*
 * Drives the sign-in screen: it checks the email and password the view supplies, runs the server
 * sign-in on an AsyncTask, and stores the result in the device AccountManager.
 * onSignInButtonPressed validates the input and starts a UserLoginTask. That task's doInBackground
 * packs either the tokens or an error code into an Intent, and its onPostExecute either shows the
 * error or hands the Intent to finishLogin, which writes the account and then returns the Intent
 * to the view. mAuthTask is the shared state that blocks a second login while one runs, and the
 * webapp value is read when a login starts, so setWebapp has to come before that.
 */
package com.bralarix.energyaccountmanager.presenters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bralarix.energyaccountmanager.authenticator.EnergyServerAuthenticator;
import com.bralarix.energyaccountmanager.exceptions.InvalidCredentialsException;
import com.bralarix.energyaccountmanager.net.AuthenticationToken;

public class AuthenticatorPresenter {

    // Key statuses
    public static final String KEY_ERROR_MESSAGE = "ERR_MSG";
    /**
     * KEY_ERROR_MESSAGE value for a rejected login; onPostExecute maps it to
     * showCredentialsLoginError.
     */
    public static final String CREDENTIALS_ERROR = "CREDENTIALS_ERROR";
    /**
     * KEY_ERROR_MESSAGE value for any other sign-in failure, shown with showGenericLoginError.
     */
    public static final String GENERAL_ERROR = "GENERAL_ERROR";
    private static final String ARG_ACCOUNT_NAME = "com.bralarix.energyaccountmanager.ACCOUNT_NAME";
    /**
     * Intent extra key that carries the auth token type from the login task to finishLogin.
     */
    private static final String ARG_AUTH_TYPE = "com.bralarix.energyaccountmanager.AUTH_TYPE";
    private final AuthenticatorView authenticatorView;
    private AccountManager accountManager;
    private EnergyServerAuthenticator energyServerAuthenticator;
    private String webapp;
    /**
     * Running login task, null while no login is in progress
     */
    private UserLoginTask mAuthTask = null;

    /**
     * Creates its own EnergyServerAuthenticator and gets the AccountManager from the view's base
     * context, so the view must already have a context when the presenter is built.
     */
    public AuthenticatorPresenter(AuthenticatorView authenticatorInterface) {
        this.authenticatorView = authenticatorInterface;
        energyServerAuthenticator = new EnergyServerAuthenticator();
        accountManager = AccountManager.get(authenticatorInterface.getBaseContext());
    }

    /**
     * KEY_PASSWORD holds the refresh token, so the refresh token becomes the account's stored
     * password. A new account is added and also gets the access token cached under the auth token
     * type, while an existing account only has its password updated. The view's finishLogin runs
     * last, after the account has been written.
     */
    private void finishLogin(Intent intent) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String refreshToken = intent.getStringExtra(AccountManager.KEY_PASSWORD);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        Account account = new Account(accountName, accountType);

        if (authenticatorView.isAddingNewAccount()) {
            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            String authtokenType = intent.getStringExtra(ARG_AUTH_TYPE);
            // Creating the account on the device and setting the auth token we got
            accountManager.addAccountExplicitly(account, refreshToken, null);
            accountManager.setPassword(account, refreshToken);
            accountManager.setAuthToken(account, authtokenType, authtoken);
        } else {
            accountManager.setPassword(account, refreshToken);
        }

        authenticatorView.finishLogin(intent);
    }

    /**
     * Only checks for an "@": "a@" passes and "user.example" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Needs four or more characters: "abcd" passes, "abc" fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 4;
    }

    public void onRegisterButtonPressed() {
        authenticatorView.startRegisterWebView();
    }

    public void onResetPassButtonPressed() {
        authenticatorView.startResetPassWebView();
    }

    /**
     * Returns at once while a task is running, so repeated presses never start a second request.
     */
    public void onSignInButtonPressed() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        authenticatorView.resetErrors();

        // Store values at the time of the login attempt.
        String email = authenticatorView.getEmailText();
        String password = authenticatorView.getPasswordText();
        String accountType = authenticatorView.getAccountType();
        String authTokenType = authenticatorView.getAuthTokenType();
        Log.d("LOGIN", "authTokenType: " + authTokenType);

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            authenticatorView.setInvalidPasswordError();
            authenticatorView.setFocusToPasswordField();
        } else if (TextUtils.isEmpty(email)) {
            // Check for a valid email address.
            authenticatorView.setEmptyEmailError();
            authenticatorView.setFocusToEmailField();
        } else if (!isEmailValid(email)) {
            authenticatorView.setInvalidEmailError();
            authenticatorView.setFocusToEmailField();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // The task keeps copies of the current input and webapp. mAuthTask stays set until
            // onPostExecute or onCancelled clears it.
            mAuthTask = new UserLoginTask(email, password, authTokenType, accountType, webapp);
            mAuthTask.execute((Void) null);
        }
    }

    public void setWebapp(String webapp) {
        this.webapp = webapp;
    }

    public void showPasswordCheckBoxPressed(boolean isChecked) {
        if (!isChecked) {//checkbox false because text is hidden
            authenticatorView.setPasswordHidden();

        } else { //checkbox true because text is shown
            authenticatorView.setPasswordVisible();
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // From Honeycomb MR2 on, use the animated variants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (show) {
                authenticatorView.showProgressViewWithAnimation();
                authenticatorView.hideLoginFormViewWithAnimation();

            } else {
                authenticatorView.hideProgressViewWithAnimation();
                authenticatorView.showLoginFormViewWithAnimation();
            }
        } else {
            // Otherwise simply show and hide the relevant UI components.
            if (show) {
                authenticatorView.showProgressView();
                authenticatorView.hideLoginFormView();
            } else {
                authenticatorView.hideProgressView();
                authenticatorView.showLoginFormView();
            }
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Intent> {

        private final String mEmail;
        private final String mPassword;
        private final String authTokenType;
        private final String accountType;
        private String webapp;

        UserLoginTask(String email, String password, String authTokenType, String accountType, String webapp) {
            mEmail = email;
            mPassword = password;
            this.authTokenType = authTokenType;
            this.accountType = accountType;
            this.webapp = webapp;
        }

        /**
         * Runs off the main thread. On success the Intent carries the account name (the email),
         * account type, auth token type, access token and, under KEY_PASSWORD, the refresh token.
         * On failure it carries only KEY_ERROR_MESSAGE, which is how onPostExecute tells the two
         * cases apart.
         */
        @Override
        protected Intent doInBackground(Void... params) {

            Bundle data = new Bundle();
            try {
                AuthenticationToken authenticationToken = energyServerAuthenticator.userSignIn(mEmail, mPassword, authTokenType, webapp);
                Log.d("LOGIN", "Sign in succeeded");
                data.putString(AccountManager.KEY_ACCOUNT_NAME, mEmail);
                data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                data.putString(ARG_AUTH_TYPE, authTokenType);
                data.putString(AccountManager.KEY_AUTHTOKEN, authenticationToken.getAccessToken());
                data.putString(AccountManager.KEY_PASSWORD, authenticationToken.getRefreshToken());

            } catch (InvalidCredentialsException e) {
                // This handler must come before the Exception one, which would otherwise also
                // catch the credentials case and leave this handler unreachable.
                data.putString(KEY_ERROR_MESSAGE, CREDENTIALS_ERROR);
            } catch (Exception e) {
                e.printStackTrace();
                data.putString(KEY_ERROR_MESSAGE, GENERAL_ERROR);
            }

            final Intent res = new Intent();
            res.putExtras(data);
            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent) {
            // Runs on the main thread. Clearing mAuthTask first lets the user sign in again
            // whatever the outcome.
            mAuthTask = null;
            showProgress(false);

            if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
                if (intent.getStringExtra(KEY_ERROR_MESSAGE).equals(CREDENTIALS_ERROR)) {
                    authenticatorView.showCredentialsLoginError();

                } else {
                    authenticatorView.showGenericLoginError();
                }

            } else {
                finishLogin(intent);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the guard and the progress UI are reset
            // here as well.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
