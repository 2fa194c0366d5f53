/*
 * Stand-in for the LINE SDK's LineAccessToken.
 */
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String _tokenString;

    public LineAccessToken(String tokenString) {
        _tokenString = tokenString;
    }

    public String getTokenString() {
        return _tokenString;
    }
}
