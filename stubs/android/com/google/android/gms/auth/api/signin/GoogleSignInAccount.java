/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account's ID token.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String _idToken;

    GoogleSignInAccount(String idToken) {
        _idToken = idToken;
    }

    public String getIdToken() {
        return _idToken;
    }
}
