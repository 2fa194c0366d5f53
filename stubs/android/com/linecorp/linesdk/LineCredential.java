/*
 * Stand-in for the LINE SDK's LineCredential: the access token a LINE login gives.
 */
package com.linecorp.linesdk;

public class LineCredential {
    private final LineAccessToken _accessToken;

    public LineCredential(LineAccessToken accessToken) {
        _accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return _accessToken;
    }
}
