/*
 * Signs in with Facebook and then exchanges the Facebook access token for a Firebase sign-in. Init
 * must run first: it stores the activity, creates the callback manager, fetches FirebaseAuth,
 * initializes the Facebook SDK and forces web-only login. SignIn starts the Facebook login and
 * registers a callback on the shared manager. The host activity must pass its activity results to
 * OnActivityResult so the manager can deliver the LoginResult. On success the token goes to
 * handleFacebookAccessToken, which completes the Firebase sign-in and reports a LoginUtilMode
 * built from the Firebase user.
 */
package org.obvoza.utils.login;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.obvoza.zen.data.GlobalData;

import java.util.Arrays;

public class LoginUtilFB extends LoginUtilAbstract {

    /**
     * Shared across calls: set by Init and SignIn, and read later by the asynchronous callbacks.
     */
    private Activity _activity;
    private LoginUtilCallBack _loginUtilCallBack;
    private CallbackManager _callbackManager;
    private FirebaseAuth _mAuth;

    @Override
    public boolean Init(Activity activity) {
        // On a null activity no field is set, so the manager, FirebaseAuth and activity stay null
        // for later calls.
        if(activity == null) {
            return false;
        }

        _activity = activity;

        _callbackManager = CallbackManager.Factory.create();

        _mAuth = FirebaseAuth.getInstance();

        // The SDK is initialized before app events are activated, since the logger depends on it.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        AppEventsLogger.activateApp(activity.getApplication());
        // WEB_ONLY makes the login run in a web dialog rather than handing off to the Facebook
        // app.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);

        return true;
    }

    @Override
    public boolean SignIn(LoginUtilCallBack loginUtilCallBack) {
        // Replaces any callback stored by an earlier attempt.
        _loginUtilCallBack = loginUtilCallBack;

        // The login is launched before the callback is registered. The result only arrives later
        // through OnActivityResult and the callback manager.
        LoginManager.getInstance().logInWithReadPermissions(_activity, Arrays.asList("email", "public_profile"));
        LoginManager.getInstance().registerCallback(_callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The stored callback is not cleared here, because the Firebase step still
                        // needs it to report the outcome.
                        handleFacebookAccessToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        if(_loginUtilCallBack != null){
                            _loginUtilCallBack.onCancel();
                        }
                        // Cleared so that a later event from this attempt cannot report again.
                        _loginUtilCallBack = null;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "onError : "+exception.getMessage());
                        if(_loginUtilCallBack != null){
                            _loginUtilCallBack.onError(exception.getMessage());
                        }
                        _loginUtilCallBack = null;
                    }
                });

        return true;
    }

    /**
     * Converts the Facebook token into a Firebase credential and signs in with it. Completion runs
     * on a listener scoped to the stored activity.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        if(GlobalData.IS_DEBUG) {
            Log.d(TAG, "handleFacebookAccessToken:" + token);
        }

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        _mAuth.signInWithCredential(credential)
                .addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            if(GlobalData.IS_DEBUG) {
                                Log.d(TAG, "signInWithCredential:success");
                            }
                            // The user is read from FirebaseAuth only after the task succeeded, so
                            // it reflects this sign-in.
                            FirebaseUser user = _mAuth.getCurrentUser();

                            // Name, email and phone come from the Firebase profile and may be
                            // null. LoginUtilMode turns a null email or phone into "" in its
                            // getters.
                            LoginUtilMode loginUserData = new LoginUtilMode(
                                    user.getUid(),
                                    user.getDisplayName(),
                                    user.getEmail(),
                                    user.getPhoneNumber()
                            );

                            if(_loginUtilCallBack != null){
                                _loginUtilCallBack.onSuccess(loginUserData);
                            }

                        } else {
                            if(GlobalData.IS_DEBUG) {
                                Log.w(TAG, "signInWithCredential:failure", task.getException());
                            }
                            if(_loginUtilCallBack != null){
                                // The message comes from the task's exception. The callback stays
                                // stored after either outcome of this step.
                                _loginUtilCallBack.onError(task.getException().getMessage());
                            }
                        }
                    }
                });
    }

    @Override
    public boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded regardless of requestCode, and the callback manager picks out
        // the ones for Facebook login. Before Init the manager is null and nothing happens.
        if(_callbackManager != null) {
            _callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        return true;
    }

    @Override
    public boolean SignOut() {
        // Signs out of both Facebook and Firebase. FirebaseAuth.getInstance() is used directly, so
        // this works even if Init never ran.
        LoginManager.getInstance().logOut();
        FirebaseAuth.getInstance().signOut();
        return true;
    }
}
