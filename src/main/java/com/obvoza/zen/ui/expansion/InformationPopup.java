/*
 * Popup of the profile form that lists the countries or the sexes (x_information_popup: a
 * title, a close button and a list). The caller looks up its views, sets the title, fills the
 * list, then shows it.
 */
package com.obvoza.zen.ui.expansion;

import android.app.Activity;

import com.obvoza.zen.R;

public class InformationPopup extends CenterPopup {
    public InformationPopup(Activity activity) {
        super(activity, R.layout.x_information_popup);
    }
}
