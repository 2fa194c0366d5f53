/*
 * Stand-in for Google Sign-In's GoogleSignIn: the client that opens the sign-in screen (here the
 * plain stand-in screen, standin.signin.SignInActivity) and the account it returns. A cancelled
 * sign-in fails with ApiException status 12501 (sign-in cancelled), as Google's does.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import standin.signin.SignInActivity;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        JSONObject account = SignInActivity.account(data);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        }
        // The ID token carries the account, which the Firebase Auth stand-in reads.
        return Tasks.forResult(new GoogleSignInAccount(account.toString()));
    }
}
