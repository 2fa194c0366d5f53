/*
 * Stand-in for PickerView's TimePickerBuilder: a date picker with a title and submit and cancel
 * texts, on the platform's DatePickerDialog. The platform dialog always shows year, month and day
 * and has its own look, so the type, colours and sizes asked for are taken and not used.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

public class TimePickerBuilder {
    private final Context _context;
    private final OnTimeSelectListener _listener;
    private String _titleText = "";
    private String _submitText = "確定";
    private String _cancelText = "取消";

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        _context = context;
        _listener = listener;
    }

    public TimePickerBuilder setType(boolean[] type) {
        return this;
    }

    public TimePickerBuilder setCancelText(String cancelText) {
        _cancelText = cancelText;
        return this;
    }

    public TimePickerBuilder setSubmitText(String submitText) {
        _submitText = submitText;
        return this;
    }

    public TimePickerBuilder setTitleText(String titleText) {
        _titleText = titleText;
        return this;
    }

    public TimePickerBuilder setTitleColor(int titleColor) {
        return this;
    }

    public TimePickerBuilder setSubmitColor(int submitColor) {
        return this;
    }

    public TimePickerBuilder setCancelColor(int cancelColor) {
        return this;
    }

    public TimePickerBuilder setTitleSize(int titleSize) {
        return this;
    }

    public TimePickerBuilder setSubCalSize(int subCalSize) {
        return this;
    }

    public TimePickerBuilder setTitleBgColor(int titleBgColor) {
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(_context, _listener, _titleText, _submitText, _cancelText);
    }
}
