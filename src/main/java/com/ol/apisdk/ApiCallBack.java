/*
 * Callback receiving a parsed ApiModel result with the caller's key.
 */
package com.ol.apisdk;

public interface ApiCallBack {
    void result(ApiModel res, String key);
}
