/*
 * This install's id: the one GlobalData.UUID keeps under "uuid".
 */
package org.obvoza.utils;

import android.app.Activity;
import android.content.Context;

import com.obvoza.zen.data.GlobalData;

public class InstallationUtil {
    public static String id(Context context) {
        return GlobalData.UUID((Activity) context);
    }
}
