/*
 * Stand-in for Android's account framework under Robolectric, whose AccountManager keeps accounts
 * and tokens but never calls the app's authenticator and lacks getAuthTokenByFeatures. Built on
 * Robolectric's ShadowAccountManager (robolectric.properties applies it), it does what the
 * framework does for the calls the app makes: a cached token is answered, else the authenticator
 * that the manifest registers for the account type is bound and asked; a token it answers is
 * cached, a login screen it answers is started from the caller's activity and its result answered.
 */
package com.bralarix.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@Implements(AccountManager.class)
public class AccountFrameworkShadow extends ShadowAccountManager {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return getAuthToken(account, authTokenType, options, new Session(activity, callback, handler));
    }

    /**
     * This shadow ignores notifyAuthFailure and only hands back the bundle holding the login
     * intent. Android, when it is true, also posts a notification for that intent.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        return getAuthToken(account, authTokenType, options, new Session(null, callback, handler));
    }

    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        try {
            return getAuthToken(account, authTokenType, null, notifyAuthFailure, null, null)
                    .getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            // Android throws these checked exceptions here; the superclass does not declare them.
            return AccountFrameworkShadow.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Exception> String rethrow(Exception e) throws T {
        throw (T) e;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Session session = new Session(activity, callback, handler);
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length > 0) {
            // This shadow takes the first account of the type and does not check features. Android
            // keeps only the accounts that have the features and, when several match and an
            // activity is given, lets the user choose one.
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, session);
        }
        try {
            authenticator(accountType).addAccount(session, accountType, authTokenType, features,
                    addAccountOptions == null ? new Bundle() : new Bundle(addAccountOptions));
        } catch (RemoteException e) {
            session.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.getMessage());
        }
        return session;
    }

    private Session getAuthToken(Account account, String authTokenType, Bundle options, Session session) {
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
            session.onResult(result);
            return session;
        }
        session.cacheAs = authTokenType;
        try {
            authenticator(account.type).getAuthToken(session, account, authTokenType,
                    options == null ? new Bundle() : new Bundle(options));
        } catch (RemoteException e) {
            session.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.getMessage());
        }
        return session;
    }

    /** Binds the service that the manifest registers as the authenticator of accountType. */
    private static IAccountAuthenticator authenticator(String accountType) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The framework binds on the app's main thread while the calling thread waits.
            FutureTask<IAccountAuthenticator> bind = new FutureTask<>(() -> authenticator(accountType));
            new Handler(Looper.getMainLooper()).post(bind);
            try {
                return bind.get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Application context = RuntimeEnvironment.getApplication();
        // The framework, which holds this permission, is the authenticator's caller.
        Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
        try {
            for (ResolveInfo info : packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
                XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(packageManager,
                        AccountManager.AUTHENTICATOR_META_DATA_NAME);
                while (xml != null && xml.next() != XmlPullParser.START_TAG) {
                }
                int typeId = xml == null ? 0 : xml.getAttributeResourceValue(ANDROID_NS, "accountType", 0);
                if (typeId != 0 && context.getString(typeId).equals(accountType)) {
                    Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                    return IAccountAuthenticator.Stub.asInterface(
                            Robolectric.buildService(service, intent).create().get().onBind(intent));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no authenticator for " + accountType);
    }

    /** One request: the response the authenticator answers through, and the caller's future. */
    private class Session extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private final CountDownLatch done = new CountDownLatch(1);
        private String cacheAs;
        private Bundle result;
        private Exception error;

        Session(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.activity = activity;
            this.callback = callback;
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        @Override
        public void onResult(Bundle bundle) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                activity.startActivity(intent);
            } else if (intent == null && bundle.getInt(AccountManager.KEY_ERROR_CODE) > 0) {
                onError(bundle.getInt(AccountManager.KEY_ERROR_CODE), bundle.getString(AccountManager.KEY_ERROR_MESSAGE));
            } else {
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (cacheAs != null && !TextUtils.isEmpty(token)) {
                    setAuthToken(new Account(bundle.getString(AccountManager.KEY_ACCOUNT_NAME),
                            bundle.getString(AccountManager.KEY_ACCOUNT_TYPE)), cacheAs, token);
                }
                finish(bundle, null);
            }
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            finish(null, code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
                    : code == AccountManager.ERROR_CODE_NETWORK_ERROR ? new IOException(message)
                    : new AuthenticatorException(message));
        }

        private synchronized void finish(Bundle result, Exception error) {
            if (isDone()) {
                return;
            }
            this.result = result;
            this.error = error;
            done.countDown();
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            finish(null, new OperationCanceledException());
            return true;
        }

        @Override
        public boolean isCancelled() {
            return error instanceof OperationCanceledException;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            return getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            if (!isDone() && Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("calling this from your main thread can lead to deadlock");
            }
            try {
                if (!done.await(timeout, unit)) {
                    throw new OperationCanceledException("timed out");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (error instanceof OperationCanceledException) {
                throw (OperationCanceledException) error;
            } else if (error instanceof IOException) {
                throw (IOException) error;
            } else if (error instanceof AuthenticatorException) {
                throw (AuthenticatorException) error;
            }
            return result;
        }
    }
}
