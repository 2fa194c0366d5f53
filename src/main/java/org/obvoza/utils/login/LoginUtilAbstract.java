/*
 * Base login provider: every method does nothing and returns true. Subclasses override only what
 * they need, and LoginUtils drives any of them through this type.
 */
package org.obvoza.utils.login;

import android.app.Activity;
import android.content.Intent;

public class LoginUtilAbstract {
    public boolean Init(Activity activity){
        return true;
    }

    public boolean SignIn(LoginUtilCallBack loginUtilCallBack){
        return true;
    }

    public boolean SignOut(){
        return true;
    }

    public boolean OnActivityResult(int requestCode, int resultCode, Intent data){
        return true;
    }
}
