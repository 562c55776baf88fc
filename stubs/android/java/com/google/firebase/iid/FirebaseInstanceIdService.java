/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which the served Firebase packages lack: a
 * Service whose onTokenRefresh subclasses override. The caller that knows of a new token calls it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
