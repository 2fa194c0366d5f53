/*
 * Screen facts of the device the app runs on, read from the context's resources: the width in
 * pixels, dp to pixels, whether it is a tablet (large screen or more) and whether it is in
 * landscape.
 */
package org.obvoza.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

public class GetDeviceResolutionUtils {

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isPad(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
