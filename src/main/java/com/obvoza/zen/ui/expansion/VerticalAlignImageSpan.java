/*
 * Image span whose drawable is centred on the middle of the text line instead of sitting on the
 * baseline. The drawable's bounds (set by the caller) give its size; a left bound above zero
 * leaves that gap before the image.
 */
package com.obvoza.zen.ui.expansion;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

public class VerticalAlignImageSpan extends ImageSpan {

    public VerticalAlignImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = getDrawable().getBounds();
        if (fm != null) {
            // The line grows only when the image is taller than the text.
            Paint.FontMetricsInt textFm = paint.getFontMetricsInt();
            int center = (textFm.ascent + textFm.descent) / 2;
            int half = rect.height() / 2;
            fm.ascent = Math.min(textFm.ascent, center - half);
            fm.descent = Math.max(textFm.descent, center + half);
            fm.top = Math.min(textFm.top, fm.ascent);
            fm.bottom = Math.max(textFm.bottom, fm.descent);
        }
        return rect.right;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // y is the baseline; the text's middle is half way between ascent and descent.
        int transY = y + (fm.ascent + fm.descent) / 2 - (rect.top + rect.bottom) / 2;
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
