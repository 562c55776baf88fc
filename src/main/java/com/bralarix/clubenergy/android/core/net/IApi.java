/*
 * Retrofit description of one server call: a form-encoded POST that sends the session and push
 * tokens and returns the reply body as a String.
 */
package com.bralarix.clubenergy.android.core.net;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IApi {

    String baseUrl = "https://www.vendor.example/api/";

    @POST(baseUrl + "notifications/insert.php")
    @FormUrlEncoded
    Call<String> postFCMToken(@Field("login_token") String sessionToken,
                              @Field("notification_token") String FCMToken);

}
