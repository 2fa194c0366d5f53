/*
 * Stand-in for the Facebook SDK's LoginResult: a finished login's access token.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken _accessToken;

    LoginResult(AccessToken accessToken) {
        _accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return _accessToken;
    }
}
