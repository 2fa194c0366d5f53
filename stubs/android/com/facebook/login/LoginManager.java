/*
 * Stand-in for the Facebook SDK's LoginManager: Facebook login through the plain sign-in stand-in
 * screen (standin.signin.SignInActivity), whatever the login behaviour. The screen's result reaches
 * the registered callback through the app's CallbackManager.onActivityResult: an account gives
 * onSuccess with its access token, a cancel gives onCancel.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

import standin.signin.SignInActivity;

public class LoginManager {
    /** The request code the login screen is started with. */
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static LoginManager _instance;

    public static synchronized LoginManager getInstance() {
        if (_instance == null) {
            _instance = new LoginManager();
        }
        return _instance;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(SignInActivity.intent(activity, "Facebook"), LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            JSONObject account = SignInActivity.account(data);
            if (account == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(account.toString())));
            }
        });
    }

    /** The stand-in keeps no signed-in token, so there is nothing to forget. */
    public void logOut() {
    }
}
