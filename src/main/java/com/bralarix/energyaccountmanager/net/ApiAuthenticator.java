/*
 * Retrofit declarations of three form-encoded POST calls to the OAuth2 server scripts. Each call
 * sends its arguments as form fields and the webapp value as a URL query parameter, and returns an
 * unexecuted Call whose response body is read as an AuthenticationToken.
 */
package com.bralarix.energyaccountmanager.net;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiAuthenticator {


    @FormUrlEncoded
    @POST("api/oauth2/token.php")
    Call<AuthenticationToken> userSignIn(
            @Field("grant_type") String grantType,
            @Field("client_id") String client_id,
            @Field("client_secret") String client_secret,
            @Field("username") String email,
            @Field("password") String pass,
            @Query("webapp") String webapp);

    /**
     * Posts to the same token script as userSignIn, but sends only a refresh token in place of the
     * client id, secret, user name and password.
     */
    @FormUrlEncoded
    @POST("api/oauth2/token.php")
    Call<AuthenticationToken> refreshToken(
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refresh_token,
            @Query("webapp") String webapp);


    @FormUrlEncoded
    @POST("api/oauth2/reset_pass.php")
    Call<AuthenticationToken> resetPassword(
            @Field("email") String email,
            @Query("webapp") String webapp);
}
