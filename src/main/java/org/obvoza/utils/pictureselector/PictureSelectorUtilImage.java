/*
 * Launches an image-only gallery picker configured from a PictureSelectorSetting and turns the
 * picks into results through the inherited compressImg. Init must be called first with a non-null
 * activity; otherwise both Open overloads return false. Open stores the callback, and the
 * four-argument form also stores the size limits, so the two-argument form reuses the limits from
 * Init or the last four-argument call. The picker's own compression and cropping are switched off,
 * so rotation and JPEG re-encoding happen only in compressImg.
 */
package org.obvoza.utils.pictureselector;

import android.app.Activity;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

public class PictureSelectorUtilImage extends PictureSelectorAbstract {

    /**
     * Default limits, height 500 and width 300, restored on every Init.
     */
    private final int _IMG_HEIGHT_MAX = 500;
    private final int _IMG_WIDTH_MAX = 300;
    /**
     * Current limits handed to compressImg; they persist between Open calls.
     */
    private int _imgHeightMax;
    private int _imgWidthMax;

    @Override
    public boolean Init(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Storing the activity here is what lets compressImg save files later. A null activity
        // returns false and leaves earlier state untouched.
        _activity = activity;
        _imgHeightMax = _IMG_HEIGHT_MAX;
        _imgWidthMax = _IMG_WIDTH_MAX;
        return true;
    }

    /**
     * Replaces any earlier limits, and the new values stay for later two-argument calls. Returns
     * true as soon as the picker is launched, before anything is picked.
     */
    @Override
    public boolean Open(PictureSelectorSetting setting, PictureSelectorCallBack callBack, int imgHeightMax, int imgWidthMax) {
        if (_activity == null)
            return false;
        _callback = callBack;
        _imgHeightMax = imgHeightMax;
        _imgWidthMax = imgWidthMax;
        // The result listener runs when the user confirms or backs out. It captures setting and
        // reads the compression quality from it at that point.
        PictureSelector.create(_activity)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .setLanguage(setting.GetLanguage())
                .maxSelectNum(setting.GetMaxSelectNum())//最大图片选择数量
                .minSelectNum(setting.GetMinSelectNum())// 最小选择数量
                .imageSpanCount(setting.GetImageSpanCount())// 每行显示个数
                .selectionMode(setting.GetSelectionMode())//多选或单选
                .isPreviewImage(setting.GetIsPreviewImage())//是否可预览图片
                .imageFormat(setting.GetImageFormat())//拍照保存图片格式后缀,默认jpeg
                .isCamera(setting.GetIsCamera())//是否显示拍照按钮
                .compressQuality(setting.GetCompressQuality())
                .synOrAsy(setting.GetSynOrAsy())//同步true或异步false 压缩 默认同步
                .withAspectRatio(setting.GetWithAspectRatioX(), setting.GetWithAspectRatioY())//裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                .isAndroidQTransform(true)// 是否需要处理Android Q 拷贝至应用沙盒的操作，只针对compress(false); && isEnableCrop(false);有效,默认处理
                .isCompress(false)// 是否压缩
                .isSingleDirectReturn(false)//单选模式下是否直接返回，PictureConfig.SINGLE模式下有效
                .isEnableCrop(false)// 是否裁剪
                .hideBottomControls(true)// 是否显示uCrop工具栏，默认不显示
                .isGif(false)// 是否显示gif图片
                .circleDimmedLayer(false)// 是否圆形裁剪  
                .showCropFrame(false)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                .isOpenClickSound(false)// 是否开启点击声音
                .isPreviewEggs(true)// 预览图片时是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                .minimumCompressSize(100)// 小于100kb的图片不压缩
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    // Runs every picked item through compressImg before reporting. Unlike the
                    // cancel path, it keeps the callback.
                    @Override
                    public void onResult(List<LocalMedia> images) {
                        if (_callback != null)
                            _callback.onResult(compressImg(images, setting, _imgHeightMax, _imgWidthMax).SelectorList);
                    }

                    // Notifies the receiver, then clears the stored callback; the next Open sets a
                    // new one.
                    @Override
                    public void onCancel() {
                        if (_callback != null) {
                            _callback.onCancel();
                        }
                        _callback = null;
                    }
                });
        return true;
    }

    /**
     * Same picker setup as the four-argument form, but keeps the current limits: those from Init,
     * unless an earlier call changed them.
     */
    @Override
    public boolean Open(PictureSelectorSetting setting, PictureSelectorCallBack callBack) {
        if (_activity == null)
            return false;
        _callback = callBack;
        PictureSelector.create(_activity)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .setLanguage(setting.GetLanguage())
                .maxSelectNum(setting.GetMaxSelectNum())//最大图片选择数量
                .minSelectNum(setting.GetMinSelectNum())// 最小选择数量
                .imageSpanCount(setting.GetImageSpanCount())// 每行显示个数
                .selectionMode(setting.GetSelectionMode())//多选或单选
                .isPreviewImage(setting.GetIsPreviewImage())//是否可预览图片
                .imageFormat(setting.GetImageFormat())//拍照保存图片格式后缀,默认jpeg
                .isCamera(setting.GetIsCamera())//是否显示拍照按钮
                .compressQuality(setting.GetCompressQuality())
                .synOrAsy(setting.GetSynOrAsy())//同步true或异步false 压缩 默认同步
                .withAspectRatio(setting.GetWithAspectRatioX(), setting.GetWithAspectRatioY())//裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                .isAndroidQTransform(true)// 是否需要处理Android Q 拷贝至应用沙盒的操作，只针对compress(false); && isEnableCrop(false);有效,默认处理
                .isCompress(false)// 是否压缩
                .isSingleDirectReturn(false)//单选模式下是否直接返回，PictureConfig.SINGLE模式下有效
                .isEnableCrop(false)// 是否裁剪
                .hideBottomControls(true)// 是否显示uCrop工具栏，默认不显示
                .isGif(false)// 是否显示gif图片
                .circleDimmedLayer(false)// 是否圆形裁剪  
                .showCropFrame(false)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                .isOpenClickSound(false)// 是否开启点击声音
                .isPreviewEggs(true)// 预览图片时是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                .minimumCompressSize(100)// 小于100kb的图片不压缩

                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> images) {
                        if (_callback != null)
                            _callback.onResult(compressImg(images, setting, _imgHeightMax, _imgWidthMax).SelectorList);
                    }

                    @Override
                    public void onCancel() {
                        if (_callback != null)
                            _callback.onCancel();
                        _callback = null;
                    }
                });
        return true;
    }

    /**
     * Delegates unchanged to the base implementation.
     */
    @Override
    protected PictureSelectorModel compressImg(List<LocalMedia> images, PictureSelectorSetting setting, int imgHeightMax, int imgWidthMax) {
        return super.compressImg(images,setting,imgHeightMax,imgWidthMax);
    }

}
