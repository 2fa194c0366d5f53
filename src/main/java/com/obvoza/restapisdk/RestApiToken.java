/*
 * Stores a server address, a retry counter and a log flag given at construction; Send takes JSON,
 * a query and a RestApiCallBack and, as written, returns without doing any work.
 */
package com.obvoza.restapisdk;

import org.json.JSONObject;

public class RestApiToken {
    protected final int _RETRY_MAX = 3;
    private String _serverip;
    private int _retryNum;
    private final int _TIME_OUT_SECONDS = 10;
    private boolean _isShowLog;
    private final String _TAG = "RestApiToken";

    public RestApiToken(String serverIp, boolean isShowLog)
    {
        _serverip = serverIp;
        _retryNum = 0;
        _isShowLog = isShowLog;
    }

    public void Send (final JSONObject json,final String query, final RestApiCallBack mRestApiCallBack) {
    }
}
