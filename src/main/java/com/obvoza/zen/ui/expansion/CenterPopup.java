/*
 * A popup shown centred over an activity, holding one layout whose views the caller looks up and
 * fills; a touch outside it or back closes it too. The sign-in and profile screens' popups are
 * such popups.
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

public class CenterPopup {
    private final Activity _activity;
    private final View _contentView;
    private final PopupWindow _popupWindow;

    protected CenterPopup(Activity activity, int layout) {
        _activity = activity;
        _contentView = LayoutInflater.from(activity).inflate(layout, null);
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
