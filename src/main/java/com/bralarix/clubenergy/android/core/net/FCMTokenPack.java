/*
 * Gson-serializable pair holding a session token and a push token, written out under the field
 * names login_token and notification_token.
 */
package com.bralarix.clubenergy.android.core.net;

import com.google.gson.annotations.SerializedName;

public class FCMTokenPack {
    @SerializedName("login_token")
    public String login_token;

    @SerializedName("notification_token")
    public String notification_token;

    public FCMTokenPack(String login_token, String notification_token) {
        this.login_token = login_token;
        this.notification_token = notification_token;
    }
}
