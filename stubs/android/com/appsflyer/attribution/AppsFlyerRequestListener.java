/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerRequestListener: whether an event was recorded.
 */
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
