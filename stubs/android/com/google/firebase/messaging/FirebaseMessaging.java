/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: this device's push token and the topic
 * subscription. No messaging server is reached. The token comes from the device: made once per
 * install (a random id kept in the app's preferences) and handed out from then on.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

import standin.AppContext;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging _instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (_instance == null) {
            _instance = new FirebaseMessaging();
        }
        return _instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.d(TAG, "subscribeToTopic: " + topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<String> getToken() {
        Context context = AppContext.get();
        if (context == null) {
            return Tasks.forException(new IOException("No application to keep the token in."));
        }
        SharedPreferences preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
