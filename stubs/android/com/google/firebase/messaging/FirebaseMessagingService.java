/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, the base of the app's messaging
 * service (org.obvoza.utils.FCMService). Without a messaging server no message arrives; the
 * subclass overrides what it handles.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
