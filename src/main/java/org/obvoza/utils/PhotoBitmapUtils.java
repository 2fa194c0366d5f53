/*
 * Turns a photo upright: rotates the bitmap clockwise by the angle its EXIF orientation gives.
 */
package org.obvoza.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class PhotoBitmapUtils {

    /**
     * Returns a new rotated bitmap; with angle 0 or no bitmap, the bitmap given.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        if (bitmap == null || angle % 360 == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
