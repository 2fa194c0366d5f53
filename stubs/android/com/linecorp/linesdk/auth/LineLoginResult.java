/*
 * Stand-in for the LINE SDK's LineLoginResult: how a LINE login ended, with the profile and
 * credential of a success or the error data otherwise.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode _responseCode;
    private final LineProfile _lineProfile;
    private final LineCredential _lineCredential;
    private final LineApiError _errorData;

    LineLoginResult(LineApiResponseCode responseCode, LineProfile lineProfile, LineCredential lineCredential, LineApiError errorData) {
        _responseCode = responseCode;
        _lineProfile = lineProfile;
        _lineCredential = lineCredential;
        _errorData = errorData;
    }

    public LineApiResponseCode getResponseCode() {
        return _responseCode;
    }

    public LineProfile getLineProfile() {
        return _lineProfile;
    }

    public LineCredential getLineCredential() {
        return _lineCredential;
    }

    public LineApiError getErrorData() {
        return _errorData;
    }
}
