/*
 * Stand-in for PickerView's OnTimeSelectListener: the date picked, and the picker's view.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
