/*
 * Signs in with a Google account and then with Firebase using that account's ID token. Init builds
 * a sign-in client that requests an ID token for the app's web client id, plus the email. SignIn
 * launches the Google chooser under RC_SIGN_IN, and the host must forward the result to
 * OnActivityResult. That method pulls the account out and passes it to firebaseAuthWithGoogle.
 * There the Firebase result is reported, preferring the profile from the Google provider entry,
 * which includes the photo.
 */
package org.obvoza.utils.login;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginUtilGoogle extends LoginUtilAbstract {
    private Activity _activity;
    private GoogleSignInClient _googleSignInClient;
    private FirebaseAuth _mAuth;
    private LoginUtilCallBack _loginUtilCallBack;

    /**
     * Must be the same code in SignIn and OnActivityResult, and it differs from LoginUtilLine's
     * 9101, so results from the two providers are not confused.
     */
    public static final int RC_SIGN_IN = 9001;

    @Override
    public boolean Init(Activity activity) {
        // Nothing is set on null, so SignIn and SignOut would find null fields afterwards.
        if(activity == null){
            return false;
        }

        _mAuth = FirebaseAuth.getInstance();

        _activity = activity;

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(_activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // The client keeps the options, so every sign-in intent it creates asks for the ID token
        // that firebaseAuthWithGoogle needs.
        _googleSignInClient = GoogleSignIn.getClient(activity, gso);
        return true;
    }

    @Override
    public boolean SignIn(LoginUtilCallBack loginUtilCallBack) {
        // Init must have succeeded first; otherwise the client and activity are null. The stored
        // callback replaces any earlier one.
        _loginUtilCallBack = loginUtilCallBack;
        Intent signInIntent = _googleSignInClient.getSignInIntent();
        _activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        return true;
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {

        // Only the ID token is used, and the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        _mAuth.signInWithCredential(credential)
                .addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = _mAuth.getCurrentUser();
                            // Scans the user's provider entries for the Google one. The first
                            // match reports that entry's name, email, phone and photo, then
                            // returns. If the stored callback is null, the loop continues and
                            // falls through to the generic branch.
                            if (user != null && user.getProviderData().size() > 0) {
                                for (int i = 0; i < user.getProviderData().size(); i++) {
                                    if (user.getProviderData().get(i).getProviderId().equals(GoogleAuthProvider.PROVIDER_ID)) {
                                        LoginUtilMode loginUserData = new LoginUtilMode(
                                                user.getUid(),
                                                user.getProviderData().get(i).getDisplayName(),
                                                user.getProviderData().get(i).getEmail(),
                                                user.getProviderData().get(i).getPhoneNumber(),
                                                user.getProviderData().get(i).getPhotoUrl().toString()
                                        );

                                        if (_loginUtilCallBack != null) {
                                            _loginUtilCallBack.onSuccess(loginUserData);
                                            return;
                                        }
                                    }
                                }

                                // Used when no entry has the Google provider id. These are the
                                // Firebase user's top-level fields and carry no photo, so
                                // getPhoto() will return "".
                                LoginUtilMode loginUserData = new LoginUtilMode(
                                        user.getUid(),
                                        user.getDisplayName(),
                                        user.getEmail(),
                                        user.getPhoneNumber()
                                );

                                if (_loginUtilCallBack != null) {
                                    _loginUtilCallBack.onSuccess(loginUserData);
                                }
                            } else {
                                // Reached when the task succeeded but there is no current user or
                                // it has no provider entries.
                                _loginUtilCallBack.onError("Login Fail.");
                            }
                        } else {
                            if(GlobalData.IS_DEBUG) {
                                Log.w(TAG, "signInWithCredential:failure", task.getException());
                            }
                            if(_loginUtilCallBack != null){
                                _loginUtilCallBack.onError(task.getException().getMessage());
                            }
                        }

                        // Runs on every path except the early return after a provider-entry
                        // success. In that case the callback stays stored until the next SignIn
                        // replaces it.
                        _loginUtilCallBack = null;
                    }
                });
    }

    @Override
    public boolean SignOut() {
        // Returns false if Init never succeeded.
        if(_mAuth == null || _googleSignInClient == null){
            return false;
        }

        _mAuth.signOut();
        // Signs out of both Firebase and the Google client, so no earlier account stays selected
        // in the client.
        _googleSignInClient.signOut();
        return true;
    }

    @Override
    public boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent()
        if (requestCode == RC_SIGN_IN) {
            // Every failure, including a dismissed chooser, surfaces as an ApiException from
            // getResult and goes to onError. This provider never calls onCancel.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed
                if(GlobalData.IS_DEBUG) {
                    Log.w(TAG, "Google sign in failed", e);
                }
                if(_loginUtilCallBack != null){
                    _loginUtilCallBack.onError(e.getMessage());
                }
                _loginUtilCallBack = null;
            }
        }

        // Returns true for any request code, including ones it ignored.
        return true;
    }

    /**
     * Tests whether the whole string is ASCII digits. Because the pattern uses "*", "" returns
     * true, "123" returns true, and "-1" or "12a" return false. A null argument throws from
     * matcher().
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");

        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }

        return true;
    }
}
