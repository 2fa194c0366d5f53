/*
 * Drawable that fills a rectangle with rounded corners in one colour. The owner gives its size
 * with setRect whenever the view's size changes (LanguageButton does so in onLayout).
 */
package org.obvoza.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class RoundCornerDrawableUtil extends Drawable {
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _rect = new RectF();
    private final float _radius;

    public RoundCornerDrawableUtil(int color, float radius) {
        _paint.setColor(color);
        _radius = radius;
    }

    public void setRect(int width, int height) {
        _rect.set(0, 0, width, height);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRoundRect(_rect, _radius, _radius, _paint);
    }

    @Override
    public void setAlpha(int alpha) {
        _paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
