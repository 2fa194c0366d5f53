/*
 * Opens the PictureSelector gallery for images and videos together and converts the picked
 * LocalMedia items into PictureSelectorFileData for the caller's PictureSelectorCallBack. Init
 * must succeed first, because it stores the activity that Open checks and sets the image size
 * limits. Open keeps the callback and starts the picker, and the library answers later through
 * onResult or onCancel. Videos pass through with their paths. Any image instead sends the whole
 * selection to the base class compressImg, and that list is delivered in place of the converted
 * one.
 */
package org.obvoza.utils.pictureselector;

import android.app.Activity;
import android.os.Build;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

public class PictureSelectorUtilMix extends PictureSelectorAbstract {
    /**
     * Init copies these into the working limits, and they reach compressImg as height 500 and
     * width 300.
     */
    private final int _IMG_HEIGHT_MAX = 500;
    private final int _IMG_WIDTH_MAX = 300;
    private int _imgHeightMax;
    private int _imgWidthMax;

    /**
     * A null activity returns false and changes nothing; otherwise both limits are reset to the
     * defaults above.
     */
    @Override
    public boolean Init(Activity activity) {
        if (activity == null) {
            return false;
        }
        _activity = activity;

        _imgHeightMax = _IMG_HEIGHT_MAX;
        _imgWidthMax = _IMG_WIDTH_MAX;
        return true;
    }

    @Override
    public boolean Open(PictureSelectorSetting setting, PictureSelectorCallBack callBack) {
        // Without a successful Init, Open returns false before it stores the callback or shows the
        // picker.
        if (_activity == null) {
            return false;
        }
        _callback = callBack;
        PictureSelector.create(_activity)
                .openGallery(PictureMimeType.ofAll())
                .imageEngine(GlideEngine.createGlideEngine())
                .setLanguage(setting.GetLanguage())
                .maxSelectNum(setting.GetMaxSelectNum())
                .minSelectNum(setting.GetMinSelectNum())
                .imageSpanCount(setting.GetImageSpanCount())
                .selectionMode(setting.GetSelectionMode())
                .isPreviewImage(setting.GetIsPreviewImage())
                .imageFormat(setting.GetImageFormat())
                .isCamera(setting.GetIsCamera())
                .compressQuality(setting.GetCompressQuality())
                .synOrAsy(setting.GetSynOrAsy())
                .withAspectRatio(setting.GetWithAspectRatioX(), setting.GetWithAspectRatioY())
                .isAndroidQTransform(true) //是否需要处理Android Q 拷贝至应用沙盒的操作
                .isCompress(false)  //是否压缩，true or false
                .isSingleDirectReturn(false)   //单选的时候是否可以直接返回
                .isEnableCrop(false) //是否裁剪  true || false
                .hideBottomControls(true)
                .isGif(false) //是否显示GIF资源
                .circleDimmedLayer(false)
                .showCropFrame(false)
                .showCropGrid(false)
                .isOpenClickSound(false)
                .isPreviewEggs(true) //预览的时候 是否增强左右滑动图片体验
                .minimumCompressSize(100)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // 结果回调
                        PictureSelectorModel dataModel = new PictureSelectorModel();

                        // A null or empty result skips the loop and still reports an empty list.
                        if (result != null && result.size() > 0) {
                            for (LocalMedia mediaItem : result) {
                                PictureSelectorFileData selectorFileData = new PictureSelectorFileData();
                                selectorFileData.resourceType = mediaItem.getMimeType();
                                selectorFileData.name = mediaItem.getFileName();

                                //Android 10 .Apply ScopedStorage
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // On Android 10 and later only a non-empty sandbox copy path
                                    // is used; otherwise path stays unassigned.
                                    if (mediaItem.getAndroidQToPath() != null && !"".equals(mediaItem.getAndroidQToPath())) {
                                        selectorFileData.path = mediaItem.getAndroidQToPath();
                                    }
                                } else {
                                    selectorFileData.path = mediaItem.getPath();
                                }

                                if (selectorFileData.resourceType.contains("video"))
                                {
                                    selectorFileData.videoPath = mediaItem.getPath();
                                }
                                //選擇圖片時壓縮整個清單並立即回傳
                                else if (selectorFileData.resourceType.contains("image"))
                                {
                                    // The first image ends the loop. The whole result, including
                                    // videos and items already converted, goes to compressImg with
                                    // the limits from Init, and only its list reaches the
                                    // callback.
                                    PictureSelectorModel tempModel = compressImg(result,setting,_imgHeightMax,_imgWidthMax);
                                    if (tempModel != null)
                                        _callback.onResult(tempModel.SelectorList);
                                    return;
                                }

                                // Only non-image items reach this line, so a selection without
                                // images is collected here in full.
                                dataModel.SelectorList.add(selectorFileData);
                            }
                        }


                        if (_callback != null) {
                            _callback.onResult(dataModel.SelectorList);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (_callback != null) {
                            _callback.onCancel();
                        }
                        // Cleared after the notice, so a later result finds no receiver.
                        _callback = null;
                    }
                });

        return true;
    }

    /**
     * Passes its arguments through unchanged, so compression follows PictureSelectorAbstract.
     */
    @Override
    protected PictureSelectorModel compressImg(List<LocalMedia> selectorList,PictureSelectorSetting setting,int imgHeightMax,int imgWidthMax) {
        return super.compressImg(selectorList, setting,imgHeightMax,imgWidthMax);
    }
}
