/*
 * Picks one selector by MimeType and forwards Init and both Open overloads to it, so callers use a
 * single object for images, videos or both.
 */
package org.obvoza.utils.pictureselector;

import android.app.Activity;

public class PictureSelectorUtils {
    public enum MimeType {
        image,video,mix
    }

    private PictureSelectorAbstract _pictureSelectorUtil;

    /**
     * Every MimeType constant is handled here; a null type throws NullPointerException at the
     * switch.
     */
    public PictureSelectorUtils(MimeType type) {
        switch (type) {
            case image:
                _pictureSelectorUtil = new PictureSelectorUtilImage();
                break;
            case video:
                _pictureSelectorUtil = new PictureSelectorUtilVideo();
                break;
            case mix:
                _pictureSelectorUtil = new PictureSelectorUtilMix();
                break;
        }
    }

    public boolean Init(Activity activity) {
        return _pictureSelectorUtil.Init(activity);
    }

    /**
     * Forwards the caller's size limits, with the other arguments, to the matching overload of the
     * chosen selector.
     */
    public boolean Open(PictureSelectorSetting setting, PictureSelectorCallBack callBack,int imgHeightMax,int imgWidthMax) {
        return _pictureSelectorUtil.Open(setting, callBack, imgHeightMax, imgWidthMax);
    }

    public boolean Open(PictureSelectorSetting setting, PictureSelectorCallBack callBack) {
        return _pictureSelectorUtil.Open(setting, callBack);
    }
}
