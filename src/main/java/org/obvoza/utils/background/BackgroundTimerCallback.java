/*
 * Method that BackgroundTimerUtil runs on its timer thread whenever a monitor's interval has
 * passed.
 */
package org.obvoza.utils.background;

public interface BackgroundTimerCallback {
    void onCallback();
}
