/*
 * PictureSelector's image loader (ImageEngine) on Glide: the preview image (a very long one goes
 * to the library's long-image view, which can zoom and scroll it), the album cover and the grid
 * thumbnails. One shared instance.
 */
package org.obvoza.utils.pictureselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.R;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

public class GlideEngine implements ImageEngine {
    /**
     * Created lazily by createGlideEngine; the constructor is private, so this is the only
     * instance.
     */
    private static GlideEngine instance;

    private GlideEngine() {
    }

    /**
     * Synchronized, so two threads asking at once cannot each create an instance.
     */
    public static synchronized GlideEngine createGlideEngine() {
        if (instance == null)
            instance = new GlideEngine();
        return instance;
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Glide.with(context) ties the request to that context's lifecycle.
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView,
                          SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        // Loaded as a Bitmap so its width and height can be checked before choosing the view. The
        // target is bound to imageView, but setResource decides where the bitmap goes.
        Glide.with(context).asBitmap().load(url).into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
                // The callback is optional. The loading indicator is shown when the load starts
                // and hidden on failure or on any result.
                if (callback != null)
                    callback.onShowLoading();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (callback != null)
                    callback.onHideLoading();
            }

            @Override
            protected void setResource(@Nullable Bitmap resource) {
                // Loading is hidden before the null check, so a null result still clears the
                // indicator.
                if (callback != null)
                    callback.onHideLoading();
                if (resource == null)
                    return;
                // A long image is only possible when a long-image view was passed; without one,
                // every bitmap goes to imageView.
                boolean isLongImage = longImageView != null && MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                imageView.setVisibility(isLongImage ? View.GONE : View.VISIBLE);
                // The two views are toggled together, so only the one that receives the bitmap is
                // visible.
                if (longImageView != null)
                    longImageView.setVisibility(isLongImage ? View.VISIBLE : View.GONE);
                if (isLongImage) {
                    // Glide keeps the bitmap, so the long-image view gets it as cached (not to
                    // recycle), filling the width from the top.
                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    // The view starts from a fixed state at the origin, not one kept from an
                    // earlier image.
                    longImageView.setImage(ImageSource.cachedBitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
                } else {
                    imageView.setImageBitmap(resource);
                }
            }
        });
    }

    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Album covers are decoded at 180 by 180 and centre-cropped, showing the library's
        // placeholder until they arrive.
        Glide.with(context).load(url).override(180, 180).centerCrop()
                .placeholder(R.drawable.picture_image_placeholder).into(imageView);
    }

    @Override
    public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Grid thumbnails work the same way at 200 by 200, so Glide decodes small versions instead
        // of full photos.
        Glide.with(context).load(url).override(200, 200).centerCrop()
                .placeholder(R.drawable.picture_image_placeholder).into(imageView);
    }
}
