/*
 * Stand-in for the LINE SDK's LineLoginApi: LINE login through the plain sign-in stand-in screen
 * (standin.signin.SignInActivity). The account given there is the LINE profile (its id is the LINE
 * user id); the access token is a new random one. A cancel gives CANCEL.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

import org.json.JSONObject;

import java.util.UUID;

import standin.signin.SignInActivity;

public final class LineLoginApi {
    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return SignInActivity.intent(context, "LINE");
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        JSONObject account = SignInActivity.account(data);
        if (account == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, new LineApiError("The user cancelled the login."));
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS,
                new LineProfile(account.optString("sub"), account.optString("name")),
                new LineCredential(new LineAccessToken(UUID.randomUUID().toString())),
                null);
    }
}
