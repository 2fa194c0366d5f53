/*
 * The app's push messaging service, started and bound by a_ViewManager; a token the device renews
 * replaces the one GlobalData holds.
 */
package org.obvoza.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obvoza.zen.data.GlobalData;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        GlobalData.TOKEN(token);
    }
}
