/*
 * Opens the PictureSelector gallery restricted to videos and reports the chosen items to a
 * PictureSelectorCallBack as PictureSelectorFileData entries. Init must store a non-null activity
 * before Open will start the picker. Open then keeps the callback, which onResult and onCancel use
 * when the library answers asynchronously. Every selected item is converted and delivered, with no
 * compression step.
 */
package org.obvoza.utils.pictureselector;

import android.app.Activity;
import android.os.Build;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

public class PictureSelectorUtilVideo extends PictureSelectorAbstract {
    /**
     * Init sets this field and Open reads it; these two fields are the ones this class's methods
     * use.
     */
    private Activity _activity;
    private PictureSelectorCallBack _callback;

    /**
     * A null activity returns false and leaves any activity from an earlier Init in place.
     */
    @Override
    public boolean Init(Activity activity) {
        if (activity == null) {
            return false;
        }
        _activity = activity;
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
                .openGallery(PictureMimeType.ofVideo())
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
                .isAndroidQTransform(false) //是否需要处理Android Q 拷贝至应用沙盒的操作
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

                        // A null or empty result skips conversion and still delivers an empty
                        // list.
                        if (result != null && result.size() > 0) {
                            for (LocalMedia mediaItem : result) {
                                PictureSelectorFileData selectorFileData = new PictureSelectorFileData();
                                selectorFileData.resourceType = mediaItem.getMimeType();
                                selectorFileData.name = mediaItem.getFileName();

                                //Android 10 .Apply ScopedStorage
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // The sandbox copy is switched off above, so on Android 10 and
                                    // later path is set only when the library still reports a
                                    // non-empty copy path; otherwise it stays unassigned.
                                    if (mediaItem.getAndroidQToPath() != null && !"".equals(mediaItem.getAndroidQToPath())) {
                                        selectorFileData.path = mediaItem.getAndroidQToPath();
                                    }
                                } else {
                                    selectorFileData.path = mediaItem.getPath();
                                }

                                // Items whose MIME type contains "video" also get the original
                                // library path in videoPath.
                                if (selectorFileData.resourceType.contains("video"))
                                {
                                    selectorFileData.videoPath = mediaItem.getPath();
                                }

                                dataModel.SelectorList.add(selectorFileData);
                            }
                        }


                        // This call is skipped once onCancel has cleared the callback.
                        if (_callback != null) {
                            _callback.onResult(dataModel.SelectorList);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (_callback != null) {
                            _callback.onCancel();
                        }
                        // Cleared after the cancel notice, so a later result has no receiver until
                        // Open runs again.
                        _callback = null;
                    }
                });

        return true;
    }
}
