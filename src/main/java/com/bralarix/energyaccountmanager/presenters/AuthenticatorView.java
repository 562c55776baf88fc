/*
 * Passive view that AuthenticatorPresenter drives. Its getters supply the form input, account type
 * and auth token type read at each sign-in attempt, isAddingNewAccount chooses how finishLogin
 * stores the account, and getBaseContext gives the context for AccountManager. The remaining
 * methods toggle errors, focus, password visibility, progress and form views, or receive the final
 * result Intent.
 */
package com.bralarix.energyaccountmanager.presenters;

import android.content.Context;
import android.content.Intent;

public interface AuthenticatorView {

    String getEmailText();

    String getPasswordText();

    String getAuthTokenType();

    String getAccountType();

    void showInvalidMailError();

    void setInvalidPasswordError();

    void setPasswordHidden();

    void setPasswordVisible();

    void startRegisterWebView();

    void startResetPassWebView();

    void setEmptyEmailError();

    void setInvalidEmailError();

    void setFocusToEmailField();

    void setFocusToPasswordField();

    void showProgressViewWithAnimation();

    void hideLoginFormViewWithAnimation();

    void showLoginFormView();

    void hideLoginFormView();

    void hideProgressViewWithAnimation();

    void hideProgressView();

    void showLoginFormViewWithAnimation();

    void showProgressView();

    void showGenericLoginError();

    void showCredentialsLoginError();

    void resetErrors();

    boolean isAddingNewAccount();

    Context getBaseContext();

    void finishLogin(Intent data);
}
