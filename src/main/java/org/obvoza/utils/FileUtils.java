/*
 * Writes image bytes to a JPEG in an app-specific Pictures directory and resolves paths to
 * existing files. filePreserve chooses the directory by SDK level and creates it if missing. It
 * then writes to a timestamped file and returns that path plus a second timestamped path that
 * nothing here writes to.
 */
package org.obvoza.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds the Pictures path under getFilesDir(); mkdir creates only that final
     * level.
     */
    private static File internalPicturesDir(Activity activity, String albumName) {
        String albumPath = activity.getFilesDir().getAbsolutePath() + "/Pictures/";
        File file = new File(albumPath);
        if (!file.exists()) {//若不存在，创建目录
            file.mkdir();
        }
        return file;
    }

    private static File externalPicturesDir(Activity activity, String albumName) {
        String albumPath = activity.getExternalFilesDir(null).getAbsolutePath() + "/Pictures/";
        File file = new File(albumPath);
        if (!file.exists()) {//若不存在，创建目录
            file.mkdir();
        }
        return file;
    }

    public static File initDir(Activity activity, String albumName) {
        return isSDCardMounted() ? externalPicturesDir(activity, albumName) : internalPicturesDir(activity, albumName);

    }

    public static String[] filePreserve(Activity activity, byte[] imageBytes, String albumName) {
        BufferedOutputStream fos = null;
        File appDir = null;
        // Above API 28 the external app directory from initDir is used; otherwise a Pictures
        // folder under getFilesDir() is used, with mkdirs below creating any missing levels.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            appDir = initDir(activity, albumName);
        } else {
            String appPath = activity.getFilesDir().getPath() + "/Pictures";
            appDir = new File(appPath);
        }
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // Names are epoch milliseconds plus a suffix, e.g. 1234new.jpg; the two clock reads can
        // differ, so the numbers need not match.
        File file = new File(appDir, System.currentTimeMillis() + "new.jpg");
        File file1 = new File(appDir, System.currentTimeMillis() + "old.jpg");
        String filePath = file.getAbsolutePath();
        String filePath1 = file1.getAbsolutePath();
        String[] fileResult = {filePath, filePath1};
        try {
            fos = new BufferedOutputStream(new FileOutputStream(file));
            fos.write(imageBytes);
            // The finally block flushes and closes the stream before the paths reach the caller;
            // an IOException gives null instead.
            return fileResult;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
    }

    /**
     * Returns null when the path does not exist or when building the File throws, such as for a
     * null path.
     */
    public static File getFile(String file) {
        try {
            File f = new File(file);
            if (f.exists()) {
                return f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
