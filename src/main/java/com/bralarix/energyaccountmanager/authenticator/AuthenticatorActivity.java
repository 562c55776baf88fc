/*
 * Login screen that AccountAuthenticator launches through KEY_INTENT. It acts as a passive view
 * for AuthenticatorPresenter: onCreate wires the keyboard action, the show-password checkbox and
 * three buttons to presenter calls, and the presenter drives the screen back through the
 * AuthenticatorView methods (form and progress visibility, field errors, toasts, web views).
 * Everything the screen needs arrives in the extras written by getLaunchIntent; the web app key is
 * handed to the presenter and to the register and reset-password web views. finishLogin ends the
 * flow by handing the result bundle to AccountManager.
 */
package com.bralarix.energyaccountmanager.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralarix.energyaccountmanager.R;
import com.bralarix.energyaccountmanager.presenters.AuthenticatorPresenter;
import com.bralarix.energyaccountmanager.presenters.AuthenticatorView;
import com.bralarix.energyaccountmanager.webview.WebViewActivity;

/**
 * AccountAuthenticatorActivity reads the KEY_ACCOUNT_AUTHENTICATOR_RESPONSE extra and, on finish,
 * answers it with the bundle given to setAccountAuthenticatorResult, or with a cancel error if
 * none was set.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements AuthenticatorView {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * The same key names this intent extra, the options entry filled by EnergyAccountHelper and
     * read by AccountAuthenticator, and the extra sent to the web views, so all of them must agree
     * on it.
     */
    public static final String WEB_APP = "WEB_APP";

    /**
     * These extras are written by getLaunchIntent; getAccountType and isAddingNewAccount read
     * theirs back from getIntent on every call.
     */
    private static final String ARG_ACCOUNT_TYPE = "com.bralarix.energyaccountmanager.ACCOUNT_TYPE";
    private static final String ARG_AUTH_TYPE = "com.bralarix.energyaccountmanager.AUTH_TYPE";
    private static final String ARG_IS_ADDING_NEW_ACCOUNT = "com.bralarix.energyaccountmanager.IS_ADDING_ACCOUNT";

    private AuthenticatorPresenter authenticatorPresenter;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    public View focusView = null;
    /**
     * Web app key from the launch intent; null when the caller put none, and passed on unchanged.
     */
    private String webapp;

    /**
     * Called by AccountAuthenticator from both addAccount and getAuthToken; the response extra is
     * what lets the base class answer AccountManager when this screen finishes.
     */
    public static Intent getLaunchIntent(Context context, String accountType, String authTokenType,AccountAuthenticatorResponse response, boolean isAddingNewAccount, String webapp) {
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(ARG_IS_ADDING_NEW_ACCOUNT, isAddingNewAccount);
        intent.putExtra(WEB_APP, webapp);
        return intent;
    }

    @Override
    public Context getBaseContext() {
        return super.getBaseContext();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authenticator);

        // Get webapp
        Intent i = getIntent();
        webapp = i.getStringExtra(WEB_APP);

        // Attach the presenter
        authenticatorPresenter = new AuthenticatorPresenter(this);
        // The presenter gets the web app key before the listeners below are attached, so any
        // sign-in they start already has it.
        authenticatorPresenter.setWebapp(webapp);

        // Set up the login form.
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        // The keyboard's Done action submits the form like the sign-in button; returning false for
        // other actions leaves them to default handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                if (id == EditorInfo.IME_ACTION_DONE) {
                    authenticatorPresenter.onSignInButtonPressed();
                    handled = true;
                }
                return handled;
            }
        });

        CheckBox cbShowPwd = findViewById(R.id.cbShowPwd);
        cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The presenter picks setPasswordVisible or setPasswordHidden; the selection is
                // set afterwards so it applies to the text as newly transformed.
                authenticatorPresenter.showPasswordCheckBoxPressed(isChecked);
                // set cursor at last character
                mPasswordView.setSelection(mPasswordView.getText().length());
            }
        });

        // All three buttons only forward the click to the presenter, which calls back into this
        // view.
        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authenticatorPresenter.onSignInButtonPressed();
            }
        });

        Button mEmailRegisterButton = findViewById(R.id.email_register_button);
        mEmailRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authenticatorPresenter.onRegisterButtonPressed();
            }
        });

        Button mEmailResetPassButton = findViewById(R.id.email_reset_pass_button);
        mEmailResetPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authenticatorPresenter.onResetPassButtonPressed();
            }
        });

        // The show and hide methods below dereference these two views, so they work only once
        // onCreate has reached this point.
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
    }

    @Override
    public String getAccountType() {
        // Null when the activity was started without the extras from getLaunchIntent.
        return getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
    }

    @Override
    public String getAuthTokenType() {
        // Returns the account-type resource string, the value EnergyAccountHelper also passes as
        // token type, rather than the ARG_AUTH_TYPE extra.
        return getResources().getString(R.string.energy_account_manager_account_type);
    }

    /**
     * Animated variants change alpha as well as visibility, over the platform short animation
     * time; the plain variants below change only visibility and leave alpha where the last
     * animation put it.
     */
    @Override
    public void showLoginFormViewWithAnimation() {
        // Animate when opening
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideLoginFormViewWithAnimation() {
        //Animate when closing
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mLoginFormView.setVisibility(View.GONE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showLoginFormView() {
        mLoginFormView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoginFormView() {
        mLoginFormView.setVisibility(View.GONE);
    }

    @Override
    public void showProgressViewWithAnimation() {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideProgressViewWithAnimation() {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mProgressView.setVisibility(View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showProgressView() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressView() {
        mProgressView.setVisibility(View.GONE);
    }

    /**
     * Raw field text, read fresh on each call and not trimmed.
     */
    @Override
    public String getEmailText() {
        return mEmailView.getText().toString();
    }

    @Override
    public String getPasswordText() {
        return mPasswordView.getText().toString();
    }

    /**
     * setError(null) clears both the message and the error icon on each field.
     */
    @Override
    public void resetErrors() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
    }

    @Override
    public void setEmptyEmailError() {
        mEmailView.setError(getString(R.string.error_field_required));
    }

    @Override
    public void setInvalidPasswordError() {
        mPasswordView.setError(getString(R.string.error_invalid_password));
    }

    @Override
    public void setInvalidEmailError() {
        mEmailView.setError(getString(R.string.error_invalid_email));
    }

    @Override
    public boolean isAddingNewAccount() {
        // A missing extra reads as false, so a screen started without getLaunchIntent reports that
        // it is not adding an account.
        return getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false);
    }

    @Override
    public void setPasswordVisible() {
        mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    @Override
    public void setPasswordHidden() {
        mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void showInvalidMailError() {
    }

    @Override
    public void showCredentialsLoginError() {
        // The toast uses the base context through the override above, which returns the superclass
        // value unchanged.
        Toast.makeText(getBaseContext(), getString(R.string.energy_account_manager_invalid_credentials_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showGenericLoginError() {
        Toast.makeText(getBaseContext(), getString(R.string.energy_account_manager_error_during_login_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startResetPassWebView() {
        // The reset page gets the web app key and an explicit mode extra; the register intent
        // below gets only the web app key on top of what its factory sets.
        final Intent resetPassIntent = WebViewActivity.getIntentForInsuranceResetPass(this);
        // send webapp as extra to the new activity
        resetPassIntent.putExtra(WEB_APP, webapp);
        resetPassIntent.putExtra(WebViewActivity.MODE_EXTRA, WebViewActivity.INTENT_FOR_RESET_PASS);
        startActivity(resetPassIntent);
    }

    @Override
    public void startRegisterWebView() {
        final Intent intent = WebViewActivity.getIntentForInsuranceRegister(this);
        // send webapp as extra to the new activity
        intent.putExtra(WEB_APP, webapp);
        startActivity(intent);
    }

    @Override
    public void setFocusToPasswordField() {
        mPasswordView.requestFocus();
    }

    @Override
    public void setFocusToEmailField() {
        mEmailView.requestFocus();
    }

    @Override
    public void finishLogin(Intent intent) {
        // The extras become the authenticator result that the base class sends through the
        // response in finish(), so they must be set first; EnergyAccountHelper's callback reads
        // KEY_AUTHTOKEN and KEY_ACCOUNT_NAME from them, and the intent is also the activity
        // result.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }
}
