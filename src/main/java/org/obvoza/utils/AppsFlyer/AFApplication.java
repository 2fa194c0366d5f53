/*
 * Application subclass that starts the AppsFlyer SDK in onCreate and registers a conversion
 * listener; its four callbacks only write what they receive to the debug log under one tag and
 * keep nothing.
 */
package org.obvoza.utils.AppsFlyer;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.obvoza.zen.R;

import java.util.Map;

/**
 * AppsFlyer Application
 */
public class AFApplication extends Application {
    private final String TAG = "AppsFlyer";

    @Override
    public void onCreate() {
        super.onCreate();

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Conversion values are typed Object, so each is logged through string
                // concatenation; nothing is stored or passed on.
                for (String attrName : conversionData.keySet())
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet())
                    Log.d(TAG, "attribute: " + attrName + " = " + attributionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // The dev key comes from string resources, and the listener has to be built before this
        // call because init takes it as an argument.
        AppsFlyerLib.getInstance().init(getString(R.string.af_dev_key), conversionListener, this);
    }
}
