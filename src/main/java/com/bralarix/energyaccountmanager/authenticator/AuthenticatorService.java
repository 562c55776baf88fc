/*
 * Bound service through which AccountManager reaches AccountAuthenticator: onBind builds one with
 * this service as context and returns its binder.
 */
package com.bralarix.energyaccountmanager.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class AuthenticatorService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
