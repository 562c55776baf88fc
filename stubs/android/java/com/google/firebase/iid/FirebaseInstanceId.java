/*
 * Stand-in for Firebase's FirebaseInstanceId, which is not served here. The instance token is
 * made once for the running app and stays the same until a test sets another; as with Firebase
 * before its token is made, a test may set it to null.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
