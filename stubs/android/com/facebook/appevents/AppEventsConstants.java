/*
 * Stand-in for the Facebook SDK's AppEventsConstants: the event names the app logs.
 */
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_ACTIVATED_APP = "fb_mobile_activate_app";
}
