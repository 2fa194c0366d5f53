/*
 * Typeface span that applies a given Typeface object (e.g. one loaded from assets), which
 * TypefaceSpan's family name alone cannot name. A bold or italic style that the text asks for and
 * the typeface lacks is drawn fake, as the framework does.
 */
package org.obvoza.utils.CustomSpan;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import androidx.annotation.NonNull;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface _typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        _typeface = typeface;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        applyTypeface(ds, _typeface);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint paint) {
        applyTypeface(paint, _typeface);
    }

    private static void applyTypeface(Paint paint, Typeface typeface) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0)
            paint.setFakeBoldText(true);
        if ((fake & Typeface.ITALIC) != 0)
            paint.setTextSkewX(-0.25f);
        paint.setTypeface(typeface);
    }
}
