/*
 * Clickable word span for the paragraph being read: the word is drawn in the reading colour,
 * without underline. The caller gives onClick.
 */
package com.obvoza.zen.ui.expansion;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.NonNull;

import com.obvoza.zen.R;

public abstract class ReadingClick extends ClickableSpan {
    private final int _color;

    public ReadingClick(Context context) {
        _color = context.getColor(R.color.reading_click);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(_color);
        ds.setUnderlineText(false);
    }
}
