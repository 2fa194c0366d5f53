/*
 * Decodes image file bytes (JPEG, PNG, ...) into a Bitmap; null when there are no bytes or they
 * are not an image.
 */
package org.obvoza.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    public static Bitmap byteToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
