/*
 * Result record for one picked item, filled by compressImg. Its string fields start as empty
 * strings rather than null.
 */
package org.obvoza.utils.pictureselector;

import android.graphics.Bitmap;

public class PictureSelectorFileData {
    /*
        * 照片路径
        * */
    public String path = "";

    /*
     * 照片位图
     * */
    public Bitmap bitmap;

    /*
     * 资源MIME类型
     * */
    public String resourceType = "";

    public String videoPath = "";
    /*
     * 原始资源名称，例如IMG_1.JPG
     * */
    public String name = "";
    /*
    * JPEG base64
    * */
    public String imageBase64 = "";

    public String orientation ="";
}
