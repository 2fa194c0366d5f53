/*
 * Clickable span for a tagged lesson word (one that has a word card): the word is drawn in the
 * lesson-word colour, without underline. The caller gives onClick (it opens the word card).
 */
package com.obvoza.zen.ui.expansion;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.NonNull;

import com.obvoza.zen.R;

public abstract class ZenWordClick extends ClickableSpan {
    private final int _color;

    public ZenWordClick(Context context) {
        _color = context.getColor(R.color.zen_word_click);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(_color);
        ds.setUnderlineText(false);
    }
}
