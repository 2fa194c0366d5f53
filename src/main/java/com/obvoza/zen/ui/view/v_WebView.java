/*
 * Connects a WebView page to native Android features as a PureMVC mediator registered under
 * "a_WebView". Lifecycle events, view commands and server replies arrive as notifications in
 * handleNotification. The page calls the @JavascriptInterface methods on this object, which is
 * exposed to scripts as "android". Results go back through evaluateJavascript, calling whatever JS
 * function name the page passed in as a callback. The class keeps shared state for three
 * MediaPlayers, a TextToSpeech engine, a DownloadManager queue and an in-app billing flow. The
 * page-facing methods expect registerView to have run InitView and then CreateView, which set up
 * the WebView, the players and fileEx.
 */
package com.obvoza.zen.ui.view;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.berwin.cocoadialog.CocoaDialog;
import com.berwin.cocoadialog.CocoaDialogAction;
import com.berwin.cocoadialog.CocoaDialogActionStyle;
import com.berwin.cocoadialog.CocoaDialogStyle;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.model.m_ViewManager;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.AppsFlyer.AFInAppEvent;
import org.obvoza.utils.JObjectUtil;
import org.obvoza.utils.OfflineDialog;
import org.obvoza.utils.SweetAlertDialogUtil;
import org.obvoza.utils.background.BackgroundTimerUtil;
import org.obvoza.utils.iab.IabHandler;
import org.obvoza.utils.iab.IabUtil;
import org.obvoza.utils.iab.IabUtilMode;
import org.obvoza.utils.pictureselector.PictureSelectorCallBack;
import org.obvoza.utils.pictureselector.PictureSelectorFileData;
import org.obvoza.utils.pictureselector.PictureSelectorSetting;
import org.obvoza.utils.pictureselector.PictureSelectorUtils;
import org.obvoza.utils.webview.VideoEnabledWebChromeClient;
import org.obvoza.utils.webview.VideoEnabledWebView;
import org.puremvc.java.interfaces.INotification;

/**
 * Besides mediating view notifications, implements the IabUtil callback set: onBillingInitialized,
 * onBillingConnected, onProductPurchased and onBillingError drive the purchase and subscription
 * flow started from the page.
 */
public class v_WebView extends BaseView implements IabHandler {
    /**
     * private/public const
     *******************************/
    private static final String _SAVE_USER = "/user/saveUserData?uid=";
    /**
     * JS callback names and offline content type tags kept as constants; the methods below build
     * callback calls from names the page passes in instead.
     */
    private static final String _OFFLINE_PLAY_COMPLETE_CALL_BACK = "audioPlayCompleteCallback";

    private static final String _OFFLINE_UPDATE_CURRENT_TIME = "updateCurrTime";
    private static final String _OFFLINE_UPDATE_TOTAL_TIME = "updateTotalTime";
    private static final String _OFFLINE_UPDATE_CURRENT_NUM = "updateCurrNum";

    private static final String _OFFLINE_TYPE_ESSAY = "essay";
    private static final String _OFFLINE_TYPE_EXPLANATION = "explanation";

    private static final String _OFFLINE_TYPE_WORD_PREVIEW = "preview";
    private static final String _OFFLINE_TYPE_WORD_SENTENCE = "sentence";

    /**
     * Request code shared by the storage permission request in downloadPackage and the check in
     * onRequestPermissionsResult; both sides must keep the same value, or a download parked while
     * waiting for permission is never resumed.
     */
    private static final int _EXTERNAL_STORAGE_CODE = 5566;

    /**
     * private var
     *******************************/
    private VideoEnabledWebView _vueWebView;
    /**
     * Built once and reused by later initWebView calls, which only re-attach the fullscreen
     * listener and reassign it to the freshly looked-up WebView.
     */
    private VideoEnabledWebChromeClient _vueWebChromeClient;
    public SweetAlertDialogUtil _currentLoading;

    /**
     * Pending downloads, one map per enqueued file: "path" holds the absolute destination String
     * and "id" the Long returned by DownloadManager.enqueue. queryDownloadStatus removes an entry
     * once its download has succeeded or failed.
     */
    private List<HashMap<String, Object>> _downloadReferenceList;
    /**
     * Set when any file is enqueued and cleared after queryDownloadStatus finds the pending list
     * empty, so the completion toast appears once per batch rather than once per file.
     */
    private boolean _isDownLoading;

    /**
     * App-specific external files directory, assigned in CreateView; every lesson path below is
     * built as fileEx/lesson/<type>/<id>/..., so the download and delete methods depend on
     * CreateView having run.
     */
    private File fileEx;

    /**
     * Replaced with an empty map by clearOffline and not read by any method in this class.
     */
    private HashMap<String, File[]> _offlineFileMap;
    /**
     * Saved playback positions in milliseconds, keyed by the offline audio key; pauseAudio and
     * playAudioByTime write to it.
     */
    private HashMap<String, Integer> _offlinePlayTimeRecord;
    /**
     * Shared player for nativePlayVoiceUrl and the key-based offline controls (pauseAudio,
     * stopAudio, forwardAudio, rewindAudio, playAudioByTime); its completion listener is installed
     * in CreateView.
     */
    private MediaPlayer _mediaPlayer;

    /**
     * False from CreateView until onBillingConnected reports a live connection; iabPurchaseVue and
     * iabSubscribeVue check it before starting a purchase and otherwise show an error alert.
     */
    private boolean _isReadyIab;
    /**
     * The subscribe request body plus its "callback" entry, kept from iabSubscribeVue until the
     * billing result is handled; onBillingError and JSON failures reset it to null.
     */
    private JSONObject _subscribeObject;

    /**
     * View data handed over by OpenView; CreateView reads its "backUrl", "offline" and "mode"
     * entries.
     */
    private m_ViewManager.m_ViewData _viewData;

    /**
     * Key the offline audio controls must match before they act on _mediaPlayer; CreateView and
     * clearOffline reset it to "".
     */
    private String _offlinePlayerKey;
    /**
     * JS function called once when _mediaPlayer finishes; cleared after firing so a later
     * completion cannot call it again.
     */
    private String _audioPlayCompleteCallBack;
    /**
     * Package JSON kept while the storage permission request is pending; "" means nothing is
     * waiting.
     */
    private String _downloadPackageData;
    private String _offlineType;

    private JSONObject loginObject;

    /**
     * "vue" or "web"; several callbacks (audio completion, TTS done, billing results) reach the
     * page only while this is "vue".
     */
    private String _currMode = "";
    /**
     * One-shot back target reported by checkBack and then cleared; CreateView sets it to "Intro"
     * on a first launch.
     */
    private String _vueBackUrl = "";

    /**
     * Player driven by playPlayer, pausePlayer, Forward, Rewind, slideSeekBar and setPlayerSpeed;
     * on completion it notifies onCompletedMission() and restarts when isLoopPlay is true.
     */
    private MediaPlayer _nativePlayer;
    /**
     * Sound effect player; loadCorrectAudioVue and loadErrorAudioVue release it and replace it on
     * each call.
     */
    private MediaPlayer _itemMediaPlayer;
    private String currentPlayerVid = "";
    private int _currPlayIndex;

    /**
     * Created once in CreateView with its language set to US English once the engine reports
     * success; textToSpeech queues speech on it.
     */
    private TextToSpeech _tts;

    /**
     * JS function called by the utterance listener's onDone; textToSpeech overwrites it on each
     * call and nativeStopVoice clears it.
     */
    private String _ttsCallback;

    private AFInAppEvent afInAppEvent;

    private String tempResults;

    /**
     * function
     *******************************/
    public v_WebView(String _mediatorName, Object _viewComponent) {
        // The mediator name argument is ignored and "a_WebView" is always used, which keeps the
        // registered name in line with the "a_WebView_*" notification names handled below.
        super("a_WebView", _viewComponent);
    }

    /**
     * Registered in onResume for DownloadManager.ACTION_DOWNLOAD_COMPLETE and removed in onPause;
     * any completion triggers a rescan of the whole pending list instead of looking up the
     * finished id.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queryDownloadStatus();
        }
    };
    /**
     * JS function run when the system back button is pressed; set by setOnBack, and onBackPressed
     * falls back to "onBack" when it is empty.
     */
    private String callback = "";
    private IabUtilMode tempResult = null;

    /**
     * Subscribe callback copied from _subscribeObject in onProductPurchased, so
     * googlePlayOrderGetSubscriptionResult can still report an error.
     */
    private String tempCallback = "";
    /**
     * Written by getMediaPlayerCurrent with _nativePlayer's position in milliseconds.
     */
    private int tempCurrentPosition = 0;
    /**
     * Extra detail sent by addErrorOnUserAct; while it is null that method sends nothing.
     */
    private JSONObject addJsonObj = null;




    /**
     * Every name here must also appear as a case in handleNotification to have an effect;
     * "a_WebView_create" and "a_WebView_send_session_data" are subscribed but have no case, so
     * they are received and ignored.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "a_WebView_register",
                "a_WebView_open",
                "a_WebView_close",
                "a_WebView_create",
                "a_WebView_back",
                "a_WebView_on_back_pressed",
                "a_WebView_on_resume",
                "a_WebView_on_pause",
                "a_WebView_on_destroy",
                "a_WebView_on_activity_result",
                "a_WebView_on_request_permissions_result",
                "a_WebView_add_myself_product_history_result",
                "a_WebView_send_session_data",
                "a_WebView_save",
                "a_WebView_update",
                "a_WebView_native_open_web_view",
                "a_WebView_office_down_load",

                "a_WebView_post_history_user_act_open_result",
                "a_WebView_post_history_user_act_cancel_result",
                "a_WebView_post_history_user_act_complete_result",
                "a_WebView_post_history_user_act_fail_result",
                "a_WebView_google_play_order_get_subscriptions_result"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        // Dispatches on the notification name: view commands go to the BaseView overrides,
        // activity lifecycle events to the private on* handlers, and server replies (the *_result
        // names) to the handlers that continue the download, purchase and history flows.
        switch (notification.getName()) {
            case "a_WebView_register": {
                registerView(notification.getBody());
                break;
            }
            case "a_WebView_open": {
                // Stores the m_ViewData body as _viewData, which CreateView later reads to pick
                // the mode and start page.
                OpenView(notification.getBody(),"a_WebView",getActivity());
                break;
            }
            case "a_WebView_close": {
                CloseView(notification.getBody(),"a_WebView");
                break;
            }
            case "a_WebView_back": {
                BackView(notification.getBody(),"a_WebView",getActivity());
                break;
            }
            case "a_WebView_on_back_pressed":
                onBackPressed();
                break;
            case "a_WebView_on_resume":
                onResume();
                break;
            case "a_WebView_on_pause":
                onPause();
                break;
            case "a_WebView_on_destroy":
                onDestroy();
                break;
            case "a_WebView_on_activity_result":
                onActivityResult(notification.getBody());
                break;
            case "a_WebView_on_request_permissions_result":
                onRequestPermissionsResult(notification.getBody());
                break;
            case "a_WebView_add_myself_product_history_result":
                addMySelfProductHistoryResult(notification.getBody());
                break;
            case "a_WebView_save": {
                saveView();
                break;
            }
            case "a_WebView_update": {
                updateView(notification.getBody());
                break;
            }
            case "a_WebView_native_open_web_view": {
                nativeOpenWebView(notification.getBody());
                break;
            }
            case "a_WebView_office_down_load": {
                // The body must be the package JSON String; the int argument is not read by
                // downloadPackage.
                downloadPackage(notification.getBody(), 0);
                break;
            }
            case "a_WebView_post_history_user_act_open_result": {
                postHistoryUserActOpenResult(notification.getBody());
                break;
            }
            case "a_WebView_post_history_user_act_complete_result": {

                postHistoryUserActCompleteResult(notification.getBody());
                break;
            }
            case "a_WebView_post_history_user_act_cancel_result": {
                postHistoryUserActCancelResult(notification.getBody());
                break;
            }
            case "a_WebView_post_history_user_act_fail_result": {
                postHistoryUserActFailResult(notification.getBody());
                break;
            }
            case "a_WebView_google_play_order_get_subscriptions_result": {
                googlePlayOrderGetSubscriptionResult(notification.getBody());
                break;
            }
        }
    }



    /**
     * Final step of a subscription: the server's reply to the lookup sent by onProductPurchased.
     * On success it takes startTime, latestOrderId and lineItems[0].expiryTime and, together with
     * ptid and price from _subscribeObject, records the purchase through addMySelfProductHistory.
     * On error it reports error_message to tempCallback.
     */
    private void googlePlayOrderGetSubscriptionResult(Object body) {

        if (body == null || !(body instanceof RestApiModel)) return;

        RestApiModel restApiModel = (RestApiModel) body;

        if (restApiModel == null || restApiModel.data == null) return;
        String errorCode = JObjectUtil.GetString(restApiModel.data, "error_code");
        String errorMessage = JObjectUtil.GetString(restApiModel.data, "error_message");

        // An empty error_code is treated as success; any other value goes to the else branch.
        if (errorCode.isEmpty()) {

            String startTime = JObjectUtil.GetString(restApiModel.data, "startTime");
            String latestOrderId = JObjectUtil.GetString(restApiModel.data, "latestOrderId");
            String expiryTime = "";
            JSONArray lineItems = JObjectUtil.GetJArray(restApiModel.data, "lineItems");

            // Without at least one line item there is no expiry time, so no history record is sent
            // and the page is not called back on this path.
            if (lineItems != null && lineItems.length() > 0) {
                try {
                    JObjectUtil.GetString((JSONObject) lineItems.get(0), "productId");
                    expiryTime = JObjectUtil.GetString((JSONObject) lineItems.get(0), "expiryTime");

                    // If the subscribe request has already been cleared there is no ptid or price
                    // to record, so the flow stops here without any callback.
                    if (_subscribeObject == null) return;
                    String ptid = JObjectUtil.GetString(_subscribeObject, "ptid");
                    String price = JObjectUtil.GetString(_subscribeObject, "price");

                    String iapType = "subscription";
                    String device = "android";
                    addMySelfProductHistory(new JSONObject()
                            .put("uid", GlobalData.UID())
                            .put("token", GlobalData.TOKEN())
                            .put("device", device)
                            .put("price", price)
                            .put("ptid", ptid)
                            .put("iapType", iapType)
                            .put("order_no", latestOrderId)
                            .put("purchaseDate", startTime)
                            .put("expiresDate", expiryTime));

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }
        else{
            // The message is wrapped in single quotes inside the script, so backslashes are
            // doubled first and then quotes escaped; the message It's becomes It\'s. Reversing the
            // order would double the backslash just added in front of the quote.
            final String finalErrorMessage = errorMessage;
            getActivity().runOnUiThread(() -> {

                if(_currMode.equals("vue")) {
                    _vueWebView.evaluateJavascript(tempCallback+ "('"+ finalErrorMessage.replace("\\", "\\\\").replace("'", "\\'") +"')",null);
                }
            });
        }
    }

    /**
     * Body is a map built from Activity.onRequestPermissionsResult with "requestCode" (Integer)
     * and "grantResults" (int[]); a missing request code unboxes to a caught NullPointerException
     * and leaves 0, which matches nothing.
     */
    private void onRequestPermissionsResult(Object body) {
        if (body == null) return;

        HashMap<String, Object> map = (HashMap<String, Object>) body;

        int requestCode = 0;
        try {
            requestCode = (Integer) map.get("requestCode");
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }

        int[] grantResults = (int[]) map.get("grantResults");

        if (requestCode == _EXTERNAL_STORAGE_CODE) {
            // Only the first result is checked; it belongs to WRITE_EXTERNAL_STORAGE, the first
            // entry in the array downloadPackage requests. A denial leaves the parked JSON unused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resumes the download parked in _downloadPackageData by downloadPackage.
                downloadPg(_downloadPackageData);
            }
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, so the catch covers a pause with no
     * matching resume; the page's audio is paused only if it has registered a pause callback
     * through setPauseVueAudio.
     */
    private void onPause() {
        try {
            if (receiver != null)
                getActivity().unregisterReceiver(receiver);
        } catch (Exception err) {
            err.printStackTrace();
        }
       if(!mCallback.equals(""))
           pauseVueAudio();

    }

    /**
     * Queries before re-registering because downloads that finished while paused sent their
     * broadcast when no receiver was listening.
     */
    private void onResume() {
        queryDownloadStatus();
        try {
            if (receiver != null)
                getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Back handling is delegated to the page: it runs the function registered through setOnBack,
     * or onBack() when none was set.
     */
    private void onBackPressed() {
        if(callback.equals("")){
            callback = "onBack";
        }
        getActivity().runOnUiThread(()->{
            _vueWebView.evaluateJavascript(callback+"()",null);
        });
    }

    /**
     * Nothing happens for a null body; InitView always returns true, so a non-null body always
     * runs InitView followed by CreateView.
     */
    @Override
    public boolean registerView(Object body) {
        if (body != null) {
            super.registerView(body);
            if (InitView(null))
            {
                CreateView(null);
            }
        }
        return true;
    }

    @Override
    public boolean InitView(Object body) {
        super.InitView(body);
        initWebView();
        return true;
    }

    /**
     * Binds the layout's WebView and configures it; on a repeat call the old instance first drops
     * its "android" interface and child views. The methods exposed through addJavascriptInterface
     * are called on a WebView background thread, which is why most of them post to runOnUiThread
     * before touching views or calling evaluateJavascript.
     */
    private void initWebView() {
        if (_vueWebView != null) {
            _vueWebView.removeJavascriptInterface("android");
            _vueWebView.removeAllViews();
        }

        _vueWebView = getActivity().findViewById(R.id.vue_webView);

        View nonVideoLayout = getActivity().findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = getActivity().findViewById(R.id.videoLayout);

        if (_vueWebChromeClient == null) {
            // The chrome client swaps the page between nonVideoLayout and videoLayout when a video
            // enters fullscreen; console messages are logged only in debug builds and are marked
            // as handled by returning true.
            _vueWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, _vueWebView) {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (GlobalData.IS_DEBUG)
                        Log.d("Console", String.format("%s @ %d: %s", consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId()));

                    return true;
                }
            };
        }

        // Besides changing orientation and window flags, reports the new state to the page through
        // videoJsCallback with 'Y' for entering fullscreen and 'N' for leaving it.
        _vueWebChromeClient.setOnToggledFullscreen(fullscreen -> {
            // fullscreen video switches to landscape and hides the system bars
            if (fullscreen) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

                getActivity().getWindow().setAttributes(attrs);

                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                getActivity().runOnUiThread(() -> {
                    _vueWebView.evaluateJavascript(videoJsCallback +"('Y')",null);
                });
            } else {
                // Leaving fullscreen clears FLAG_FULLSCREEN with a bitwise AND of its complement,
                // so other window flags stay as they were.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

                getActivity().getWindow().setAttributes(attrs);

                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
                getActivity().runOnUiThread(() -> {
                    _vueWebView.evaluateJavascript(videoJsCallback +"('N')",null);
                });
            }
        });


        _vueWebView.setWebChromeClient(_vueWebChromeClient);

        WebSettings settings = _vueWebView.getSettings();

        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMinimumFontSize(1);

        // Replaces the WebView's default user agent, so every request from this view carries
        // exactly this string.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/41.0.2228.0 Mobile Safari/535.19 obvoza webview");

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // 必要資料
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Allows media to start without a tap, so playback started by a script call from native
        // code is not blocked.
        settings.setMediaPlaybackRequiresUserGesture(false);
        //設定文字大小倍率
        settings.setTextZoom(100);

        // Exposes every @JavascriptInterface method of this object to page scripts as
        // window.android.
        _vueWebView.addJavascriptInterface(this, "android");

        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            // disable Safe Browsing
            settings.setSafeBrowsingEnabled(false);
        }
        // Renders the WebView on a hardware layer.
        _vueWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Remote debugging of WebView contents is turned on only in debug builds; this is a static
        // setting that affects every WebView in the app.
        WebView.setWebContentsDebuggingEnabled(GlobalData.IS_DEBUG);
        initWebSettings();
    }

    /**
     * Alternative settings profile with caching off and file access on; it re-adds the same
     * "android" interface.
     */
    private void initVueWebSettings() {
        WebSettings webSettings = _vueWebView.getSettings();

        webSettings.setMinimumFontSize(1);
        _vueWebView.requestFocusFromTouch();
        webSettings.setJavaScriptEnabled(true);

        //給JS的名稱
        _vueWebView.addJavascriptInterface(this, "android");

        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);

        // 必要資料
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.supportMultipleWindows();
        webSettings.setSupportMultipleWindows(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(false);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setNeedInitialFocus(true);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setNeedInitialFocus(true);

        //Set the character encoding
        webSettings.setDefaultTextEncodingName("UTF-8");

        webSettings.setAllowUniversalAccessFromFileURLs(true);
    }

    /**
     * JS function name set by the page and called with 'Y' or 'N' when fullscreen video toggles.
     */
    String videoJsCallback = "";

    @JavascriptInterface
    public void setVideoJsCallback(String callback) {
        videoJsCallback = callback;
    }

    /**
     *
     * Turn on/turn off looping of the native player.
     * @param mode: loop play mode
     */
    @JavascriptInterface
    public void setLoopPlay(boolean mode){
        isLoopPlay = mode;
    }

    /**
     * Pause callback registered by setPauseVueAudio; onPause calls it only when it is non-empty.
     */
    private String mCallback = "";
    private boolean isPlaying = false;
    private boolean isLoopPlay = false;

    /**
     *
     * Set the JS callback that pauses vue audio
     */
    @JavascriptInterface
    public void setPauseVueAudio(String data, String callback){
        // Only the callback is stored; the data argument is not read.
        mCallback = callback;
    }

    /**
     * Posts to the UI thread because evaluateJavascript must run there, and onPause reaches this
     * through a notification.
     */
    public void pauseVueAudio(){
        getActivity().runOnUiThread(() ->{
            _vueWebView.evaluateJavascript(mCallback+"()",null);
        });
    }

    @JavascriptInterface
    public void setOnBack(String title,String type){
        callback = type;
    }

    @JavascriptInterface
    public void setNativeListener(String type){
    }

    @JavascriptInterface
    public void setIsInitial(String title,boolean isInitial){
    }

    /**
     * Streams the URL through _mediaPlayer; prepare() is synchronous, so this bridge call blocks
     * until the source is ready. Completion reaches callBack through the listener set in
     * CreateView, and an IOException sends callBack('fail') instead.
     */
    @JavascriptInterface
    public void nativePlayVoiceUrl(String url, String callBack) {//play audio_url
            if (url == null || url.isEmpty() || _mediaPlayer == null) return;



            _audioPlayCompleteCallBack = callBack;
            // reset() returns the player to the Idle state, which setDataSource requires; it is
            // called whether or not audio was playing.
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.stop();
                _mediaPlayer.reset();
            }
            try {
                _mediaPlayer.reset();
                _mediaPlayer.setDataSource(url);
                _mediaPlayer.prepare();
                _mediaPlayer.start();
            } catch (IOException e) {
                getActivity().runOnUiThread(() -> {
                    _vueWebView.evaluateJavascript(callBack + "('fail')", null);
                });
                e.printStackTrace();
            }
    }
    @JavascriptInterface
    public void stopCurrAudio(){


    }

    /**
     * When there is no connection the offline dialog is shown and the current page stays loaded
     * instead of a failed load replacing it.
     */
    private void loadUrl(String url) {
        log("web loadUrl url : " + url);
        if (!this.checkNetwork()) {

            OfflineDialog.GetInstance(getActivity()).show();
        } else {
            _vueWebView.loadUrl(url);
        }
    }

    /**
     * Loads the bundled asset page named by R.string.first_view when GlobalData.IS_LOCAL() is set,
     * otherwise the remote root built as <vue_protocol>://<vue_domain>.
     */
    private void initVue() {
        if (_vueWebView == null) return;

        log("initVue IS_LOCAL : " + GlobalData.IS_LOCAL());

        if (GlobalData.IS_LOCAL()) {
            _vueWebView.loadUrl("file:///android_asset/"+getActivity().getString(R.string.first_view));
        }
        else{
            final String REMOTE_URL = getActivity().getString(R.string.vue_protocol)+"://"+getActivity().getString(R.string.vue_domain);
            _vueWebView.loadUrl(REMOTE_URL);
        }
    }

    /**
     * Resets per-view state, creates or resets the players and TTS, chooses the mode and back
     * target from _viewData, starts billing and loads the page. Early returns for offline cases
     * skip the billing setup and the page load, leaving the WebView on whatever it showed before.
     */
    @Override
    public boolean CreateView(Object body) {
        super.CreateView(body);

        // Lesson downloads and the share image live under this directory.
        fileEx = getActivity().getExternalFilesDir(null);

        _currPlayIndex = 0;
        _offlinePlayerKey = "";
        _audioPlayCompleteCallBack = "";
        _downloadPackageData = "";
        _offlineType = "";

        // Existing players are reset to Idle instead of being recreated, so one instance survives
        // repeated CreateView calls until onDestroy releases it.
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
        } else {
            _mediaPlayer.reset();
        }
        if(_itemMediaPlayer == null){
            _itemMediaPlayer = new MediaPlayer();
        }else{
            _itemMediaPlayer.reset();
        }
        if(_nativePlayer == null){
            _nativePlayer = new MediaPlayer();
        }else{
            _nativePlayer.reset();
        }

        if (_offlinePlayTimeRecord == null) {
            _offlinePlayTimeRecord = new HashMap<>();
        } else {
            _offlinePlayTimeRecord.clear();
        }

        // Stop and reset come before the callback so the player is Idle again when the page
        // reacts, for example by starting the next clip.
        _mediaPlayer.setOnCompletionListener((mediaPlayer) -> {
            _mediaPlayer.stop();
            _mediaPlayer.reset();
            if (_audioPlayCompleteCallBack != null && !_audioPlayCompleteCallBack.isEmpty()) {
                //complete audio
                getActivity().runOnUiThread(() -> {
                    if ("vue".equals(_currMode)) {
                        _vueWebView.evaluateJavascript(_audioPlayCompleteCallBack + "()", null);
                    }
                    _audioPlayCompleteCallBack = "";
                });
            }
        });

        // Each completion notifies the page; with isLoopPlay set the same clip is restarted from
        // the completed state.
        _nativePlayer.setOnCompletionListener((mediaPlayer) -> {
            getActivity().runOnUiThread(() -> {
                if ("vue".equals(_currMode)) {
                    _vueWebView.evaluateJavascript("onCompletedMission()", null);
                }
            });
            if(isLoopPlay){
                mediaPlayer.start();
            }
        });

        // Returning false tells MediaPlayer the error was not handled, so it also calls the
        // completion listener above, and the page receives onCompletedMission() after an error as
        // well.
        _nativePlayer.setOnErrorListener((mediaPlayer, i, i1) -> {
            return false;
        });

        _isDownLoading = false;
        if (_downloadReferenceList == null) {
            _downloadReferenceList = new ArrayList<>();
        } else {
            _downloadReferenceList.clear();
        }

        if (_tts == null) {
            // Initialization is asynchronous; the language is set only when the engine reports
            // SUCCESS and is left at its default otherwise.
            _tts = new TextToSpeech(getActivity(), status -> {
                if (status == TextToSpeech.SUCCESS) {
                    _tts.setLanguage(Locale.US);
                }
            });
        }

        // onDone fires for each finished utterance, including those queued by textToSpeech, and
        // calls the current _ttsCallback only in vue mode.
        _tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onDone(String s) {
                if (_ttsCallback != null && !_ttsCallback.isEmpty()) {
                    getActivity().runOnUiThread(() -> {
                        if ("vue".equals(_currMode)) {
                            _vueWebView.evaluateJavascript(_ttsCallback + "()", null);
                        }
                    });
                }
            }

            @Override
            public void onError(String s) {
            }
        });

        JSONObject data = null;

        String url = "";
        String backUrl = "";
        String offline = "";

        // Keys read from the view data: "backUrl" (path on the web domain), "offline" (contains
        // "Y" when offline) and "mode" ("vue" or "web").
        if (_viewData != null && _viewData.getData() != null) {
            data = _viewData.getData();
            backUrl = JObjectUtil.GetString(data, "backUrl");
            offline = JObjectUtil.GetString(data, "offline");
            _currMode = JObjectUtil.GetString(data, "mode");
        }

        // No mode means a fresh start: vue mode is used, and on the first launch the app is marked
        // as opened, the activation events are logged and the page is sent to "Intro" through
        // checkBack.
        if (_currMode.isEmpty()) {
            _currMode = "vue";

            if (ApplicationState.getInstance(getActivity()).checkFirstOpenApp()) {
                ApplicationState.getInstance(getActivity()).OpenApp();
                new AFInAppEvent(getActivity()).afFirstOpen();
                AppEventsLogger.newLogger(getActivity()).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);

                _vueBackUrl = "Intro";
            } else {
                _vueBackUrl = "";
            }

        } else if (_currMode.equals("vue")) {
            _vueBackUrl = backUrl;
        }



        // An explicit backUrl is appended to <protocol>://<webview_domain>; otherwise the offline
        // and test-web-view flags can end the method here by showing the offline dialog, and
        // normal launches choose between "/intro" and the saveUserData path.
        if (backUrl != null && !backUrl.isEmpty()) {
            url = getActivity().getString(R.string.protocol) + "://"+getActivity().getString(R.string.webview_domain)+backUrl;
        } else {
            if (!offline.isEmpty() && offline.contains("Y")) {
                OfflineDialog.GetInstance(getActivity()).show();
                return true;
            }

            if (GlobalData.IS_TEST_WEB_VIEW()) {
                if (GlobalData.IS_OFFLINE()) {
                    OfflineDialog.GetInstance(getActivity()).show();
                    return true;
                } else {

                    if (!GlobalData.WEB_VIEW_SCHEME().isEmpty()) {

                        url = getActivity().getString(R.string.protocol) + "://"+getActivity().getString(R.string.webview_domain)+GlobalData.WEB_VIEW_SCHEME();
                    }
                }
            } else {
                if (ApplicationState.getInstance(getActivity()).checkFirstOpenApp()) {
                    ApplicationState.getInstance(getActivity()).OpenApp();
                    url = getActivity().getString(R.string.protocol) + "://"+getActivity().getString(R.string.webview_domain)+"/intro";
                    new AFInAppEvent(getActivity()).afFirstOpen();
                    AppEventsLogger.newLogger(getActivity()).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
                } else {
                    // Example: UID "u1" and token "t1" give
                    // <protocol>://<webview_domain>/user/saveUserData?uid=u1&token=t1.
                    url = getActivity().getString(R.string.protocol) + "://"+getActivity().getString(R.string.webview_domain)+_SAVE_USER + GlobalData.UID()+"&token="+GlobalData.TOKEN();
                }
            }
        }

        if (GlobalData.IS_DEBUG)
            Log.d(getMediatorName(), "url ==== " + url);

        // Billing is marked unready before Init; readiness returns through onBillingInitialized,
        // which calls Connection, which in turn calls onBillingConnected.
        _isReadyIab = false;
        IabUtil.getInstance().SetIsShowLog(false);
        IabUtil.getInstance().Init(getActivity(), this);

        // Loads the start page; in vue mode with a signed-in user the saveUserData URL with
        // url=vue is loaded right after and replaces it.
        initVue();

        if ("vue".equals(_currMode)) {
            _vueWebView.setVisibility(View.VISIBLE);
            if (!GlobalData.UID().isEmpty()) {

                loadUrl(getActivity().getString(R.string.protocol)+"://"+getActivity().getString(R.string.webview_domain)+ _SAVE_USER + GlobalData.UID()+"&token="+GlobalData.TOKEN()+"&url=vue");
            }
        }

        if (afInAppEvent == null) {
            afInAppEvent = new AFInAppEvent(getActivity());
        }
        // Resets the stored "web_dont_show_update" flag to "N" on every view creation.
        ApplicationState.getInstance(getActivity()).saveData("web_dont_show_update", "N");
        return true;
    }

    /**
     * Shows a one-button alert whose button only dismisses the dialog.
     */
    private void errorAlert(String title, String message, String positive) {
        new CocoaDialog.Builder(getActivity(), CocoaDialogStyle.alert)
                .setTitle(title)
                .setMessage(message)
                .addAction(new CocoaDialogAction(positive, CocoaDialogActionStyle.normal, Color.rgb(75, 200, 174),
                        cocoaDialog -> {
                        }))
                .build()
                .show();
    }

    @Override
    public boolean OpenView(Object body,String viewName,Activity activity) {
        super.OpenView(body,viewName,activity);
        if (body != null) {
            // Any non-null body is cast, so it must be an m_ViewManager.m_ViewData or a
            // ClassCastException is thrown.
            _viewData = (m_ViewManager.m_ViewData) body;
        }
        return true;
    }

    @Override
    public boolean BackView(Object body,String viewName,Activity activity) {
        super.BackView(body,viewName,activity);
        return true;
    }

    @Override
    public boolean CloseView(Object body,String viewName) {
        super.CloseView(body,viewName);
        return true;
    }

    /**
     * Removing the mediator also finishes the hosting activity.
     */
    @Override
    public void onRemove() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Releases all three players and nulls them, so the null checks in the player methods return
     * early afterwards; the TTS engine is stopped and shut down, and billing is torn down.
     */
    private void onDestroy() {
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_itemMediaPlayer != null) {
            _itemMediaPlayer.release();
            _itemMediaPlayer = null;
        }
        if (_nativePlayer != null) {
            _nativePlayer.release();
            _nativePlayer = null;
        }

        if (_tts != null) {
            _tts.stop();
            _tts.shutdown();
        }

        IabUtil.getInstance().Destroy();
    }

    /**
     * The view component is the hosting Activity; a null component gives null, and the callers
     * that dereference it then throw.
     */
    public Activity getActivity() {

        if (viewComponent == null) return null;

        return (Activity) viewComponent;
    }

    /**
     * Clears the sign-in state everywhere it is kept (Firebase, the Facebook LoginManager, the
     * stored "cid", the sign-in and learn timers and the global user fields), then calls the
     * page's signOut() and loads saveUserData with no uid.
     */
    @JavascriptInterface
    public void signOut() {
        getActivity().runOnUiThread(() -> {
            FirebaseAuth.getInstance().signOut();
            LoginManager.getInstance().logOut();
            ApplicationState.getInstance(getActivity()).saveData("cid", "");
            BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.SIGNIN_KEY);
            BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.LEARN_KEY);
            GlobalData.UID("");
            GlobalData.EMAIL("");
            GlobalData.PHONE("");
            GlobalData.COUNTRY_CODE("");
            GlobalData.USER(null);
            _vueWebView.evaluateJavascript("signOut()",null);
            loadUrl(getActivity().getString(R.string.protocol)+"://"+getActivity().getString(R.string.webview_domain)+_SAVE_USER);
        });
    }

    /**
     * Same clearing as signOut, but the page is neither called back nor reloaded.
     */
    @JavascriptInterface
    public void clearUser(){
        getActivity().runOnUiThread(() -> {
            FirebaseAuth.getInstance().signOut();
            LoginManager.getInstance().logOut();
            ApplicationState.getInstance(getActivity()).saveData("cid", "");
            BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.SIGNIN_KEY);
            BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.LEARN_KEY);
            GlobalData.USER(null);
            GlobalData.UID("");
            GlobalData.EMAIL("");
            GlobalData.PHONE("");
            GlobalData.COUNTRY_CODE("");
        });
    }

    /**
     * Asks the view manager to open the native login view in web mode with an empty login type;
     * backUrl is passed through for the return trip.
     */
    @JavascriptInterface
    public void openLoginView(String backUrl) {
        JSONObject json = new JSONObject();
        try {
            json.put("backUrl", backUrl);
            json.put("type","");
            json.put("mode","web");
            sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_Login", "none", json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * As the single-argument form, but passes the caller's login type through.
     */
    @JavascriptInterface
    public void openLoginView(String backUrl, String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("backUrl", backUrl);
            json.put("type", type);
            json.put("mode","web");
            sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_Login", "none", json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * backUrl goes into the query string without encoding; "/home" gives
     * /user/saveUserData?uid=<UID>&url=/home&token=<TOKEN>. An empty or null backUrl opens
     * nothing.
     */
    @JavascriptInterface
    public void openFillUserDataView(String backUrl) {
        if (backUrl == null || backUrl.isEmpty()) return;
        JSONObject json = new JSONObject();
        try {
            json.put("backUrl", "/user/saveUserData?uid="+GlobalData.UID() +"&url="+backUrl+"&token="+GlobalData.TOKEN());
            json.put("mode","web");
            sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_Information", "none", json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public void languageChange(String lang) {

        GlobalData.CURRENT_LANGUAGE(lang);
    }

    /**
     * Inflates the custom toast layout into a centred short Toast; the Toast is built with the
     * application context from FacebookSdk. queryDownloadStatus also uses this for its completion
     * message.
     */
    @JavascriptInterface
    public void messageAlert(String title, String message) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.modal_custom_toast, (ViewGroup) getActivity().findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(FacebookSdk.getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }



    /**
     * Stops both the audio player and speech. _ttsCallback is cleared before stop, so no later
     * onDone forwards a completion to the page.
     */
    @JavascriptInterface
    public void nativeStopVoice() {

        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _mediaPlayer.stop();
            _mediaPlayer.reset();
        }

        if (_tts.isSpeaking()) {
            _ttsCallback = "";
            _tts.stop();
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, usually the browser.
     */
    @JavascriptInterface
    public void openWeb(String url) {
        if (url == null || url.isEmpty()) return;

        Uri uri = Uri.parse(url);
        if (uri != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(browserIntent);
        }
    }

    @JavascriptInterface
    public void resetMediaPlayer() {
        // Both players go back to Idle, so any playing sound stops and needs a new data source
        // before it can play again.
        _mediaPlayer.reset();
        _itemMediaPlayer.reset();
    }

    /**
     * From Android 13 the storage permission check is skipped and the download starts at once. On
     * older versions without the permission, the request is asynchronous, so the JSON is parked in
     * _downloadPackageData for onRequestPermissionsResult to resume.
     */
    @JavascriptInterface
    public void downloadPackage(String json) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            _downloadPackageData = "";
            downloadPg(json);
        } else {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //download...
                _downloadPackageData = "";
                downloadPg(json);
            } else {
                //is require read/write permission
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                getActivity().requestPermissions(permissions, _EXTERNAL_STORAGE_CODE);
                _downloadPackageData = json;
            }
        }


    }

    /**
     * Input shape: {"record":[{"lsid":..,"type":..,"audio_url":[{"url":..,"name":..}],...}]}. For
     * each record it writes the metadata to lesson/<type>/<lsid>/data/data and enqueues each audio
     * file to lesson/<type>/<lsid>/file/<name>, tracking each one in _downloadReferenceList. Parse
     * or write errors stop processing of the remaining records.
     */
    private void downloadPg(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = JObjectUtil.GetJArray(jsonObject, "record");

            Activity localActivity = getActivity();
            DownloadManager manager = null;
            manager = (DownloadManager) localActivity.getSystemService(Context.DOWNLOAD_SERVICE);

            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {

                    JSONObject unitObject = array.getJSONObject(i);
                    if (unitObject == null) continue;

                    String lsid = JObjectUtil.GetString(unitObject, "lsid");
                    String type = JObjectUtil.GetString(unitObject, "type");

                    String saveDir = "/lesson/" + type + "/" + lsid +"/data";
                    // Checks the resolved path stays under fileEx/lesson before anything is
                    // created, so a type or lsid such as "../x" is skipped instead of writing
                    // outside it.
                    if (!isInsideLessonDir(fileEx.getAbsolutePath()+saveDir+"/data")) continue;
                    if (!createDir(fileEx.getAbsolutePath()+saveDir)) continue;

                    //create json data file
                    String jsonDataPath = fileEx.getAbsolutePath()+"/lesson/" + type + "/" + lsid +"/data/data";
                    JSONArray audioArray = JObjectUtil.GetJArray(unitObject, "audio_url");
                    // The audio count is stored as a string before audio_url is removed; three
                    // entries give "count":"3".
                    unitObject.put("count",String.valueOf(audioArray == null ? 0 : audioArray.length()));
                    unitObject.remove("audio_url");

                    // FileWriter without the append flag replaces any earlier metadata for this
                    // lesson.
                    FileWriter fileWriter = new FileWriter(jsonDataPath);
                    BufferedWriter br = new BufferedWriter(fileWriter);
                    br.write(filterJson(unitObject));
                    br.newLine();
                    br.close();

                    //audio
                    if (audioArray == null || audioArray.length() <= 0) continue;
                    for (int j = 0; j < audioArray.length(); j++) {
                        JSONObject audioObject = audioArray.getJSONObject(j);
                        String url = JObjectUtil.GetString(audioObject, "url");
                        String name = JObjectUtil.GetString(audioObject, "name");
                        if(url == null || url.isEmpty()) continue;
                        if(type == null || type.isEmpty()) continue;
                        if(name == null || name.isEmpty()) continue;

                        String state = fileEx.getAbsolutePath()+"/lesson/" + type + "/" + lsid + "/file/" +name;
                        // Audio file names are checked separately because a name like "../../x"
                        // could escape even when type and lsid are fine.
                        if (!isInsideLessonDir(state)) continue;

                         // Deletes any existing file at the destination before the new download is
                         // queued.
                         checkDeleteFile(state);

                        Uri uris = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(uris);
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        request.setAllowedOverRoaming(false);
                        request.setDestinationInExternalFilesDir(getActivity(), "lesson/" + type + "/" + lsid + "/file", name);
                        request.setTitle("Downloading " );
                        request.setDescription("Downloading " + name);
                        request.setVisibleInDownloadsUi(true);
                        // enqueue returns the id that queryDownloadStatus later uses to look up
                        // this download's status.
                        long id = manager.enqueue(request);
                        HashMap<String, Object> record = new HashMap<>();
                        record.put("path", fileEx.getAbsolutePath() + "/lesson/" + type + "/" + lsid + "/file/" + name);
                        record.put("id", id);
                        _downloadReferenceList.add(record);
                        _isDownLoading = true;
                    }
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. The separator is
     * appended so a sibling such as fileEx/lessons/x fails the prefix test and fileEx/lesson
     * itself is not counted as inside.
     */
    private boolean isInsideLessonDir(String path) {
        try {
            String base = new File(fileEx, "lesson").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true if the directory already exists or mkdirs created it; a regular file at the
     * path makes mkdirs fail, giving false.
     */
    private boolean createDir(String path) {
        File f = new File(path);
        boolean result;
        if (f.exists() && f.isDirectory()) {
            result = true;
        } else {
            try {
                result = f.mkdirs();
            } catch (SecurityException err) {
                return false;
            }
        }
        return result;
    }

    /**
     * Recursively removes the whole lesson/<type>/<key> tree, covering both the data and file
     * folders; empty arguments or a path outside fileEx/lesson do nothing.
     */
    @JavascriptInterface
    public void deletePackage(String type, String key) {
        if(key == null || key.isEmpty()) return;
        if(type ==null || type.isEmpty())return;

        String state = fileEx.getAbsolutePath()+"/lesson/"+type+"/"+key;
        if (!isInsideLessonDir(state)) return;
        File stateFile = new File(state);
        deleteAll(stateFile);

    }

    /**
     * Single-file version of downloadPg. The JSON gives url, type, key and name; the file
     * downloads to lesson/<type>/<key>/file/<name>, and the rest of the JSON, stripped by
     * filterJson, is saved as lesson/<type>/<key>/data/<name>.
     */
    @JavascriptInterface
    public void downloadFile(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            String url = JObjectUtil.GetString(jsonObject, "url");
            String type = JObjectUtil.GetString(jsonObject, "type");
            String key = JObjectUtil.GetString(jsonObject, "key");
            String name = JObjectUtil.GetString(jsonObject, "name");

            Activity localActivity = getActivity();
            DownloadManager manager = null;
            manager = (DownloadManager) localActivity.getSystemService(Context.DOWNLOAD_SERVICE);


            if (type == null || type.isEmpty()) return;
            if (key == null || key.isEmpty()) return;
            if (url == null || url.isEmpty()) return;

            String states = fileEx.getAbsolutePath()+"/lesson/"+type+"/"+ key +"/file/"+ name;
            if (!isInsideLessonDir(states)) return;
            // Both the download target and the metadata path are checked, because the same name is
            // used under file/ and data/.
            if (!isInsideLessonDir(fileEx.getAbsolutePath()+"/lesson/" + type + "/" + key +"/data/" + name)) return;

            checkDeleteFile(states);

            Uri uris = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uris);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setAllowedOverRoaming(false);
            request.setDestinationInExternalFilesDir(getActivity(), "lesson/"+type+"/"+ key+"/file", name);
            request.setTitle("Downloading ");
            request.setDescription("Downloading " + name);
            request.setVisibleInDownloadsUi(true);
            long id = manager.enqueue(request);
            HashMap<String, Object> record = new HashMap<>();
            record.put("path", fileEx.getAbsolutePath()+"/lesson/"+type+"/"+ key+"/file/"+ name);
            record.put("id", id);
            _downloadReferenceList.add(record);
            _isDownLoading = true;

            String saveDir = "/lesson/" + type + "/" + key +"/data";
            createDir(fileEx.getAbsolutePath() + saveDir);

            String jsonDataPath = fileEx.getAbsolutePath()+"/lesson/" + type + "/" + key +"/data/" + name;

            FileWriter fileWriter = new FileWriter(jsonDataPath, false);
            BufferedWriter br = new BufferedWriter(fileWriter);
            // filterJson removes url, key, type and name from jsonObject itself; this is safe here
            // because those values were already read into locals.
            br.write(filterJson(jsonObject));
            br.newLine();
            br.close();

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Strips the addressing keys (url, key, type, name) so the saved metadata holds only the
     * remaining content fields; it changes the object passed in and returns its JSON text.
     */
    private String filterJson(JSONObject body){

        if(body != null){
            if (body.has("url")) {
                body.remove("url");
            }

            if (body.has("key")) {
                body.remove("key");
            }

            if (body.has("type")) {
                body.remove("type");
            }

            if (body.has("name")) {
                body.remove("name");
            }
        }

        return body.toString();
    }

    /**
     * Deletes only a regular file; a directory at the same path is left alone.
     */
    private void checkDeleteFile(String path){
        File stateFile = new File(path);
        if(stateFile.isFile()){
            deleteAll(stateFile);
        }
    }

    /**
     * Removes one downloaded file and its metadata, then tries to remove file/, data/ and the key
     * folder in that order. Each folder goes only if it is empty by then, so the key folder is
     * removed only after both children are gone.
     */
    @JavascriptInterface
    public void deleteFile(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String key = JObjectUtil.GetString(jsonObject, "key");
            String type = JObjectUtil.GetString(jsonObject, "type");
            String name = JObjectUtil.GetString(jsonObject, "name");

            if (key == null || key.isEmpty()) return;
            if (type == null || type.isEmpty()) return;
            if (name == null || name.isEmpty()) return;

            // The key folder, the file and the metadata paths are all checked before anything is
            // deleted, so a bad name aborts the whole call.
            if (!isInsideLessonDir(fileEx.getAbsolutePath() + "/lesson/" + type + "/" + key)) return;
            if (!isInsideLessonDir(fileEx.getAbsolutePath() + "/lesson/" + type + "/" + key + "/file/"+ name)) return;
            if (!isInsideLessonDir(fileEx.getAbsolutePath() + "/lesson/" + type + "/" + key + "/data/"+ name)) return;

            String state = fileEx.getAbsolutePath() + "/lesson/" + type + "/" + key + "/file/"+ name;
            File stateFile = new File(state);
            deleteAll(stateFile);

            String state2 = fileEx.getAbsolutePath() + "/lesson/" + type + "/" + key + "/data/"+ name;
            File state2File = new File(state2);
            deleteAll(state2File);

            String folder = fileEx.getAbsolutePath() + "/lesson/" + type + "/" + key + "/file";
            deleteDir(folder);//刪除file資料夾

            String folder2 = fileEx.getAbsolutePath() + "/lesson/" + type + "/" + key + "/data";
            deleteDir(folder2);//刪除data資料夾

            String folder3 = fileEx.getAbsolutePath() +"/lesson/" + type + "/" + key;
            deleteDir(folder3);//刪除id資料夾

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the path only when it is an empty directory or not a directory. Example: file/ with
     * one other download left stays; an empty data/ is deleted.
     */
    private void deleteDir(String state) {
        File mFile = new File(state);
        if (mFile.isDirectory()) {
            File[] files = mFile.listFiles();
            if (files != null && files.length > 0) {
                int fCount = 0;
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile() || files[i].isDirectory()) {
                        fCount++;
                    }
                }

                if (fCount != 0) return;
            }
        }
        deleteAll(mFile);
    }

    /**
     * Deletes depth first because File.delete cannot remove a directory that still has entries; a
     * missing path returns at once.
     */
    private void deleteAll(File path) {
        if (!path.exists()) return;

        if (path.isFile()) {
            path.delete();
            return;
        }

        File[] files = path.listFiles();
        for (int i = 0; i < files.length; i++) {
            deleteAll(files[i]);
        }

        path.delete();

    }

    /**
     * Counts the subfolders of lesson/<type>, one per downloaded package, and passes the count as
     * a string; three package folders give callback('3'), and a missing type folder gives '0'.
     */
    @JavascriptInterface
    public void checkPackageCount(String type,String callback) {
        if(callback == null || callback.isEmpty()) return;

        if(type == null || type.isEmpty()) return;

        String state = fileEx.getAbsolutePath()+"/lesson/"+type;
        int count = 0;
        File mFile = new File(state);
        if(mFile.isDirectory()) {
            File[] files = mFile.listFiles();
            if(files != null && files.length > 0){
                for(int i = 0; i < files.length ; i++){
                    if(files[i].isDirectory()){
                        count ++;
                    }
                }
            }
        }

        if(callback != null && !callback.isEmpty()){
            int finalCount = count;
            getActivity().runOnUiThread(() ->{
                _vueWebView.evaluateJavascript(callback+"('"+ finalCount +"')",null);
            });
        }
    }

    /**
     * QUEUE_ADD appends to any speech already queued. All utterances share the id "zen" and one
     * _ttsCallback, so each call replaces the callback used by onDone for earlier queued text too.
     */
    @JavascriptInterface
    public void textToSpeech(String text, String callback) {
        _ttsCallback = callback;

        _tts.speak(text, TextToSpeech.QUEUE_ADD, null, "zen");
    }

    @JavascriptInterface
    public void iabConsumePurchase(String json) {
        if (_isReadyIab) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                jsonObject.getString("android_productid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Debug builds only; pages can use it to write into Logcat.
     */
    @JavascriptInterface
    public void log(String message) {
        if (GlobalData.IS_DEBUG)
            Log.e("xxx", "log : " + message);
    }

    /**
     * Reverses the layout written by fileEncode: drops the leading device UUID, moves the last
     * 1024 characters back to the front, Base64-decodes the result and writes it to a temp file in
     * the cache dir. Returns a stream on that file, or null when the UUID is not found or an
     * IOException occurs.
     */
    private FileInputStream getFS(InputStream input, String aesKey) {

        try {
            if (((FileInputStream) input).getChannel().size() == 0) {
                Log.e(getMediatorName(), "The FileInputStream has no content!");
            }

            byte[] result = new byte[input.available()];
            input.read(result);

            StringBuilder sb = new StringBuilder(new String(result));
            if (sb.toString().contains(GlobalData.UUID(getActivity()))) {
                sb.replace(0, GlobalData.UUID(getActivity()).length(), "");

                String str = sb.substring(sb.length() - 1024, sb.length());
                //把最後1024個字元移回開頭
                sb.delete(sb.length() - 1024, sb.length()).insert(0, str);
                byte[] data = Base64.decode(sb.toString(), Base64.NO_WRAP);

                File temp = File.createTempFile(aesKey, "mp3", getActivity().getCacheDir());
                temp.deleteOnExit();

                FileOutputStream fos = new FileOutputStream(temp);
                fos.write(data);
                fos.close();

                return new FileInputStream(temp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }






    /**
     * Starts the shared BackgroundTimerUtil.
     */
    @JavascriptInterface
    public void enableTimer() {
        BackgroundTimerUtil.getInstance().Startup();
    }

    /**
     * The position is saved only when the key matches the current offline clip and it is playing;
     * the offline audio timer monitor is removed in every case.
     */
    @JavascriptInterface
    public void pauseAudio(String key) {

        if (key != null && !key.equals("")) {
            if (key.equals(_offlinePlayerKey)) {
                if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {

                    _offlinePlayTimeRecord.put(key, _mediaPlayer.getCurrentPosition());
                    _mediaPlayer.pause();
                }
            }
        }
        BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.OFFLINE_AUDIO_KEY);
    }

    /**
     * stop then reset leaves the player Idle, so a source must be set again before it can play;
     * the timer monitor is removed only when the key matches.
     */
    @JavascriptInterface
    public void stopAudio(String key) {
        if (key != null && !key.equals("")) {
            if (key.equals(_offlinePlayerKey)) {
                if (_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.reset();
                    BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.OFFLINE_AUDIO_KEY);
                }
            }
        }
    }

    /**
     * Skips 10 s ahead, but not past the end: at 55,000 ms in a 60,000 ms clip the target 65,000
     * is clamped to 59,900, so playback resumes just before completion.
     */
    @JavascriptInterface
    public void forwardAudio(String key) {
        if (key != null && !key.equals("")) {
            if (key.equals(_offlinePlayerKey)) {
                if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                    _mediaPlayer.pause();
                    int currentPosition = _mediaPlayer.getCurrentPosition();
                    currentPosition += 10000;
                    if (currentPosition >= _mediaPlayer.getDuration()) currentPosition = _mediaPlayer.getDuration() - 100;

                    _mediaPlayer.seekTo(currentPosition);
                    _mediaPlayer.start();
                }
            }
        }
    }

    /**
     * Skips 10 s back with a floor of 0: at 4,000 ms the target -6,000 becomes 0.
     */
    @JavascriptInterface
    public void rewindAudio(String key) {
        if (key != null && !key.equals("")) {
            if (key.equals(_offlinePlayerKey)) {
                if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                    _mediaPlayer.pause();
                    int currentPosition = _mediaPlayer.getCurrentPosition();
                    currentPosition -= 10000;
                    if (currentPosition < 0) currentPosition = 0;

                    _mediaPlayer.seekTo(currentPosition);
                    _mediaPlayer.start();
                }
            }
        }
    }

    /**
     * time is in seconds as text and is rounded to milliseconds: "12.3456" gives 12346. "nan" is
     * ignored. A matching playing clip seeks at once; otherwise the position is stored under the
     * key for later.
     */
    @JavascriptInterface
    public void playAudioByTime(String key, String time) {
        if (time == null || time.equals("nan")) return;
        if (key != null && !key.equals("") && key.equals(_offlinePlayerKey)) {
            if (_mediaPlayer != null) {
                int currentTime = (int) Math.round(Double.valueOf(time) * 1000);

                if (_mediaPlayer.isPlaying()) {
                    _mediaPlayer.pause();
                    _mediaPlayer.seekTo(currentTime);
                    _mediaPlayer.start();
                } else {
                    _offlinePlayTimeRecord.put(key, currentTime);
                }
            }
        } else {

            int currentTime = (int) Math.round(Double.valueOf(time) * 1000);
            _offlinePlayTimeRecord.put(key, currentTime);
        }
    }

    /**
     * Resets all offline playback state: new maps, cleared key and type, the timer monitor
     * removed, and the player stopped and back at Idle.
     */
    private void clearOffline() {
        _offlineFileMap = new HashMap<>();
        _offlinePlayTimeRecord = new HashMap<>();
        _offlinePlayerKey = "";
        _offlineType = "";
        BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.OFFLINE_AUDIO_KEY);

        if (_mediaPlayer != null) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.stop();
            }
            _mediaPlayer.reset();
        }
    }

    /**
     * Rewrites a downloaded file in place. The file holds Base64 text of AES data; it is decoded,
     * decrypted and re-encoded to Base64 by aesdecode, the first 1024 characters are rotated to
     * the end, and the device UUID is written first. If the result is shorter than 1024
     * characters, including "" after a failed decrypt, it returns without touching the file.
     */
    private void fileEncode(String path) {
        FileInputStream fis = null;
        FileWriter writer = null;
        try {
            fis = new FileInputStream(path);
            if (fis.getChannel().size() == 0) {
                Log.e("String", "The FileInputStream has no content!");
            }

            byte[] result = new byte[fis.available()];
            fis.read(result);
            result = Base64.decode(result, Base64.NO_WRAP);

            StringBuilder sb = new StringBuilder(aesdecode(result));
            if (sb.length() < 1024) return;

            String str = sb.substring(0, 1024);
            //把前1024個字元移到結尾
            sb.delete(0, 1024);
            sb.insert(sb.length(), str);

            fis.close();
            writer = new FileWriter(path);
            writer.write(GlobalData.UUID(getActivity()));

            // Writes in 200,000-character slices; a 450,000-character body goes out as two full
            // slices in the loop and a 50,000-character tail below.
            while (sb.length() > 200000) {
                writer.append(sb.substring(0, 200000));
                sb.delete(0, 200000);
            }

            if (sb.length() > 0) {
                writer.append(sb.toString());
            }

            writer.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (writer != null) writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * AES/CBC/PKCS5 decryption with the key and IV taken from string resources; the plaintext is
     * returned as Base64 text, and any failure, such as a wrong key or bad padding, returns "".
     */
    public String aesdecode(byte[] input) {
        try {
            IvParameterSpec iv = new IvParameterSpec(getActivity().getString(R.string.audio_aes_iv).getBytes());//IV 16
            SecretKeySpec skeySpec = new SecretKeySpec(getActivity().getString(R.string.audio_aes_key).getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] decryptData = cipher.doFinal(input);
            if (GlobalData.IS_DEBUG)
                Log.e("String", "decryptData:" + decryptData.length);
            byte[] encodedBytes = Base64.encode(decryptData, Base64.NO_WRAP);//重新BASE64編碼

            return new String(encodedBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Looks up every pending download. Succeeded ones are removed and rewritten by fileEncode,
     * failed ones are only removed, and running or paused ones stay for the next call. Once the
     * list is empty after a batch, the completion toast is shown once.
     */
    private void queryDownloadStatus() {
        if (_downloadReferenceList != null && _downloadReferenceList.size() > 0) {
            for (int i = 0; i < _downloadReferenceList.size(); i++) {
                DownloadManager.Query query = new DownloadManager.Query();
                HashMap<String, Object> record = _downloadReferenceList.get(i);
                query.setFilterById((Long) record.get("id"));
                DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cur = manager.query(query);
                if (cur.moveToFirst() && cur.getColumnIndex(DownloadManager.COLUMN_STATUS) > 0) {
                    int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL://完成下載下來需要重新處理檔案
                            // After a removal the next entry slides into index i, so i-- makes the
                            // loop's i++ land on it. With [A,B], removing A sets i to -1 and then
                            // to 0, which is B.
                            _downloadReferenceList.remove(i);
                            i--;
                            fileEncode((String) record.get("path"));
                            break;
                        case DownloadManager.STATUS_FAILED:
                            _downloadReferenceList.remove(i);
                            i--;
                            break;
                    }
                }
                cur.close();
            }

            if (_downloadReferenceList.size() == 0 && _isDownLoading) {
                messageAlert("", "下載完成");
                _isDownLoading = false;
            }
        }
    }

    /**
     * Connected means there is an active network that is both available and connected; a missing
     * active network counts as offline.
     */
    private boolean checkNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

        return activeInfo != null && activeInfo.isAvailable() && activeInfo.isConnected();
    }

    public void offlineAlert() {
        OfflineDialog.GetInstance(getActivity()).show();
    }

    /**
     * Deletes the legacy WebView database files and clears the cache, history and form data of the
     * given WebView.
     */
    private void clearWebViewAllCache(Context context, WebView webView) {
        context.deleteDatabase("webviewCache.db");
        context.deleteDatabase("webview.db");
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }



    public String md5(String plain) {
        String result = "";
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(plain.getBytes());
            byte[] temp = mDigest.digest();
            // hex digits without zero padding
            StringBuffer md5 = new StringBuffer();
            for (int i = 0; i < temp.length; i++) {
                md5.append(Integer.toHexString(0xFF & temp[i]));
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    @JavascriptInterface
    public void playPlayer(){
        if(_nativePlayer == null) return;
        // Starts or resumes playback; it does not set a source or prepare, so the player must
        // already be prepared.
        _nativePlayer.start();

    }

    @JavascriptInterface
    public void pausePlayer(){
        if(_nativePlayer == null) return;

        if(_nativePlayer.isPlaying()){
            _nativePlayer.pause();
        }
    }

    /**
     * Pause plus seekTo(0) acts as a stop but keeps the player prepared, so playPlayer can start
     * again from the beginning; currentPlayerVid is cleared either way.
     */
    @JavascriptInterface
    public void stopPlayer(){
        if(_nativePlayer == null) return;

        if(_nativePlayer.isPlaying()){
            _nativePlayer.pause();
            _nativePlayer.seekTo(0);
        }

        currentPlayerVid = "";
    }

    @JavascriptInterface
    public void getCurrentForIOS(){
        if (GlobalData.IS_DEBUG)
        Log.e("xxx","getCurrentForIOS()");
    }

    /**
     * time is in seconds and may be negative; the target is clamped at 0 and the play/pause state
     * is kept. At 3,000 ms with time -5, the target -2,000 becomes 0.
     */
    @JavascriptInterface
    public void Forward(int time){
        if(_nativePlayer == null) return;
        boolean isPlaying = _nativePlayer.isPlaying();
        int currentTime = _nativePlayer.getCurrentPosition() + (time * 1000);
        if(currentTime < 0){
            currentTime = 0;
        }
        if(isPlaying) {
            _nativePlayer.pause();
        }
        _nativePlayer.seekTo(currentTime);

        if(isPlaying) {
            _nativePlayer.start();
        }
    }

    /**
     * Mirror of Forward: at 8,000 ms with time 5 it seeks to 3,000; a target below 0 becomes 0.
     */
    @JavascriptInterface
    public void Rewind(int time){
        if(_nativePlayer == null) return;
        boolean isPlaying = _nativePlayer.isPlaying();
        int currentTime = _nativePlayer.getCurrentPosition() - (time * 1000);
        if(currentTime < 0){
            currentTime = 0;
        }
        if(isPlaying) {
            _nativePlayer.pause();
        }
        _nativePlayer.seekTo(currentTime);
        if(isPlaying) {
            _nativePlayer.start();
        }
    }

    /**
     * Uses PlaybackParams, available from API 23; any failure, such as an unsupported speed or a
     * player in a bad state, is caught and logged.
     */
    @JavascriptInterface
    public void setPlayerSpeed(float speed){
        try {
            PlaybackParams playbackParams = _nativePlayer.getPlaybackParams();
            playbackParams.setSpeed(speed);
            _nativePlayer.setPlaybackParams(playbackParams);
        }catch(Exception err){
            err.printStackTrace();
        }
    }

    /**
     * time is an absolute position in seconds (30 seeks to 30,000 ms); playback resumes only if it
     * was running.
     */
    @JavascriptInterface
    public void slideSeekBar(int time){
        int currentTime = (time) * 1000;
        boolean isPlaying = _nativePlayer.isPlaying();
        if(isPlaying) {
            _nativePlayer.pause();
        }
        _nativePlayer.seekTo(currentTime);
        if(isPlaying) {
            _nativePlayer.start();
        }
    }

    @JavascriptInterface
    public void getMediaPlayerCurrent(){
        // The position is only stored; nothing is sent back to the page.
        tempCurrentPosition = _nativePlayer.getCurrentPosition();
    }

    /**
     * Tries the Play Store app through the market: scheme first, and opens the store web page when
     * no app can handle that.
     */
    @JavascriptInterface
    public void openStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obvoza.zen"));
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.obvoza.zen"));
            getActivity().startActivity(intent);
        }
    }

    /**
     * The process is killed first, so finish and System.exit only matter if the process is still
     * running afterwards.
     */
    @JavascriptInterface
    public void exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
        getActivity().finish();
        System.exit(0);
    }

    /**
     * Sends the purchase record as an "a_WebView_add_myself_product_history" request; the reply
     * comes back as a_WebView_add_myself_product_history_result and is handled by
     * addMySelfProductHistoryResult.
     */
    private void addMySelfProductHistory(JSONObject body) {
        if (body == null) return;
        sendNotification("a_WebView_general_result", body, "a_WebView_add_myself_product_history");
    }

    /**
     * Last step of the subscription flow: calls the subscribe callback with 'Y' on success, or
     * with the escaped error message, only while in vue mode. Nothing is reported if
     * _subscribeObject was cleared in the meantime.
     */
    private void addMySelfProductHistoryResult(Object body) {
        if (body == null || !(body instanceof RestApiModel)) return;

        RestApiModel restApiModel = (RestApiModel) body;

        if (restApiModel == null || restApiModel.data == null) return;
        String errorCode = JObjectUtil.GetString(restApiModel.data, "error_code");
        String errorMessage = JObjectUtil.GetString(restApiModel.data, "error_message");

        if (_subscribeObject == null) return;
        String subscribeCallback = JObjectUtil.GetString(_subscribeObject, "callback");

        if (errorCode.isEmpty()) {
            getActivity().runOnUiThread(() -> {
                if (_currMode.equals("vue")) {
                    _vueWebView.evaluateJavascript(subscribeCallback + "('Y')", null);
                }
            });
        } else {
            getActivity().runOnUiThread(() -> {
                if (_currMode.equals("vue")) {
                    _vueWebView.evaluateJavascript(subscribeCallback + "('" + errorMessage.replace("\\", "\\\\").replace("'", "\\'") + "')", null);
                }
            });
        }
    }

    private static Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always writes to the same fileEx/tmp/share_image.jpg, replacing the previous image, as a
     * quality-100 JPEG; the path is returned even if writing failed.
     */
    public String saveBitmapFile(Bitmap bitmap) {
        String dirPath = fileEx.getAbsolutePath() + "/tmp";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String filePath = dirPath + "/share_image.jpg";
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Switches to vue mode, passes the body to the page's updateView and reloadView inside single
     * quotes, then loads "/vue" on the web domain and shows the WebView.
     */
    @JavascriptInterface
    public void openVueView(String body) {
        if (body.isEmpty() || _vueWebView == null) return;

        _currMode = "vue";
        getActivity().runOnUiThread(() -> {
            _vueWebView.evaluateJavascript("updateView('" + body + "')", null);
            _vueWebView.evaluateJavascript("reloadView('" + body + "')", null);
            loadUrl(getActivity().getString(R.string.protocol) + "://" + getActivity().getString(R.string.webview_domain) + "/vue");
            _vueWebView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * A non-empty body replaces the global user object; the callback always gets '' even when
     * parsing failed.
     */
    @JavascriptInterface
    public void updateUserData(String body, String callback) {
        if (!body.isEmpty()) {
            try {
                GlobalData.USER(new JSONObject(body));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getActivity().runOnUiThread(() -> {
            _vueWebView.evaluateJavascript(callback + "('')", null);
        });
    }

    public void downloadPackage(Object body, int type) {
        String json = (String) body;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            _downloadPackageData = "";
            downloadPg(json);
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                _downloadPackageData = "";
                downloadPg(json);
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                getActivity().requestPermissions(permissions, _EXTERNAL_STORAGE_CODE);
                _downloadPackageData = json;
            }
        }
    }

    /**
     * The user JSON is URL-encoded with '+' turned into '%20' so the page's URI decoding restores
     * spaces, then Base64-encoded so it fits inside the quoted argument. {"a":"b c"} becomes
     * %7B%22a%22%3A%22b%20c%22%7D before Base64. With no user the callback gets ''.
     */
    @JavascriptInterface
    public void getUserData(String body, String callback) {
        if (GlobalData.USER() != null) {
            getActivity().runOnUiThread(() -> {
                String str;
                try {
                    // URL-encode, then Base64
                    str = Base64.encodeToString(URLEncoder.encode(GlobalData.USER().toString(), "UTF-8").replace("+", "%20").getBytes(), Base64.NO_WRAP);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    str = "";
                }
                _vueWebView.evaluateJavascript(callback + "('" + str + "')", null);
            });
        } else {
            getActivity().runOnUiThread(() -> {
                _vueWebView.evaluateJavascript(callback + "('')", null);
            });
        }
    }

    /**
     * After storing the user, replies through getUserData so the page receives the encoded form of
     * what was stored.
     */
    @JavascriptInterface
    public void setUserData(String body, String callback) {
        if (!body.isEmpty()) {
            try {
                GlobalData.USER(new JSONObject(body));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getUserData("", callback);
    }

    /**
     * Switches to web mode and loads body as a path on the web domain; the callback is not called.
     */
    @JavascriptInterface
    public void openWebView(String body, String callback) {
        if (body.isEmpty()) return;

        getActivity().runOnUiThread(() -> {
            _currMode = "web";
            loadUrl(getActivity().getString(R.string.protocol) + "://" + getActivity().getString(R.string.webview_domain) + body);
        });
    }

    /**
     * Replies 'Y' when connected; otherwise it shows the offline dialog and replies 'N'.
     */
    @JavascriptInterface
    public void getNetwork(String body, String callback) {
        getActivity().runOnUiThread(() -> {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            String result;
            if (activeInfo != null && activeInfo.isAvailable() && activeInfo.isConnected()) {
                result = "Y";
            } else {
                offlineAlert();
                result = "N";
            }
            _vueWebView.evaluateJavascript(callback + "('" + result + "')", null);
        });
    }

    /**
     * The page's JSON is passed on as view data with mode forced to "vue".
     */
    @JavascriptInterface
    public void openVueLoginView(String body, String callback) {
        if (body.isEmpty()) return;

        getActivity().runOnUiThread(() -> {
            try {
                JSONObject jsonObject = new JSONObject(body);
                jsonObject.put("mode", "vue");

                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_Login", "none", jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * One-shot: reports _vueBackUrl only in vue mode when it is non-empty, then clears it so later
     * checks get no reply.
     */
    @JavascriptInterface
    public void checkBack(String body, String callback) {
        if (_currMode.equals("vue") && !_vueBackUrl.isEmpty() && !callback.isEmpty()) {
            getActivity().runOnUiThread(() -> {
                _vueWebView.evaluateJavascript(callback + "('" + _vueBackUrl + "')", null);
                _vueBackUrl = "";
            });
        }
    }

    @JavascriptInterface
    public void openWebLoginView(String body, String callback) {
        if (body.isEmpty()) return;

        getActivity().runOnUiThread(() -> {
            try {
                JSONObject jsonObject = new JSONObject(body);
                jsonObject.put("mode", "web");

                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_Login", "none", jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @JavascriptInterface
    public void openVueWeb(String url, String callback) {
        if (url == null || url.isEmpty()) return;

        // prepend a scheme to urls written without one
        if (Uri.parse(url).getScheme() == null && url.indexOf("w") >= 0) {
            url = "http://" + url;
        }

        Uri uri = Uri.parse(url);
        if (uri != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(browserIntent);
        }
    }

    /**
     * Opens the native information view in vue mode with the page's JSON as its data.
     */
    @JavascriptInterface
    public void openInformation(String body, String callback) {
        if (body.isEmpty()) return;

        getActivity().runOnUiThread(() -> {
            try {
                JSONObject jsonObject = new JSONObject(body);
                jsonObject.put("mode", "vue");

                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_Information", "none", jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Opens the picker for one image and sends the first selected image's Base64 to the callback;
     * cancelling sends nothing.
     */
    @JavascriptInterface
    public void openAlbumVue(String body, String callback) {
        PictureSelectorUtils pictureSelectorUtils = new PictureSelectorUtils(PictureSelectorUtils.MimeType.image);
        pictureSelectorUtils.Init(getActivity());
        PictureSelectorSetting setting = new PictureSelectorSetting("traditional", 3,
                1, 5, PictureSelectorSetting.SelectionMode.single,
                true, PictureSelectorSetting.ImageFormat.jpge, 80, true,
                16, 9);
        pictureSelectorUtils.Open(setting, new PictureSelectorCallBack() {
            @Override
            public void onResult(ArrayList<PictureSelectorFileData> resultList) {
                if (resultList != null && resultList.size() > 0) {
                    PictureSelectorFileData imgData = resultList.get(0);
                    if (imgData != null && !imgData.imageBase64.isEmpty()) {
                        getActivity().runOnUiThread(() -> {
                            _vueWebView.evaluateJavascript(callback + "('" + imgData.imageBase64 + "')", null);
                        });
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @JavascriptInterface
    public void iabPurchaseVue(String body, String callback) {
        // Records the open event for the payment flow before the purchase starts; when billing is
        // not ready an alert is shown instead.
        if (_isReadyIab) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                postHistoryUserActOpen();
                IabUtil.getInstance().Purchase(GlobalData.UID(), jsonObject.getString("android_productid"), this, callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            errorAlert("\u932f\u8aa4\u56de\u5831",
                    "\u60a8\u76ee\u524d\u7684\u624b\u6a5f\u7cfb\u7d71\u4e0d\u652f\u63f4\u60a8\u4f7f\u7528\u61c9\u7528\u7a0b\u5f0f\u8cfc\u8cb7\uff0c\u8acb\u5148\u806f\u7e6b\u624b\u6a5f\u5ee0\u5546\u6216Google Play\uff0c\u8abf\u6574\u5f8c\u518d\u5b8c\u6210\u8a02\u95b1/\u8a02\u8cfc\uff0c\u8b1d\u8b1d\u3002",
                    "\u6211\u77e5\u9053\u4e86");
        }
    }

    @JavascriptInterface
    public void iabSubscribeVue(String body, String callback) {
        if (_isReadyIab) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                // The callback is stored in the request JSON so that later results
                // (addMySelfProductHistoryResult, onBillingError, onProductPurchased) can read it
                // from _subscribeObject.
                jsonObject.put("callback", callback);
                postHistoryUserActOpen();
                _subscribeObject = jsonObject;
                IabUtil.getInstance().Subscribe(GlobalData.UID(), jsonObject.getString("android_productid"), this, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                _subscribeObject = null;
            }
        } else {
            errorAlert("\u932f\u8aa4\u56de\u5831",
                    "\u60a8\u76ee\u524d\u7684\u624b\u6a5f\u7cfb\u7d71\u4e0d\u652f\u63f4\u60a8\u4f7f\u7528\u61c9\u7528\u7a0b\u5f0f\u8cfc\u8cb7\uff0c\u8acb\u5148\u806f\u7e6b\u624b\u6a5f\u5ee0\u5546\u6216Google Play\uff0c\u8abf\u6574\u5f8c\u518d\u5b8c\u6210\u8a02\u95b1/\u8a02\u8cfc\uff0c\u8b1d\u8b1d\u3002",
                    "\u6211\u77e5\u9053\u4e86");
        }
    }

    @JavascriptInterface
    public void selectYearVue(String body, String callback) {
        // Only the first flag is true, so the picker shows just the year column.
        boolean[] type = new boolean[]{true, false, false, false, false, false};
        if (callback == null || callback.isEmpty()) return;

        getActivity().runOnUiThread(() -> {
            new TimePickerBuilder(getActivity(), (date, view) -> {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                String year = String.valueOf(calendar.get(Calendar.YEAR));
                // The year is passed as a bare number, such as callback(2024), not as a quoted
                // string.
                _vueWebView.evaluateJavascript(callback + "(" + year + ")", null);
            })
                    .setType(type)
                    .setCancelText("\u53d6\u6d88")
                    .setSubmitText("\u78ba\u5b9a")
                    .setTitleText("\u641c\u5c0b\u5e74\u5206")
                    .setTitleColor(Color.parseColor("#474747"))
                    .setSubmitColor(Color.parseColor("#4bc8ae"))
                    .setCancelColor(Color.parseColor("#474747"))
                    .setTitleSize(17)
                    .setSubCalSize(17)
                    .setSubCalSize(17)
                    .setTitleBgColor(Color.WHITE)
                    .build().show();
        });
    }

    /**
     * Same sign-out as signOut, but notifies the page through the given callback before loading
     * saveUserData with no uid.
     */
    @JavascriptInterface
    public void signVueOut(String body, String callback) {
        getActivity().runOnUiThread(() -> {
            FirebaseAuth.getInstance().signOut();
            LoginManager.getInstance().logOut();
            ApplicationState.getInstance(getActivity()).saveData("cid", "");
            BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.SIGNIN_KEY);
            BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.LEARN_KEY);
            GlobalData.UID("");
            GlobalData.EMAIL("");
            GlobalData.PHONE("");
            GlobalData.COUNTRY_CODE("");
            GlobalData.USER(null);
            _vueWebView.evaluateJavascript(callback + "()", null);
            loadUrl(getActivity().getString(R.string.protocol) + "://" + getActivity().getString(R.string.webview_domain) + _SAVE_USER);
        });
    }

    @JavascriptInterface
    public void getVueNativeAppVersion(String body, String callback) {
        if (callback == null || callback.isEmpty()) return;

        PackageManager manager = getActivity().getPackageManager();
        try {
            // versionName of the installed package; the callback is skipped if the lookup fails.
            String version = manager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
            getActivity().runOnUiThread(() -> {
                _vueWebView.evaluateJavascript(callback + "('" + version + "')", null);
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openWebVue(String url, String callback) {
        if (url == null || url.isEmpty()) return;

        Uri uri = Uri.parse(url);
        if (uri != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(browserIntent);
        }
    }

    /**
     * MediaPlayer.create returns an already prepared player, so start() can follow at once. On
     * completion the callback is called with its own name as the argument: "done" runs done(done).
     */
    @JavascriptInterface
    public void loadCorrectAudioVue(String body, String callback) {
        if (_itemMediaPlayer != null) _itemMediaPlayer.release();
        _itemMediaPlayer = MediaPlayer.create(getActivity(), R.raw.exam_correct);
        _itemMediaPlayer.start();

        _itemMediaPlayer.setOnCompletionListener(mp -> {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _vueWebView.evaluateJavascript(callback + "(" + callback + ")", null);
                }
            });
        });
    }

    /**
     * Same as loadCorrectAudioVue but plays the error sound.
     */
    @JavascriptInterface
    public void loadErrorAudioVue(String body, String callback) {
        if (_itemMediaPlayer != null) _itemMediaPlayer.release();
        _itemMediaPlayer = MediaPlayer.create(getActivity(), R.raw.exam_error);
        _itemMediaPlayer.start();

        _itemMediaPlayer.setOnCompletionListener(mp -> {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _vueWebView.evaluateJavascript(callback + "(" + callback + ")", null);
                }
            });
        });
    }

    @JavascriptInterface
    public void resetMediaPlayerVue(String body, String callback) {
        _mediaPlayer.reset();
        _itemMediaPlayer.reset();
    }

    /**
     * Stores object under key in ApplicationState (missing entries become "") and echoes object
     * back to the callback.
     */
    @JavascriptInterface
    public void saveLocalDataVue(String body, String callback) {
        if (body.length() < 1) return;

        try {
            JSONObject jsonObject = new JSONObject(body);
            String key = jsonObject.has("key") ? jsonObject.getString("key") : "";
            String object = jsonObject.has("object") ? jsonObject.getString("object") : "";

            ApplicationState.getInstance(getActivity()).saveData(key, object);

            if (GlobalData.IS_DEBUG) {
                Log.e("xxx", "saveLocalDataVue");
                Log.e("xxx", "key: " + key);
                Log.e("xxx", "object: " + object);
                Log.e("xxx", "callback: " + callback);
            }

            String finalObject = object;
            getActivity().runOnUiThread(() -> {
                _vueWebView.evaluateJavascript(callback + "('" + finalObject + "')", null);
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or missing stored value is reported as "N", so the page cannot tell "never saved"
     * from a stored "N".
     */
    @JavascriptInterface
    public void loadLocalDataVue(String body, String callback) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            String key = jsonObject.has("key") ? jsonObject.getString("key") : "";

            String object = ApplicationState.getInstance(getActivity()).loadData(key);
            if (object.equals("")) {
                object = "N";
            }

            String finalObject = object;
            getActivity().runOnUiThread(() -> {
                _vueWebView.evaluateJavascript(callback + "('" + finalObject + "')", null);
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the "message" field as the centred custom toast; the callback is not called.
     */
    @JavascriptInterface
    public void messageAlertVue(String body, String callback) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            String message = jsonObject.has("message") ? jsonObject.getString("message") : "";

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.modal_custom_toast, (ViewGroup) getActivity().findViewById(R.id.custom_toast_container));
            TextView text = layout.findViewById(R.id.text);
            text.setText(message);

            Toast toast = new Toast(FacebookSdk.getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-argument form of nativeStopVoice, with the same effect.
     */
    @JavascriptInterface
    public void nativeStopVoice(String body, String callback) {
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _mediaPlayer.stop();
            _mediaPlayer.reset();
        }

        if (_tts.isSpeaking()) {
            _ttsCallback = "";
            _tts.stop();
        }
    }

    /**
     * Builds an action sheet from {"cancelName":..,"btnGroup":[{"name":..,"callback":..}]}. The
     * cancel button calls the given callback and each other button calls its own, skipping empty
     * names.
     */
    @JavascriptInterface
    public void bottomAlertVue(String body, String callback) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            JSONArray btnGroup = JObjectUtil.GetJArray(jsonObject, "btnGroup");

            CocoaDialog.Builder builder = new CocoaDialog.Builder(getActivity(), CocoaDialogStyle.actionSheet)
                    .addAction(new CocoaDialogAction(JObjectUtil.GetString(jsonObject, "cancelName"), CocoaDialogActionStyle.cancel,
                            Color.rgb(75, 200, 174), cocoaDialog -> {
                        getActivity().runOnUiThread(() -> {
                            if (callback != null && !callback.isEmpty()) {
                                _vueWebView.evaluateJavascript(callback + "()", null);
                            }
                        });
                    }));

            if (btnGroup != null && btnGroup.length() > 0) {
                for (int j = 0; j < btnGroup.length(); j++) {
                    JSONObject btnObject = btnGroup.getJSONObject(j);
                    if (btnObject == null) continue;
                    String btnCallback = JObjectUtil.GetString(btnObject, "callback");

                    builder.addAction(new CocoaDialogAction(JObjectUtil.GetString(btnObject, "name"), CocoaDialogActionStyle.normal,
                            Color.rgb(75, 200, 174), cocoaDialog -> {
                        getActivity().runOnUiThread(() -> {
                            if (btnCallback != null && !btnCallback.isEmpty()) {
                                _vueWebView.evaluateJavascript(btnCallback + "()", null);
                            }
                        });
                    }));
                }
            }

            builder.build().show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the native video lesson view only when online, defaulting backUrl to "Home", mode to
     * "vue" and lsid to "".
     */
    @JavascriptInterface
    public void openVideoLesson(String body, String callback) {
        if (checkNetwork()) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                jsonObject.put("lsid", jsonObject.has("lsid") ? jsonObject.getString("lsid") : "");
                jsonObject.put("backUrl", jsonObject.has("backUrl") ? jsonObject.getString("backUrl") : "Home");
                jsonObject.put("mode", jsonObject.has("mode") ? jsonObject.getString("mode") : "vue");

                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_VideoLesson", "none", jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            OfflineDialog.GetInstance(getActivity()).show();
        }
    }

    /**
     * Like openVideoLesson, with type defaulting to "open", for the teacher explanation view.
     */
    @JavascriptInterface
    public void openTeacherExplain(String body, String callback) {
        if (checkNetwork()) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                jsonObject.put("lsid", jsonObject.has("lsid") ? jsonObject.getString("lsid") : "");
                jsonObject.put("backUrl", jsonObject.has("backUrl") ? jsonObject.getString("backUrl") : "Home");
                jsonObject.put("mode", jsonObject.has("mode") ? jsonObject.getString("mode") : "vue");
                jsonObject.put("type", jsonObject.has("type") ? jsonObject.getString("type") : "open");

                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_TeacherExplain", "none", jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            OfflineDialog.GetInstance(getActivity()).show();
        }
    }

    /**
     * Loads the "data" path of the view data on the web domain and hides the WebView while it
     * stays loaded.
     */
    public void nativeOpenWebView(Object body) {
        if (!(body instanceof m_ViewManager.m_ViewData)) return;

        getActivity().runOnUiThread(() -> {
            JSONObject data = ((m_ViewManager.m_ViewData) body).getData();
            try {
                String path = data.has("data") ? data.getString("data") : "";
                loadUrl(getActivity().getString(R.string.protocol) + "://" + getActivity().getString(R.string.webview_domain) + path);
                _vueWebView.setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Any exception while opening the store app falls back to the https store page in a new task.
     */
    @JavascriptInterface
    public void openStore(String body, String callback) {
        try {
            if (getActivity().getPackageName() != null) {
                Uri uri = Uri.parse("market://details?id=com.obvoza.zen");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.obvoza.zen");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.obvoza.zen");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Opens the native deep-learn detail view; every id and setting missing from the page JSON
     * gets a default so the native view always finds its keys.
     */
    @JavascriptInterface
    public void openDeepLearnDetail(String body, String callback) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            jsonObject.put("ptid", jsonObject.has("ptid") ? jsonObject.getString("ptid") : "");
            jsonObject.put("ptmid", jsonObject.has("ptmid") ? jsonObject.getString("ptmid") : "");
            jsonObject.put("backUrl", jsonObject.has("backUrl") ? jsonObject.getString("backUrl") : "Home");
            jsonObject.put("mode", jsonObject.has("mode") ? jsonObject.getString("mode") : "vue");
            jsonObject.put("type", jsonObject.has("type") ? jsonObject.getString("type") : "open");

            sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_DeepLearnDetail", "none", jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the explanation view for a word (lwid).
     */
    @JavascriptInterface
    public void openAllExplanationWord(String body, String callback) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            jsonObject.put("lwid", jsonObject.has("lwid") ? jsonObject.getString("lwid") : "");
            jsonObject.put("backUrl", jsonObject.has("backUrl") ? jsonObject.getString("backUrl") : "Home");
            jsonObject.put("mode", jsonObject.has("mode") ? jsonObject.getString("mode") : "vue");
            jsonObject.put("type", jsonObject.has("type") ? jsonObject.getString("type") : "open");

            sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_AllExplanation", "none", jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the same explanation view for a sentence (lssid).
     */
    @JavascriptInterface
    public void openAllExplanationSentence(String body, String callback) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            jsonObject.put("lssid", jsonObject.has("lssid") ? jsonObject.getString("lssid") : "");
            jsonObject.put("backUrl", jsonObject.has("backUrl") ? jsonObject.getString("backUrl") : "Home");
            jsonObject.put("mode", jsonObject.has("mode") ? jsonObject.getString("mode") : "vue");
            jsonObject.put("type", jsonObject.has("type") ? jsonObject.getString("type") : "open");

            sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_AllExplanation", "none", jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Network-gated like openVideoLesson, for the essay reading view.
     */
    @JavascriptInterface
    public void openEssayRead(String body, String callback) {
        if (checkNetwork()) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                jsonObject.put("lsid", jsonObject.has("lsid") ? jsonObject.getString("lsid") : "");
                jsonObject.put("backUrl", jsonObject.has("backUrl") ? jsonObject.getString("backUrl") : "Home");
                jsonObject.put("mode", jsonObject.has("mode") ? jsonObject.getString("mode") : "vue");
                jsonObject.put("type", jsonObject.has("type") ? jsonObject.getString("type") : "open");

                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_EssayRead", "none", jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            OfflineDialog.GetInstance(getActivity()).show();
        }
    }

    /**
     * Not network-gated, since the offline listening view works from downloaded files.
     */
    @JavascriptInterface
    public void openOfflineListen(String body, String callback) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            jsonObject.put("backUrl", jsonObject.has("backUrl") ? jsonObject.getString("backUrl") : "Home");
            jsonObject.put("mode", jsonObject.has("mode") ? jsonObject.getString("mode") : "vue");
            jsonObject.put("type", jsonObject.has("type") ? jsonObject.getString("type") : "open");

            sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_OfflineListen", "none", jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies 'Y' when lesson/<type> has an entry named by lsid, that is, a downloaded package;
     * otherwise 'N'.
     */
    @JavascriptInterface
    public void checkFileIsExist(String body, String callback) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            String key = JObjectUtil.GetString(jsonObject, "lsid");
            String type = JObjectUtil.GetString(jsonObject, "type");

            String state = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/lesson/" + type;
            File mFile = new File(state);
            String result = "N";
            if (mFile.isDirectory()) {
                File[] files = mFile.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.getName().equals(key)) {
                            result = "Y";
                            break;
                        }
                    }
                }
            }

            String finalResult = result;
            getActivity().runOnUiThread(() -> {
                _vueWebView.evaluateJavascript(callback + "('" + finalResult + "')", null);
            });
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * Replies only when online; when offline it shows the dialog and the callback is never called.
     */
    @JavascriptInterface
    public void checkNetwork(String body, String callback) {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isAvailable() && activeInfo.isConnected()) {
            getActivity().runOnUiThread(() -> {
                _vueWebView.evaluateJavascript(callback + "('Y')", null);
            });
        } else {
            OfflineDialog.GetInstance(getActivity()).show();
        }
    }

    /**
     * A device with no phone radio counts as a pad in the history records below.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the payment-open event in zen_history; each postHistoryUserAct* method sends the
     * same fields and differs only in comment and request name.
     */
    private void postHistoryUserActOpen() {
        try {
            String device = isPhone() ? "phone" : "pad";
            sendNotification("a_WebView_general_result", new JSONObject()
                    .put("uid", GlobalData.UID())
                    .put("act", "insert")
                    .put("fun", "zen_history")
                    .put("utid", "zen_history_user_product")
                    .put("comment", "\u6253\u958b\u4ed8\u8cbb")
                    .put("device", device)
                    .put("operating_system", "android"), "a_WebView_post_history_user_act_open");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel record, sent by onBillingError for its cancel code.
     */
    private void postHistoryUserActCancel() {
        try {
            String device = isPhone() ? "phone" : "pad";
            sendNotification("a_WebView_general_result", new JSONObject()
                    .put("uid", GlobalData.UID())
                    .put("act", "insert")
                    .put("fun", "zen_history")
                    .put("utid", "zen_history_user_product")
                    .put("comment", "\u53d6\u6d88\u4ed8\u8cbb")
                    .put("device", device)
                    .put("operating_system", "android"), "a_WebView_post_history_user_act_cancel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Completion record; the comment text is supplied by the caller and includes the order id.
     */
    private void postHistoryUserActComplete(String comment) {
        try {
            String device = isPhone() ? "phone" : "pad";
            sendNotification("a_WebView_general_result", new JSONObject()
                    .put("uid", GlobalData.UID())
                    .put("act", "insert")
                    .put("fun", "zen_history")
                    .put("utid", "zen_history_user_product")
                    .put("comment", comment)
                    .put("device", device)
                    .put("operating_system", "android"), "a_WebView_post_history_user_act_complete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failure record whose comment is the billing error message.
     */
    private void postHistoryUserActFail(IabUtilMode result) {
        try {
            String device = isPhone() ? "phone" : "pad";
            sendNotification("a_WebView_general_result", new JSONObject()
                    .put("uid", GlobalData.UID())
                    .put("act", "insert")
                    .put("fun", "zen_history")
                    .put("utid", "zen_history_user_product")
                    .put("comment", result.errorMessage)
                    .put("device", device)
                    .put("operating_system", "android"), "a_WebView_post_history_user_act_fail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends addJsonObj's text under a different fun value, reusing the open request name.
     */
    private void addErrorOnUserAct(String utid) {
        if (addJsonObj == null) return;
        try {
            String device = isPhone() ? "phone" : "pad";
            sendNotification("a_WebView_general_result", new JSONObject()
                    .put("uid", GlobalData.UID())
                    .put("act", "insert")
                    .put("fun", "setReceiptAndroidResult error")
                    .put("utid", utid)
                    .put("comment", addJsonObj.toString())
                    .put("device", device)
                    .put("operating_system", "android"), "a_WebView_post_history_user_act_open");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful purchase first logs completion, keeps the subscribe callback in tempCallback,
     * then asks the server to look up the subscription by sku and token; the reply continues in
     * googlePlayOrderGetSubscriptionResult.
     */
    @Override
    public void onProductPurchased(IabUtilMode result) {
        postHistoryUserActComplete("\u5b8c\u6210\u4ed8\u8cbb\uff0c\u8a02\u55aeID:" + result.orderId);
        tempCallback = JObjectUtil.GetString(_subscribeObject, "callback");
        try {
            sendNotification("a_WebView_general_result", new JSONObject()
                    .put("sku", result.productId)
                    .put("token", result.purchaseToken)
                    .put("version", "v2"), "a_WebView_google_play_order_get_subscriptions");
        } catch (JSONException e) {
            e.printStackTrace();
            _subscribeObject = null;
        }
    }

    /**
     * Error code "IEC011" is logged as a cancel and all others as failures. The page gets the full
     * result, URL-encoded and Base64-encoded like getUserData, and _subscribeObject is cleared so
     * a late reply cannot reuse it.
     */
    @Override
    public void onBillingError(IabUtilMode result) {
        if (result.errorCode.equals("IEC011")) {
            postHistoryUserActCancel();
        } else {
            postHistoryUserActFail(result);
        }

        if (_subscribeObject != null) {
            String subscribeCallback = JObjectUtil.GetString(_subscribeObject, "callback");
            if (!subscribeCallback.isEmpty()) {
                getActivity().runOnUiThread(() -> {
                    try {
                        String str = Base64.encodeToString(URLEncoder.encode(result.toJson().toString(), "UTF-8").replaceAll("\\+", "%20").getBytes(), Base64.NO_WRAP);
                        _vueWebView.evaluateJavascript(subscribeCallback + "('" + str + "')", null);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
        _subscribeObject = null;
    }

    /**
     * A successful init goes on to Connection; the connection result arrives in
     * onBillingConnected.
     */
    @Override
    public void onBillingInitialized(boolean isSuccess) {
        if (isSuccess) {
            IabUtil.getInstance().Connection(this);
        }
    }

    private void initWebSettings() {
    }

    private void onActivityResult(Object body) {
    }

    private void postHistoryUserActCancelResult(Object body) {
    }

    private void postHistoryUserActCompleteResult(Object body) {
    }

    private void postHistoryUserActFailResult(Object body) {
    }

    private void postHistoryUserActOpenResult(Object body) {
    }

    private boolean saveView() {
        return true;
    }

    private boolean updateView(Object body) {
        return true;
    }

    @JavascriptInterface
    public void afLogin(String UIname, String afProtocol) {
    }

    @JavascriptInterface
    public void deleteAudio(String key) {
    }

    /**
     * The only place _isReadyIab becomes true; a lost connection sets it back to false, blocking
     * new purchases.
     */
    @Override
    public void onBillingConnected(boolean isConnected) {
        _isReadyIab = isConnected;
    }

    @Override
    public void onConsumePuarchased() {
    }

    @Override
    public void onProductDetails(IabUtilMode result) {
    }

    @Override
    public void onQueryPuarchased(IabUtilMode result) {
    }
}
