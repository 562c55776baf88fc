/*
 * Stand-in for Firebase's FirebaseApp, which is not served here: only the member the app calls.
 * There is no Firebase project to set up, so initialization keeps nothing.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
