/*
 * Stand-in for PickerView's TimePickerView: a DatePickerDialog opening on today's date; submit
 * hands
 * the picked day (at midnight) to the listener, cancel closes it.
 */
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final DatePickerDialog _dialog;

    public TimePickerView(Context context, OnTimeSelectListener listener, String titleText, String submitText, String cancelText) {
        Calendar today = Calendar.getInstance();
        _dialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(year, month, dayOfMonth);
            listener.onTimeSelect(picked.getTime(), view);
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        _dialog.setTitle(titleText);
        // The dialog itself handles both buttons: positive reports the date, negative cancels.
        _dialog.setButton(DialogInterface.BUTTON_POSITIVE, submitText, _dialog);
        _dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, _dialog);
    }

    public void show() {
        _dialog.show();
    }
}
