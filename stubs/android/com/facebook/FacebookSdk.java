/*
 * Stand-in for the Facebook SDK's FacebookSdk: the application context it was started with. On a
 * phone the SDK starts itself with the application before any activity runs; before sdkInitialize
 * the stand-in takes the running application for that.
 */
package com.facebook;

import android.content.Context;

import standin.AppContext;

public final class FacebookSdk {
    private static Context _applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        _applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        if (_applicationContext == null) {
            _applicationContext = AppContext.get();
        }
        return _applicationContext;
    }
}
