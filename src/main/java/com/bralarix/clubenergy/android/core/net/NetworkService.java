/*
 * Wraps the Retrofit client that sends push tokens to the server. The constructor builds a lenient
 * Gson converter and creates the IApi proxy once. postFCMToken queues the call asynchronously and
 * reports the outcome through OnCompleted. When a listener is given, exactly one of its two
 * methods is called per request.
 */
package com.bralarix.clubenergy.android.core.net;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkService {

    /**
     * onCompleted runs on a 2xx reply; onError runs on any other status, or when no usable
     * response arrives.
     */
    public interface OnCompleted {
        void onCompleted();
        void onError(Throwable throwable);
    }

    private Retrofit retrofit;
    private IApi apiService;

    public NetworkService() {

        // Lenient parsing lets a reply that is not strict JSON still convert to the String result.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(IApi.baseUrl)
                .build();

        apiService = retrofit.create(IApi.class);
    }

    /**
     * The listener may be null, in which case the outcome is discarded.
     */
    public void postFCMToken(String sessionToken, String FCMToken, @Nullable final OnCompleted listener) {

        Call<String> call = apiService.postFCMToken(sessionToken, FCMToken);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (listener != null) {
                    // An error status is a refusal, not a saved token.
                    if (response.isSuccessful())
                        listener.onCompleted();
                    else
                        listener.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                if (listener != null) {
                    // Reached on network or conversion failures, when there is no HTTP status to
                    // check.
                    listener.onError(throwable);
                }
            }
        });
    }
}
