/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message, its data and its
 * notification part.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> _data;
    private final Notification _notification;

    RemoteMessage(Map<String, String> data, Notification notification) {
        _data = data;
        _notification = notification;
    }

    public Map<String, String> getData() {
        return _data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return _notification;
    }

    public static class Notification {
        private final String _title;
        private final String _body;

        Notification(String title, String body) {
            _title = title;
            _body = body;
        }

        public String getTitle() {
            return _title;
        }

        public String getBody() {
            return _body;
        }
    }
}
