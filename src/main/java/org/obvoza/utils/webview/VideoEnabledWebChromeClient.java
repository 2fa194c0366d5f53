/*
 * Chrome client that lets a page's video go full screen: when the page asks for it, the video
 * view is put in videoLayout, nonVideoLayout (the part holding the web view) is hidden and the
 * callback hears true; when the video leaves full screen, the video view is removed,
 * nonVideoLayout shows again and the callback hears false. loadingView, when given, is shown
 * while the video loads.
 */
package org.obvoza.utils.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View _nonVideoLayout;
    private final ViewGroup _videoLayout;
    private final View _loadingView;
    private View _videoView;
    private CustomViewCallback _videoViewCallback;
    private ToggledFullscreenCallback _toggledFullscreenCallback;

    /**
     * webView is the view this client is set on; its pages' video is what goes full screen.
     */
    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        _nonVideoLayout = nonVideoLayout;
        _videoLayout = videoLayout;
        _loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        _toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // One full-screen video at a time: a second request is turned down at once.
        if (_videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        _videoView = view;
        _videoViewCallback = callback;
        _nonVideoLayout.setVisibility(View.INVISIBLE);
        _videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _videoLayout.setVisibility(View.VISIBLE);
        if (_toggledFullscreenCallback != null)
            _toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        if (_videoView == null)
            return;
        _videoLayout.setVisibility(View.INVISIBLE);
        _videoLayout.removeView(_videoView);
        _nonVideoLayout.setVisibility(View.VISIBLE);
        CustomViewCallback callback = _videoViewCallback;
        _videoView = null;
        _videoViewCallback = null;
        if (callback != null)
            callback.onCustomViewHidden();
        if (_toggledFullscreenCallback != null)
            _toggledFullscreenCallback.toggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (_loadingView == null)
            return super.getVideoLoadingProgressView();
        _loadingView.setVisibility(View.VISIBLE);
        return _loadingView;
    }
}
