/*
 * Chooses a login provider by LoginType and forwards each call to it. Callers go through Init,
 * then SignIn, and pass activity results into OnActivityResult so the provider can finish its
 * sign-in.
 */
package org.obvoza.utils.login;

import android.app.Activity;
import android.content.Intent;

public class LoginUtils {
    public enum LoginType
    {
        google,
        fb,
        line
    }

    private LoginUtilAbstract _loginUtil;

    public LoginUtils(LoginType loginType) {
        // A null loginType throws on the switch. Every enum value has a case, so _loginUtil is
        // always set otherwise.
        switch (loginType){
            case google:
                _loginUtil = new LoginUtilGoogle();
                break;

            case fb:
                _loginUtil = new LoginUtilFB();
                break;

            case line:
                _loginUtil = new LoginUtilLine();
                break;
        }
    }

    /**
     * Must succeed before SignIn, because the providers store the activity here and use it when
     * starting login.
     */
    public boolean Init(Activity activity){
        return _loginUtil.Init(activity);
    }

    public boolean SignIn(LoginUtilCallBack loginUtilCallBack){
        return _loginUtil.SignIn(loginUtilCallBack);
    }

    public boolean SignOut(){
        return _loginUtil.SignOut();
    }

    /**
     * Call this from the host Activity's onActivityResult so the provider receives its login
     * result.
     */
    public boolean OnActivityResult(int requestCode, int resultCode, Intent data){
        return _loginUtil.OnActivityResult(requestCode, resultCode, data);
    }
}
