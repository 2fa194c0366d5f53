/*
 * Stand-in for the Facebook SDK's AccessToken. The stand-in's token carries the account given in
 * the
 * sign-in stand-in screen, which the Firebase Auth stand-in reads.
 */
package com.facebook;

public class AccessToken {
    private final String _token;

    public AccessToken(String token) {
        _token = token;
    }

    public String getToken() {
        return _token;
    }
}
