/*
 * Contract for the server calls behind the authenticator: sign in with credentials or trade a
 * refresh token, each returning an AuthenticationToken or throwing on failure.
 */
package com.bralarix.energyaccountmanager.authenticator;

import com.bralarix.energyaccountmanager.net.AuthenticationToken;

public interface ServerAuthenticator {

    public AuthenticationToken refreshToken(String refreshToken, String webapp)
            throws Exception;

    public AuthenticationToken userSignIn(String username,
                                  String password,
                                  String authTokenType,
                                  String webapp)
            throws Exception;
}
