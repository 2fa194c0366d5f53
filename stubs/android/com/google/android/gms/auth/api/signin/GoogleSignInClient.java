/*
 * Stand-in for Google Sign-In's GoogleSignInClient: the sign-in screen's intent (the plain stand-in
 * screen) and sign-out, which has nothing to forget since the stand-in keeps no account.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.signin.SignInActivity;

public class GoogleSignInClient {
    private final Activity _activity;

    GoogleSignInClient(Activity activity) {
        _activity = activity;
    }

    public Intent getSignInIntent() {
        return SignInActivity.intent(_activity, "Google");
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
