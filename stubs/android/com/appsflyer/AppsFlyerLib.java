/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib: start and in-app events go to the log only;
 * nothing
 * is sent and no attribution comes back, so the conversion listener is never called.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib _instance;

    public static synchronized AppsFlyerLib getInstance() {
        if (_instance == null) {
            _instance = new AppsFlyerLib();
        }
        return _instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        Log.d(TAG, "init");
        return this;
    }

    public void start(Context context) {
        Log.d(TAG, "start");
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        logEvent(context, eventName, eventValues, null);
    }

    /** The log is where the stand-in records the event, so the listener hears success. */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        Log.d(TAG, "logEvent: " + eventName + " " + eventValues);
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
