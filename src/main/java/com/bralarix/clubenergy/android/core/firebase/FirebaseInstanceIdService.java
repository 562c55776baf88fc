/*
 * Keeps the server's copy of this device's push token current. When Firebase reports a new
 * instance token, the service reads the session token from the private GLOBAL_PREFERENCES file.
 * Only if one exists does it post both tokens through NetworkService. When the post succeeds, the
 * push token is stored under FCM_TOKEN_PREFERENCE. Without a session token nothing is sent, and
 * this class does not retry the refresh later.
 */
package com.bralarix.clubenergy.android.core.firebase;

import android.content.SharedPreferences;
import android.util.Log;

import com.bralarix.clubenergy.android.core.net.NetworkService;
import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService {

    public static String GLOBAL_PREFERENCES     = "GLOBAL_PREFERENCES";
    public static String SESSION_TOKEN_PREFERENCE = "SESSION_TOKEN_PREFERENCE";
    public static String FCM_TOKEN_PREFERENCE   = "FCM_TOKEN_PREFERENCE";

    private NetworkService networkService = new NetworkService();
    /**
     * Assigned in onCreate, which the service lifecycle runs before onTokenRefresh can be called.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences(GLOBAL_PREFERENCES, MODE_PRIVATE);
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // Null means no session token has been stored, and then the server is not told about the
        // new token.
        String sessionToken = sharedPreferences.getString(SESSION_TOKEN_PREFERENCE, null);

        if (sessionToken != null) {
            networkService.postFCMToken(sessionToken, FirebaseInstanceId.getInstance().getToken(),
                    new NetworkService.OnCompleted() {
                        @Override
                        public void onCompleted() {
                            Log.i("FCMTOKEN", "FCM token saved");
                            // getToken() is read again here, so the stored value is whatever token
                            // is current when the reply arrives.
                            sharedPreferences
                                    .edit()
                                    .putString(FCM_TOKEN_PREFERENCE, FirebaseInstanceId.getInstance().getToken())
                                    .apply();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Only logged; the stored push token keeps its previous value.
                            Log.e("FCMTOKEN", "FCM token couldn't be set: " + throwable.getLocalizedMessage());
                        }
                    });
        }
    }
}
