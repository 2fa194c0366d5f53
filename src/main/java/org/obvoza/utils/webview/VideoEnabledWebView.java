/*
 * The app's WebView, placed in layouts by class name (x_web_view's vue_webView). Full-screen
 * video of its pages is shown by VideoEnabledWebChromeClient.
 */
package org.obvoza.utils.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
