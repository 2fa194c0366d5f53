/*
 * Popup of the profile form that lists the countries or the sexes (x_information_popup: a
 * title, a close button and a list). The caller looks up its views, sets the title, fills the
 * list, then shows it centred over the activity; a touch outside it or back closes it too.
 */
package com.obvoza.zen.ui.expansion;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obvoza.zen.R;

public class InformationPopup {
    private final Activity _activity;
    private final View _contentView;
    private final PopupWindow _popupWindow;

    public InformationPopup(Activity activity) {
        _activity = activity;
        _contentView = LayoutInflater.from(activity).inflate(R.layout.x_information_popup, null);
        _popupWindow = new PopupWindow(_contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        _popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        _popupWindow.setOutsideTouchable(true);
    }

    public <T extends View> T findViewById(int id) {
        return _contentView.findViewById(id);
    }

    public void showPopupWindow() {
        _popupWindow.showAtLocation(_activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        _popupWindow.dismiss();
    }
}
