/*
 * Stand-in for Firebase Authentication's AuthResult: what a sign-in gives, the signed-in user.
 */
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser _user;

    AuthResult(FirebaseUser user) {
        _user = user;
    }

    public FirebaseUser getUser() {
        return _user;
    }
}
