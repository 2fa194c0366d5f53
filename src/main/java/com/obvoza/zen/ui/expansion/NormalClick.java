/*
 * Clickable word span drawn as the plain text around it: no link colour, no underline. The caller
 * gives onClick (the essay adapters send the tapped word for translation).
 */
package com.obvoza.zen.ui.expansion;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.NonNull;

public abstract class NormalClick extends ClickableSpan {

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
