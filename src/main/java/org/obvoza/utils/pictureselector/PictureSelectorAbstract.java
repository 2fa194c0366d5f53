/*
 * Turns the media items a picker returns into PictureSelectorFileData entries. For each item it
 * picks a local path, reads the file, rotates the image by its EXIF orientation, re-encodes it as
 * JPEG at the setting's quality, saves it to a new path and attaches a Base64 copy. Subclasses
 * override Init and Open to fill the shared activity and callback fields, launch the picker, and
 * pass the picked items through compressImg. Init must run first, because compressImg uses the
 * activity to save files.
 */
package org.obvoza.utils.pictureselector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.obvoza.utils.BitmapUtil;
import org.obvoza.utils.FileUtils;
import org.obvoza.utils.PhotoBitmapUtils;

public class PictureSelectorAbstract {

    /**
     * Receiver for results. A subclass Open sets it and the picker listener reads it.
     */
    protected PictureSelectorCallBack _callback;

    /**
     * Used by compressImg to save copies under the package name. It stays null until a subclass
     * Init stores it.
     */
    protected Activity _activity;

    /**
     * These base hooks do nothing and report success; subclasses supply the behaviour.
     */
    public boolean Init(Activity activity){
        return true;
    }

    public boolean Open(PictureSelectorSetting setting,PictureSelectorCallBack callBack){
         return  true;
    }

    public boolean Open(PictureSelectorSetting setting,PictureSelectorCallBack callBack,int imgHeightMax,int imgWidthMax){
        return  true;
    }

    /**
     * Items that are not found as files or fail to load, save or read EXIF are skipped, so the
     * list may be shorter than the input. A null or empty input gives an empty model.
     */
    protected PictureSelectorModel compressImg(List<LocalMedia> images, PictureSelectorSetting setting,int imgHeightMax,int imgWidthMax) {

        PictureSelectorModel pictureSelectorModel = new PictureSelectorModel();
        if (images == null || images.size() <= 0) {
            return pictureSelectorModel;
        }
        for (LocalMedia media : images) {

            PictureSelectorFileData fileData = new PictureSelectorFileData();
            fileData.orientation = String.valueOf(media.getOrientation());
            fileData.resourceType = media.getMimeType();
            fileData.name = media.getFileName();
            // Path priority is the library's compressed copy first. Otherwise, on Android 10 and
            // later, the sandbox copy is used when it is non-empty, else the original path.
            if (media.isCompressed()) {
                fileData.path = media.getCompressPath();
            } else {
                //Android 10+ 适配处理
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if ((media.getAndroidQToPath() != null && !"".equals(media.getAndroidQToPath()))) {
                        fileData.path = media.getAndroidQToPath();
                    } else {
                        fileData.path = media.getPath();
                    }
                } else {
                    fileData.path = media.getPath();
                }
            }
            int degree = 0;
            int height = media.getHeight();
            int width = media.getWidth();
            // Only the longer side sets the ratio, using integer division: 1200x800 with a width
            // limit of 300 gives 1200/300 = 4. Both limits must be positive because they are
            // divisors.
            int sampleSize = 1;
            //按长边计算采样比例
            if (width > height) {
                if (width > imgWidthMax) {
                    sampleSize = width / imgWidthMax;
                }
            } else {
                if (height > imgHeightMax) {
                    sampleSize = height / imgHeightMax;
                }
            }
            //获取图片内容数据
            File file = null;
            try {
                file = FileUtils.getFile(fileData.path);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (file == null)
                continue;
            byte[] bytes = new byte[(int) file.length()];
            BufferedInputStream bufferedInputStream = null;
            try {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                bufferedInputStream.read(bytes, 0, bytes.length);
                bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            } finally {
                IOUtils.closeQuietly(bufferedInputStream);
            }
            //保存文件，获取读取路径与输出路径
            String[] PathString = FileUtils.filePreserve(_activity, bytes, _activity.getPackageName());
            // Index 0 is read for EXIF and index 1 receives the re-encoded JPEG, so both must be
            // present.
            if (PathString == null || PathString[0] == null || PathString[1] == null)
                continue;
            //读取EXIF方向
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                ExifInterface exifInterface = new ExifInterface(PathString[0]);
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }catch (IOException e){
                e.printStackTrace();
                continue;
            }
            // Only the three pure rotations are mapped. Mirrored and transposed values fall to 0
            // and leave the image unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180: degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270: degree = 270;
                    break;
                default: degree = 0;
                    break;
            }
            Bitmap bitmap = null;
            // The decode uses the in-memory bytes, which carry no applied rotation, so the EXIF
            // angle is applied here by hand.
            bitmap =  PhotoBitmapUtils.rotateBitmap(degree, BitmapUtil.byteToBitmap(bytes));
            //保存图片
            try {
                // A failure anywhere in this block still adds the entry, with its earlier path and
                // an empty Base64 string.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, setting.GetCompressQuality(), baos);
                byte[] imgByte = baos.toByteArray();
                FileOutputStream fileOutputStream = null;
                fileOutputStream = new FileOutputStream(PathString[1]);
                try {
                    IOUtils.write(imgByte, fileOutputStream);
                } finally {
                    IOUtils.closeQuietly(fileOutputStream);
                }
                // Base64.DEFAULT wraps lines, so checkString strips the breaks to leave one
                // continuous string.
                String jpegBase64 = Base64.encodeToString(imgByte, Base64.DEFAULT);
                fileData.imageBase64 = checkString(jpegBase64);
                fileData.path = PathString[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Video items also keep their original path in videoPath.
            if (fileData.resourceType.contains("video")) {
                fileData.videoPath = media.getPath();
            }
            pictureSelectorModel.SelectorList.add(fileData);
        }
        return pictureSelectorModel;
    }

    /**
     * Decodes in two passes: the first pass only fills outWidth and outHeight. Sampling applies
     * only when both ratios exceed 1. For example, 1200x900 against 300x300 gives 4 and 3, so
     * inSampleSize is 4, while 600x200 gives 2 and 0 and decodes at full size.
     */
    private Bitmap decodeBitmap(String path, int maxWidth, int maxHeight) {
        final  android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int halfWidth = (int) Math.ceil(width / maxWidth);
        final int halfHeight = (int) Math.ceil(height / maxHeight);
        if (halfWidth > 1 && halfHeight > 1)
            options.inSampleSize = Math.max(halfWidth, halfHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Compacts the char array in place: mark counts the kept characters, and each kept one moves
     * down to index mark. For example, "ab\ncd" returns "abcd". Null or empty input returns an
     * empty string.
     */
    private String checkString(String paramsString) {
        if (TextUtils.isEmpty(paramsString)) {
            return "";
        }
        int str_len = paramsString.length();
        char str_char[] = paramsString.toCharArray();
        int mark = 0;
        for (int i = 0; i < str_len; ++i) {
            if (' ' == str_char[i] || '\t' == str_char[i] || '\n' == str_char[i]) {
            } else {
                if (i != mark) {
                    str_char[mark] = str_char[i];
                }
                ++mark;
            }
        }
        return new String(Arrays.copyOf(str_char, mark));
    }
}
