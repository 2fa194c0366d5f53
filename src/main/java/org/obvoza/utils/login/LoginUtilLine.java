/*
 * Signs in through the LINE SDK's login screen, with no Firebase step. Init only stores the
 * activity. SignIn launches the login intent for the app's LINE channel id with the PROFILE scope
 * under RC_SIGN_IN. OnActivityResult reads the LINE result and maps its response code to
 * onSuccess, onCancel or onError, then clears the stored callback.
 */
package org.obvoza.utils.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;

import java.util.Arrays;

public class LoginUtilLine extends LoginUtilAbstract {
    /**
     * Must match between SignIn and OnActivityResult, and it differs from LoginUtilGoogle's 9001.
     */
    public static final int RC_SIGN_IN = 9101;
    private Activity _activity;
    private LoginUtilCallBack _loginUtilCallBack;

    @Override
    public boolean Init(Activity activity) {
        // A null activity leaves _activity unset, so SignIn cannot start.
        if(activity == null){
            return false;
        }

        _activity = activity;

        return true;
    }

    @Override
    public boolean SignIn(LoginUtilCallBack loginUtilCallBack) {
        // Replaces any callback from an earlier attempt.
        _loginUtilCallBack = loginUtilCallBack;
        Intent loginIntent = LineLoginApi.getLoginIntent(
                _activity,
                _activity.getString(R.string.line_channel_id),
                new LineAuthenticationParams.Builder()
                        .scopes(Arrays.asList(Scope.PROFILE))
                        .build());
        // The result comes back through the host's onActivityResult, which must forward it to
        // OnActivityResult.
        _activity.startActivityForResult(loginIntent, RC_SIGN_IN);
        return true;
    }

    @Override
    public boolean SignOut() {
        // Does nothing beyond returning true; this class keeps no session to end.
        return true;
    }

    @Override
    public boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // Only results with this provider's request code are handled; all others pass through
            // untouched.
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);

            switch (result.getResponseCode()) {
                case SUCCESS:
                    // Login successful
                    String accessToken = result.getLineCredential().getAccessToken().getTokenString();

                    // Only the PROFILE scope was requested, so email and phone are passed as "".
                    LoginUtilMode loginUserData = new LoginUtilMode(
                            result.getLineProfile().getUserId(),
                            result.getLineProfile().getDisplayName(),
                            "",
                            ""
                    );

                    if(_loginUtilCallBack != null){
                        _loginUtilCallBack.onSuccess(loginUserData);
                    }

                    break;

                // A user cancel is the only case that reaches onCancel.
                case CANCEL:
                    // Login canceled by user
                    if(GlobalData.IS_DEBUG) {
                        Log.e("ERROR", "LINE Login Canceled by user.");
                    }

                    if(_loginUtilCallBack != null){
                        _loginUtilCallBack.onCancel();
                    }

                    break;

                // Every other response code lands here and is reported as the text of the result's
                // error data.
                default:
                    // Login canceled due to other error
                    if(GlobalData.IS_DEBUG) {
                        Log.e("ERROR", "Login FAILED!");
                    }

                    if(GlobalData.IS_DEBUG) {
                        Log.e("ERROR", result.getErrorData().toString());
                    }

                    if(_loginUtilCallBack != null){
                        _loginUtilCallBack.onError(result.getErrorData().toString());
                    }

            }

            // Cleared after any result for this request code, so a stray later result finds no
            // callback.
            _loginUtilCallBack = null;
        }

        // Always returns true, whether or not the request code matched.
        return true;
    }
}
