/*
 * Stand-in for Firebase Authentication's FirebaseAuth: signs in with a provider's credential and
 * keeps
 * the signed-in user until signOut. No Firebase server is reached: the credential's token carries
 * the
 * account the person gave the provider's sign-in stand-in (standin.signin.SignInActivity), and the
 * user's uid is that provider account's id (its openid).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth _instance;
    private FirebaseUser _currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (_instance == null) {
            _instance = new FirebaseAuth();
        }
        return _instance;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            JSONObject account = new JSONObject(credential.token);
            String uid = account.getString("sub");
            if (uid.isEmpty()) {
                return Tasks.forException(new FirebaseException("The credential names no account."));
            }
            _currentUser = new FirebaseUser(credential.provider, uid, account.optString("name"), account.optString("email"));
            return Tasks.forResult(new AuthResult(_currentUser));
        } catch (JSONException | NullPointerException e) {
            return Tasks.forException(new FirebaseException("The credential is malformed."));
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return _currentUser;
    }

    public synchronized void signOut() {
        _currentUser = null;
    }
}
