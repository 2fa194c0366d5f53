/*
 * Holds the options for one picker launch. It converts language names and the selection and format
 * enums into the integer codes and format strings the picker builder expects. Each constructor
 * overload sets a subset of fields, and anything not passed keeps its field default.
 * PictureSelectorUtilImage reads every value through the getters while configuring the gallery,
 * and compressImg reads the quality when re-encoding.
 */
package org.obvoza.utils.pictureselector;

import android.os.Build;

public class PictureSelectorSetting {
    /**
     * SetSelectionMode stores single as 1 and multiple as 2.
     */
    public enum SelectionMode {
        /**
         * 图片单选
         */
        single,

        /**
         * 图片多选
         */
        multiple


    }

    /**
     * SetImageFormat turns each constant into the string passed to the builder's imageFormat.
     */
    public enum ImageFormat {

        jpge,

        jpgeQ,

        pngQ

    }

    /**
     * Integer code passed to the picker's setLanguage. The default 1 equals the code for
     * "traditional", whereas an unrecognised name given to SetLanguage yields 2.
     */
    private int _language = 1;

    /**
     * Together with the minimum, bounds how many items may be picked; the defaults are 10 and 1.
     */
    private int _maxSelectNum = 10;

    private int _minSelectNum = 1;

    private int _imageSpanCount = 4;

    /**
     * 1 means single selection and 2 means multiple, as written by SetSelectionMode.
     */
    private int _selectionMode = 1;

    private boolean _isPreviewImage = false;

    private boolean _isPreviewVideo = false;

    /**
     * The default depends on the platform: a MIME type on Android 10 and later, a file extension
     * before that. These match the jpgeQ and jpge choices.
     */
    private String _imageFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "image/jpeg" : ".jpeg";

    /**
     * JPEG quality from 0 to 100. Both the picker builder and compressImg's Bitmap.compress use
     * it.
     */
    private int _compressQuality = 80;

    private boolean _synOrAsy = true;

    /**
     * Aspect ratio passed to withAspectRatio; 16:9 by default.
     */
    private int _withAspectRatioX = 16;

    private int _withAspectRatioY = 9;

    /**
     * Only the overloads that take isCamera change this value.
     */
    private boolean _isCamera = false;

    /**
     * Keeps every field default.
     */
    public PictureSelectorSetting() {

    }

    /**
     * Sets every option except isPreviewVideo, which stays false.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, boolean isPreviewImage, boolean isCamera, ImageFormat imageFormat, int compressQuality, boolean synOrAsy, int withAspectRatioX, int withAspectRatioY) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewImage = isPreviewImage;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
        _compressQuality = compressQuality;
        _synOrAsy = synOrAsy;
        _withAspectRatioX = withAspectRatioX;
        _withAspectRatioY = withAspectRatioY;
        _isCamera = isCamera;
    }

    /**
     * Sets the basic options, image preview and camera. Quality, synOrAsy and the ratio keep their
     * defaults.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, boolean isPreviewImage, boolean isCamera, ImageFormat imageFormat) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewImage = isPreviewImage;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
        _isCamera = isCamera;
    }

    /**
     * Like the full form but without camera or video preview, which stay false.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, boolean isPreviewImage, ImageFormat imageFormat, int compressQuality, boolean synOrAsy, int withAspectRatioX, int withAspectRatioY) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewImage = isPreviewImage;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
        _compressQuality = compressQuality;
        _synOrAsy = synOrAsy;
        _withAspectRatioX = withAspectRatioX;
        _withAspectRatioY = withAspectRatioY;
    }

    /**
     * Basic options plus image preview; everything else keeps its default.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, boolean isPreviewImage, ImageFormat imageFormat) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewImage = isPreviewImage;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
    }

    /**
     * Basic options plus video preview; image preview stays false.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, ImageFormat imageFormat, boolean isPreviewVideo) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewVideo = isPreviewVideo;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
    }

    /**
     * Video-preview form that also sets quality, synOrAsy and the ratio.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, ImageFormat imageFormat, boolean isPreviewVideo, int compressQuality, boolean synOrAsy, int withAspectRatioX, int withAspectRatioY) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewVideo = isPreviewVideo;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
        _compressQuality = compressQuality;
        _synOrAsy = synOrAsy;
        _withAspectRatioX = withAspectRatioX;
        _withAspectRatioY = withAspectRatioY;
    }

    /**
     * Sets both previews, quality, synOrAsy and the ratio; the camera stays off.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, boolean isPreviewImage, ImageFormat imageFormat, boolean isPreviewVideo, int compressQuality, boolean synOrAsy, int withAspectRatioX, int withAspectRatioY) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewVideo = isPreviewVideo;
        _isPreviewImage = isPreviewImage;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
        _compressQuality = compressQuality;
        _synOrAsy = synOrAsy;
        _withAspectRatioX = withAspectRatioX;
        _withAspectRatioY = withAspectRatioY;
    }

    /**
     * Sets both previews; compression, ratio and camera keep their defaults.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, boolean isPreviewImage, ImageFormat imageFormat, boolean isPreviewVideo) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewVideo = isPreviewVideo;
        _isPreviewImage = isPreviewImage;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
    }

    /**
     * The only overload that sets every option.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, boolean isPreviewImage, ImageFormat imageFormat, boolean isPreviewVideo, int compressQuality, boolean synOrAsy, int withAspectRatioX, int withAspectRatioY, boolean isCamera) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewVideo = isPreviewVideo;
        _isPreviewImage = isPreviewImage;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
        _compressQuality = compressQuality;
        _synOrAsy = synOrAsy;
        _withAspectRatioX = withAspectRatioX;
        _withAspectRatioY = withAspectRatioY;
        _isCamera = isCamera;
    }

    /**
     * Sets both previews and the camera; quality, synOrAsy and the ratio keep their defaults.
     */
    public PictureSelectorSetting(String language, int maxSelectNum, int minSelectNum, int imageSpanCount, SelectionMode selectionMode, boolean isPreviewImage, ImageFormat imageFormat, boolean isPreviewVideo, boolean isCamera) {
        SetLanguage(language);
        _maxSelectNum = maxSelectNum;
        _minSelectNum = minSelectNum;
        _imageSpanCount = imageSpanCount;
        _isPreviewVideo = isPreviewVideo;
        _isPreviewImage = isPreviewImage;
        SetSelectionMode(selectionMode);
        SetImageFormat(imageFormat);
        _isCamera = isCamera;
    }


    /**
     * A null value throws NullPointerException from the enum switch. With no default branch, only
     * the two known constants change the field.
     */
    public void SetSelectionMode(SelectionMode selectionMode) {
        switch (selectionMode) {

            case single:
                _selectionMode = 1;
                break;
            case multiple:
                _selectionMode = 2;
                break;
        }
    }

    /**
     * A null value throws NullPointerException, as in SetSelectionMode.
     */
    public void SetImageFormat(ImageFormat imageFormat) {
        switch (imageFormat) {
            case jpge:
                _imageFormat = ".jpeg";
                break;
            case jpgeQ:
                _imageFormat = "image/jpeg";
                break;
            case pngQ:
                _imageFormat = "image/png";
                break;
        }
    }

    /**
     * Any other name, including one that differs only in letter case, gives 2. A null name throws
     * NullPointerException because switching on a String calls hashCode.
     */
    public void SetLanguage(String language) {
        switch (language) {
            case "mandarin":
                _language = 0;
                break;
            case "traditional":
                _language = 1;
                break;
            case "korean":
                _language = 3;
                break;
            case "german":
                _language = 4;
                break;
            case "french":
                _language = 5;
                break;
            case "japanese":
                _language = 6;
                break;
            default:
                _language = 2;
                break;
        }
    }

    /**
     * These getters return the stored values unchanged, and the image picker passes each one
     * straight to the builder call of similar name.
     */
    public int GetCompressQuality() {
        return _compressQuality;
    }

    public String GetImageFormat() {
        return _imageFormat;
    }

    public int GetImageSpanCount() {
        return _imageSpanCount;
    }


    public boolean GetIsCamera() {
        return _isCamera;
    }

    public boolean GetIsPreviewImage() {
        return _isPreviewImage;
    }

    public boolean GetIsPreviewVideo() {
        return _isPreviewVideo;
    }

    public int GetLanguage() {
        return _language;
    }

    public int GetMaxSelectNum() {
        return _maxSelectNum;
    }

    public int GetMinSelectNum() {
        return _minSelectNum;
    }

    public int GetSelectionMode() {
        return _selectionMode;
    }

    public boolean GetSynOrAsy() {
        return _synOrAsy;
    }

    public int GetWithAspectRatioX() {
        return _withAspectRatioX;
    }

    public int GetWithAspectRatioY() {
        return _withAspectRatioY;
    }

}
