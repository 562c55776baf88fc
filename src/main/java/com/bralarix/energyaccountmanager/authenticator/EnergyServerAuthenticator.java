/*
 * Blocking Retrofit client for the accounts server: userSignIn trades username and password for an
 * AuthenticationToken with the password grant, and refreshToken trades a stored refresh token with
 * the refresh_token grant. Both run call.execute() on the calling thread, so they must stay off
 * the main thread. The web app key is a field: a non-null argument replaces it, and it then stays
 * for later calls, including ones passing null.
 */
package com.bralarix.energyaccountmanager.authenticator;

import android.util.Log;

import com.bralarix.energyaccountmanager.exceptions.InvalidCredentialsException;
import com.bralarix.energyaccountmanager.net.ApiAuthenticator;
import com.bralarix.energyaccountmanager.net.AuthenticationToken;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EnergyServerAuthenticator implements ServerAuthenticator {

    private final String AUTHENTICATOR_SERVER_URL = "https://accounts.example/";
    /**
     * Default web app key until a caller supplies one; once overwritten it is not restored.
     */
    private String webapp = "WEB_APP_ID_PLACEHOLDER";
    private ApiAuthenticator apiAuthenticator;

    public EnergyServerAuthenticator() {

        // REST adapter for the authentication server.
        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(AUTHENTICATOR_SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit builds the ApiAuthenticator implementation from its annotations, and Gson maps
        // the JSON reply onto AuthenticationToken.
        apiAuthenticator = adapter.create(ApiAuthenticator.class);
    }

    @Override
    public AuthenticationToken refreshToken(String refreshToken, String webapp) throws Exception {
        // change webapp if configured
        if (webapp != null) {
            this.webapp = webapp;
        }

        Log.d("webapp", this.webapp);
        Log.d("Login", "Trying to refresh the access token");

        Call<AuthenticationToken> call =
                apiAuthenticator.refreshToken("refresh_token", refreshToken, this.webapp);

        Response<AuthenticationToken> response = call.execute();

        // Any non-2xx reply throws a plain Exception whatever the code; AccountAuthenticator
        // catches it and falls back to the login screen.
        if(!response.isSuccessful()) {
            Log.d("Login", "Error obtaining token: " + response.message());
            throw new Exception();
        }

        Log.d("Login", "Token obtained");
        return response.body();
    }

    @Override
    public AuthenticationToken userSignIn(String username, String password, String authTokenType, String webapp) throws Exception {
        // change webapp if configured
        if (webapp != null) {
            this.webapp = webapp;
        }

        Log.d("webapp", this.webapp);
        Log.d("Login", "Trying to get a token for user: " + username);

        Call<AuthenticationToken> call =
                apiAuthenticator.userSignIn("password", "CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER", username, password, this.webapp);

        Response<AuthenticationToken> response = call.execute();

        if(response.isSuccessful()) {
            Log.d("Login", "Token obtained");
            return response.body();
        }
        else if(response.code() == 401) {
            Log.d("Login", "Error obtaining token: " + response.message());
            throw new InvalidCredentialsException();
        }
        else {
            Log.d("Login", "Error obtaining token: " + response.message());
            throw new Exception();
        }
    }
}
