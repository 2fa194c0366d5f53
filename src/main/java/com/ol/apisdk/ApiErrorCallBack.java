package com.ol.apisdk;

/**
 * Error callback given an error code, the query and the key.
 */
public interface ApiErrorCallBack {
    void result(String errorCode, String query, String key);
}
