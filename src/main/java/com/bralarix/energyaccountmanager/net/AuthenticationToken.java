package com.bralarix.energyaccountmanager.net;

import com.google.gson.annotations.SerializedName;

/**
 * The account server's OAuth 2.0 token answer, read by Gson.
 */
public class AuthenticationToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
