/*
 * Popup of the sign-in screen that lists the country prefixes (x_login_popup: a close button
 * and a list). The caller looks up its views, fills the list, then shows it.
 */
package com.obvoza.zen.ui.expansion;

import android.app.Activity;

import com.obvoza.zen.R;

public class LoginPopup extends CenterPopup {
    public LoginPopup(Activity activity) {
        super(activity, R.layout.x_login_popup);
    }
}
