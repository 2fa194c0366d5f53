package com.obvoza.zen.ui.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.berwin.cocoadialog.CocoaDialog;
import com.berwin.cocoadialog.CocoaDialogAction;
import com.berwin.cocoadialog.CocoaDialogActionStyle;
import com.berwin.cocoadialog.CocoaDialogStyle;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.FacebookSdk;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.imageview.ShapeableImageView;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.adapter.ap_TeacherExplainContent;
import com.obvoza.zen.ui.expansion.IconTextViewSolid;
import com.obvoza.zen.ui.model.m_TeacherExplain;
import com.obvoza.zen.ui.model.m_ViewManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.AesUtil;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.BitmapUtil;
import org.obvoza.utils.CustomHtmlTag.CustomText;
import org.obvoza.utils.CustomTextToSpeech;
import org.obvoza.utils.GetDeviceResolutionUtils;
import org.obvoza.utils.JObjectUtil;
import org.obvoza.utils.pictureselector.PictureSelectorCallBack;
import org.obvoza.utils.pictureselector.PictureSelectorFileData;
import org.obvoza.utils.pictureselector.PictureSelectorSetting;
import org.obvoza.utils.pictureselector.PictureSelectorUtils;
import org.puremvc.java.interfaces.INotification;

public class v_TeacherExplain extends BaseView {

    /**
     * Free-listening limit in seconds, copied from model.record.trailTime. StopLowLevelMember
     * multiplies it by 1000 to compare it with the binder position in milliseconds, so a value of
     * 30 cuts playback for users without access at 30000 ms.
     */
    private int trialTime = 0;

    // Data
    private String ulid = "";
    /**
     * Lesson id read in InitView from the navigation data, which may hold it as a JSON string or
     * an integer (12 becomes "12"); any other type leaves it empty. It is sent with almost every
     * request, and checkFileIsExist looks for a folder of this name.
     */
    private String lsid = "";

    /**
     * Navigation payload fetched by mediator name in the constructor. InitView may swap its data
     * for the parsed backUrl, and the exit paths Base64- and URL-encode its JSON into backUrl
     * query parameters so the target page can come back here.
     */
    private m_ViewManager.m_ViewData m_viewData;
    /**
     * Null until getPageTeacherExplainResult builds it. The rewind, forward and seek handlers
     * reload model.record.lessonEssayMoveTime only once the page reply has arrived.
     */
    private m_TeacherExplain model;

    /**
     * Container of the audio controls; initPlayerListening looks up every control inside this view
     * rather than in the activity.
     */
    private View VideoPlayer;
    private PlayerView playerView;
    private TextView tvLessonName;
    private TextView tvEnglishLevel;
    private TextView tvLessonMode1;
    private TextView tvLessonMode2;
    private TextView tvLessonMode3;
    private ShapeableImageView ivLessonImage;
    private ShapeableImageView ivTeacherImage;
    private RecyclerView rvContent;
    private ImageView btnCollect;
    private TextView tvContentFontSize;
    private TextView tvPlaySpeed;
    private TextView tvOfflineDownload;
    private ImageView ivPlayerPlay;
    private TextView nowDuration;
    private TextView totalDuration;
    private SeekBar largeSeekBar;
    /**
     * Built anew from model.record.lessonEssay in each page reply and null before that, which is
     * why most callers check it before use.
     */
    private ap_TeacherExplainContent apTeacherExplainContent;
    private View mask;
    private ImageView ivClose;

    /**
     * Clip URL kept between getToken and getTokenResult; the result appends "?token=" and the
     * token to it before giving it to _mediaPlayer.
     */
    private String tempWordM3u8 = "";
    /**
     * Speaker icon of the clip button pressed last; getTokenResult switches it to the playing
     * image and ResetLastSpeakerImage switches it back to the idle image.
     */
    private ImageView ivSpeakImage;

    /**
     * Second player used only for word and sentence clips, so the lesson audio in
     * GlobalData.MUSIC_BINDER keeps its own source and position. It is created in initMediaPlayer
     * and released in endActivity.
     */
    private MediaPlayer _mediaPlayer;

    /**
     * Copied from model.record.isPurchaseProduct. In checkShowTrail "Y" hides the trial banner,
     * and "N" shows it unless the user is level3 or level4.
     */
    private String product = "N";

    // Scroll Follow Video
    private ArrayList<Integer> lessonEssayMoveTime = new ArrayList<>();
    /**
     * Move times essayFollowVideo has already scrolled to, so each is handled once. Seeking,
     * rewinding, forwarding, onResume and clip completion replace it with an empty list, so the
     * paragraph at the new position is highlighted and scrolled to again.
     */
    private ArrayList<Integer> jumpArray = new ArrayList<>();

    // Android Peculiarities
    private Handler handler = new Handler();
    /**
     * Posted to handler by updateProgressBar itself every 200 ms. endActivity removes it and nulls
     * handler, which makes updateProgressBar return at once and ends the loop.
     */
    private Runnable updateProgressAction = this::updateProgressBar;

    // Collect Member
    private boolean isSendAPI = false;
    /**
     * isCollect mirrors the bookmark state from the page reply and the collect replies; the
     * bookmark button does nothing while isSendAPI is true.
     */
    private boolean isCollect = false;

    // Show Chinese Member
    private boolean isShowChineseContent = true;

    // Is Init Complete
    private boolean isInitComplete = false;

    // Complete Member
    private boolean isComplete = false;

    // Collect Word Member
    private boolean wordIsCollect = false;
    private ImageView ivWordCollect;

    // Trail Banner
    private boolean isShowTrialBanner = false;
    /**
     * isShowTrialBanner is set by checkShowTrail. isTimeUp is set by StopLowLevelMember on the
     * tick that cuts playback at the limit, and while both are true the play button refuses to
     * start.
     */
    private boolean isTimeUp = false;

    // Question Member
    private View vQuestionMask;
    /**
     * Base64 image data for up to three question attachments, filled in slot order by openAlbum.
     * An empty string marks a free slot, and question() sends only the filled slots.
     */
    private String img1 = "", img2 = "", img3 = "";
    /**
     * File paths of the same attachments, used to redraw thumbnails with Glide when removing an
     * image shifts later images into earlier slots.
     */
    private String img1Path = "", img2Path = "", img3Path = "";
    private ImageView ivQuestion1, ivQuestion2, ivQuestion3;
    private ImageView ivQuestionClose1, ivQuestionClose2, ivQuestionClose3;
    private EditText etQuestionContent;
    private TextView tvSubmit;
    private ConstraintLayout clQuestion;
    private ImageView ivUploadImage;
    /**
     * Recomputed by checkUploadImage: true while at least one slot is empty. The upload button
     * opens the album only while it is true.
     */
    private boolean isCanUploadImage = true;
    private TextView tvOriginalSource;
    private TextView textView20;
    private NestedScrollView scrollView;

    // Lesson Image Orient Parameters
    private double deviceWidth;
    /**
     * deviceWidth and paddingValue are both pixels, set in CreateView from the screen width and 16
     * dp. resizeImage gives both header images the full width and pads them left and right by
     * paddingValue.
     */
    private int paddingValue;
    /**
     * Corner radius in pixels (16 dp) for the RoundedCorners step in
     * buildRoundCornerTransformation.
     */
    private double cornerRadius;
    /**
     * Lesson image decoded from the API's Base64 reply, used only when the sprint4 resource is
     * "N". orient sizes the view from its aspect ratio, and endActivity recycles it.
     */
    private Bitmap bLesson;

    // Speaker
    private CustomTextToSpeech mCustomTextToSpeech;

    // Play Banner
    private TextView tvTrialTimeBanner;
    private ImageView imageView5;
    /**
     * Offline entries read by loadOfflineList on every download tap; its length enforces the
     * three-download limit.
     */
    private JSONArray teacherExplainList;
    /**
     * True from the first enqueued file until queryDownloadStatus finds the reference list empty.
     * While it is true, the download button only shows a wait message.
     */
    private boolean _isDownLoading;
    /**
     * One map per enqueued file, with key "path" for the destination file and "id" for the
     * DownloadManager id. queryDownloadStatus drops entries once they succeed or fail.
     */
    private List<HashMap<String, Object>> _downloadReferenceList;

    // Offline Play
    private String _downloadPackageData;
    /**
     * Runs queryDownloadStatus whenever the system broadcasts that a download has finished;
     * onResume registers it on the application context.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queryDownloadStatus();
        }
    };

    // Guide
    private View vIntroMask, view5, view6, view7;
    private ImageView imageView13, imageView14;
    private TextView textView16, textView21;

    /**
     * Looks up this mediator's navigation data by its name; lsid and the other per-lesson fields
     * are filled later by InitView and CreateView.
     */
    public v_TeacherExplain(String name, Object component) {
        super(name, component);
        m_viewData = v_ViewManager.GetViewData(name);
    }

    /**
     * Notification names this mediator receives. Those ending in _result carry the RestApiModel
     * replies to requests sent from this class; the others start lifecycle handling, popups,
     * translation, clip playback and reorientation.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "a_TeacherExplain_register",
                "a_TeacherExplain_open",
                "a_TeacherExplain_close",
                "a_TeacherExplain_create",
                "a_TeacherExplain_back",

                "a_TeacherExplain_get_page_teacher_explain_result",
                "a_TeacherExplain_get_video_token_result",
                "a_TeacherExplain_get_token",
                "a_TeacherExplain_get_token_result",
                "a_TeacherExplain_google_translate",
                "a_TeacherExplain_google_translate_result",
                "a_TeacherExplain_collect_result",
                "a_TeacherExplain_uncollect_result",
                "a_TeacherExplain_complete_task_result",
                "a_TeacherExplain_word_collect_result",
                "a_TeacherExplain_word_uncollect_result",
                "a_TeacherExplain_download_result",
                "a_TeacherExplain_question_result",
                "a_TeacherExplain_explanation_result",
                "a_TeacherExplain_open_word_popup",
                "a_TeacherExplain_open_sentence_popup",
                "a_TeacherExplain_on_request_permissions_result",

                "a_TeacherExplain_on_resume",
                "a_TeacherExplain_on_pause",

                "a_TeacherExplain_get_image_result",
                "a_TeacherExplain_get_teacher_image_result",

                "a_TeacherExplain_orient"
        };

    }

    /**
     * Dispatches by notification name and passes the body through unchanged. Most target methods
     * check the body's type (RestApiModel or String) and do nothing when it does not match.
     */
    @Override
    public void handleNotification(INotification notification) {
        String name = notification.getName();

        switch (name) {
            case "a_TeacherExplain_register":
                registerView(notification.getBody());
                break;
            case "a_TeacherExplain_open":
                OpenView(notification.getBody(), "a_TeacherExplain", getActivity());
                break;
            case "a_TeacherExplain_close":
                CloseView(notification.getBody(), "a_TeacherExplain");
                break;
            case "a_TeacherExplain_back":
                BackView(notification.getBody(), "a_TeacherExplain", getActivity());
                break;

            case "a_TeacherExplain_get_page_teacher_explain_result":
                getPageTeacherExplainResult(notification.getBody());
                break;
            case "a_TeacherExplain_get_video_token_result":
                getVideoTokenResult(notification.getBody());
                break;
            case "a_TeacherExplain_get_token":
                getToken(notification.getBody());
                break;
            case "a_TeacherExplain_get_token_result":
                getTokenResult(notification.getBody());
                break;
            case "a_TeacherExplain_google_translate":
                postGoogleTranslate(notification.getBody());
                break;
            case "a_TeacherExplain_google_translate_result":
                postGoogleTranslateResult(notification.getBody());
                break;

            case "a_TeacherExplain_collect_result":
                collectResult(notification.getBody());
                break;
            case "a_TeacherExplain_uncollect_result":
                unCollectResult(notification.getBody());
                break;
            case "a_TeacherExplain_complete_task_result":
                completeTaskResult(notification.getBody());
                break;
            case "a_TeacherExplain_word_collect_result":
                wordCollectResult(notification.getBody());
                break;
            case "a_TeacherExplain_word_uncollect_result":
                wordUnCollectResult(notification.getBody());
                break;
            case "a_TeacherExplain_download_result":
                downloadResult(notification.getBody());
                break;
            case "a_TeacherExplain_question_result":
                questionResult(notification.getBody());
                break;
            case "a_TeacherExplain_explanation_result":
                explanationResult(notification.getBody());
                break;
            case "a_TeacherExplain_open_word_popup":
                openWordPopup(notification.getBody());
                break;
            case "a_TeacherExplain_open_sentence_popup":
                openSentencePopup(notification.getBody());
                break;
            case "a_TeacherExplain_on_request_permissions_result":
                onRequestPermissionsResult(notification.getBody());
                break;

            case "a_TeacherExplain_on_resume":
                onResume();
                break;
            case "a_TeacherExplain_on_pause":
                onPause();
                break;

            case "a_TeacherExplain_get_image_result":
                getImageResult(notification.getBody());
                break;
            case "a_TeacherExplain_get_teacher_image_result":
                getTeacherImageResult(notification.getBody());
                break;

            case "a_TeacherExplain_orient":
                orient();
                break;
        }


    }

    /* Action Member */

    @Override
    public void onRegister() {
        // Registers and opens the view through BaseView, then builds the screen only if InitView
        // returns true.
        super.registerView(viewComponent);
        super.OpenView(m_viewData, mediatorName, getActivity());
        if (InitView(getActivity())) {
            CreateView(getActivity());
        }
    }

    /**
     * Reads lsid from the navigation data before CreateView runs, and when returning to the same
     * lesson restarts the shared player.
     */
    @Override
    public boolean InitView(Object component) {
        if (m_viewData != null && m_viewData.getData() != null) {
            try {
                // A "back" entry carries the real payload as a JSON string under backUrl. That
                // inner object replaces the view data here, so the lsid below is read from it.
                if (m_viewData.getData().has("type") && m_viewData.getData().getString("type").equals("back")) {
                    if (m_viewData.getData().has("backUrl")) {
                        JSONObject data = new JSONObject(m_viewData.getData().getString("backUrl"));
                        m_viewData.setData(data);
                    }
                }

                // JSONObject.get returns whatever type the JSON held, so the id is accepted both
                // as a string and as an integer.
                if (m_viewData.getData().has("lsid")) {
                    if (m_viewData.getData().get("lsid") instanceof String) {
                        lsid = (String) m_viewData.getData().get("lsid");
                    } else if (m_viewData.getData().get("lsid") instanceof Integer) {
                        lsid = m_viewData.getData().get("lsid") + "";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Resume case: a detour was taken while audio played (IS_CONTINUE), the model already has
        // a stream URL, and the shared TEACHER_LSID is this lesson. Playback restarts without
        // reloading. When the mediator is first created model is still null, so this is skipped.
        if (GlobalData.IS_CONTINUE && model != null && model.record != null && model.record.lessonM3u8.length() > 0 && GlobalData.TEACHER_LSID.equals(lsid)) {
            if (GlobalData.MUSIC_BINDER != null) {
                GlobalData.MUSIC_BINDER.playMusic();
            }

            if (ivPlayerPlay != null) {
                ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_pause));
            }
        }

        return super.InitView(component);
    }

    /**
     * Resets per-lesson state, reads the user level, wires every view and sends the page request.
     */
    @Override
    public boolean CreateView(Object component) {
        super.CreateView(component);

        // Clears the flags so a recreated screen starts from scratch; ulid is emptied here and
        // filled again by getUserLevel below.
        ulid = "";
        isInitComplete = false;
        isTimeUp = false;
        isShowTrialBanner = false;
        isShowChineseContent = true;
        isComplete = false;
        _downloadReferenceList = new ArrayList<>();

        // Pixel sizes for the header images: the screen width, and 16 dp converted to pixels for
        // both the padding and the corner radius.
        deviceWidth = GetDeviceResolutionUtils.getScreenWidthPx(getActivity());
        paddingValue = (int)GetDeviceResolutionUtils.dp2px(getActivity(), 16.0f);
        cornerRadius = GetDeviceResolutionUtils.dp2px(getActivity(), 16.0f);

        // The order matters. getUserLevel fills ulid before initComponent decides whether to wire
        // offline download, and initComponent finds VideoPlayer before initPlayerListening
        // searches inside it. The page request goes last because its reply fills the views found
        // above.
        getUserLevel();
        initComponent();
        initIntro();
        initPlayerListening();
        initMediaPlayer();
        getPageTeacherExplain();
        setMusicBinderCompleteListener();

        // Intro
        String intro = ApplicationState.getInstance(getActivity()).loadData("intro_teacher_explain");
        // The guide is shown only while "intro_teacher_explain" has not been saved as "Y" (any tap
        // on it saves that) and only when the sprint4 string resource is "Y".
        if ((intro == null || !intro.equals("Y")) && getActivity().getResources().getString(R.string.sprint4).equals("Y")) {
            showIntro();
        }

        // Hide Collect Button
        if (GlobalData.UID() == null || GlobalData.UID().equals("")) {
            // Guests, whose UID is empty, get no bookmark button, since the collect requests send
            // the uid.
            if (btnCollect != null) {
                btnCollect.setVisibility(View.GONE);
            }
        }

        return true;
    }

    @Override
    public boolean CloseView(Object component, String mediatorName) {
        // Tears down the handler loop, the clip player, the receiver and the mediator before
        // BaseView closes the view.
        endActivity();
        return super.CloseView(component, "a_TeacherExplain");
    }

    @Override
    public boolean BackView(Object component, String mediatorName, Activity activity) {

        // Leaves the lesson. It pauses the audio and clears the shared lesson flags, so a later
        // endActivity resets the binder and the next opening requests the stream again. The back
        // button in initComponent repeats these steps.
        StopMusic(false);
        GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;
        GlobalData.TEACHER_LSID = "";
        GlobalData.IS_CONTINUE = false;

        // When offline, navigation is replaced by the alert that offers the offline list or quits
        // the app.
        if (checkNetwork()) {
            if (m_viewData != null && m_viewData.getData() != null) {
                try {
                    String type = "";
                    m_ViewManager.m_ViewData vd = null;

                    if (m_viewData.getData().has("type")) {
                        type = m_viewData.getData().getString("type");
                    }

                    // Chooses the page to open. "open" reopens the web view with the same payload,
                    // "back" rebuilds the payload from backUrl, and anything else returns to Home
                    // in vue mode.
                    if (type.equals("open")) {
                        vd = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());

                    } else if (type.equals("back")) {
                        if (m_viewData.getData().has("backUrl")) {
                            try {
                                String mText = m_viewData.getData().getString("backUrl");
                                // Reverses the encoding applied when leaving this screen:
                                // URL-decode, Base64-decode, then parse as JSON. A payload written
                                // as data.toString() → Base64 NO_WRAP → URLEncoder comes back as
                                // the same JSON object.
                                String backUrl = URLDecoder.decode(mText, "utf-8");
                                byte[] textByte = backUrl.getBytes();
                                byte[] data = Base64.decode(textByte);
                                JSONObject backUrlData = new JSONObject(new String(data));
                                vd = new m_ViewManager.m_ViewData("", "a_WebView", "none", backUrlData);

                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (m_viewData.getData() != null && m_viewData.getData().has("backUrl")) {
                                    JSONObject backUrlData = new JSONObject(m_viewData.getData().getString("backUrl"));
                                    vd = new m_ViewManager.m_ViewData("", "a_WebView", "none", backUrlData);
                                }
                            }
                        }

                    } else {
                        // Default target when the payload has no usable type: the Home page in vue
                        // mode.
                        vd = new m_ViewManager.m_ViewData("", "a_WebView", "none", new JSONObject()
                                .put("backUrl", "Home")
                                .put("mode", "vue")
                        );
                    }

                    sendNotification("a_ViewManager_open", vd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ShowOfflineAlert();
        }

        // Always returns false; the navigation itself happens through the a_ViewManager_open
        // notification.
        return false;
    }

    @Override
    public void onRemove() {
        // Removing the mediator finishes the hosting activity.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * The view component is the hosting Activity; this returns null when no component is set.
     */
    public Activity getActivity() {
        if (viewComponent == null) {
            return null;
        }

        return (Activity) viewComponent;
    }

    /**
     * Releases what this screen owns. The shared binder is reset only when the user has left the
     * lesson for good.
     */
    private void endActivity() {

        // Close Handler
        if (handler != null) {
            // Removing the pending tick and nulling handler stops the 200 ms loop:
            // updateProgressBar returns early when handler is null, so no tick can post itself
            // again.
            handler.removeCallbacks(updateProgressAction);
            handler = null;
        }

        // Close Media Player
        if (_mediaPlayer != null) {
            // reset and release free the clip player; nulling it makes StopWordPlayer skip it from
            // then on.
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        // The binder is reset and its completion listener dropped only when an exit path has
        // cleared TEACHER_LSID and IS_CONTINUE. Detours to explanation pages leave TEACHER_LSID
        // set, so the audio stays loaded for the return.
        if (GlobalData.TEACHER_LSID.equals("") && !GlobalData.IS_CONTINUE) {
            GlobalData.MUSIC_BINDER.reset();
            GlobalData.MUSIC_BINDER.setOnCompletionListener(null);
        }

        // Close Broadcast Receiver; after onPause it is no longer registered, which is only printed.
        try {
            getActivity().getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Frees the decoded lesson bitmap, which is only set on the sprint4 "N" image path.
        if (bLesson != null) {
            bLesson.recycle();
        }

        // Unregisters this mediator, so later notifications no longer reach it.
        UIFacade.GetInstance().removeMediator("a_TeacherExplain");
    }

    /* Handler */

    private void onPause() {
        // Counterpart of the receiver registration made in onResume.
        try {
            getActivity().getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void onResume() {
        // Clears the scroll history, so after a return the paragraph at the current position is
        // highlighted and scrolled to again.
        jumpArray = new ArrayList<>();

        // Picks up downloads that finished while the broadcast receiver was not registered.
        queryDownloadStatus();

        // Register Broadcast Receiver
        try {
            // A failure to register is only logged; downloads are still checked on the next
            // resume.
            getActivity().getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Starts the progress loop; each tick posts the next one 200 ms later.
        if (GlobalData.MUSIC_BINDER != null) {
            updateProgressBar();
        }

        // IS_CONTINUE is set when a detour was taken while audio was playing. It is used up here:
        // playback resumes, the trial banner is checked again and the pause icon shown.
        if (GlobalData.IS_CONTINUE) {
            GlobalData.IS_CONTINUE = false;

            if (GlobalData.MUSIC_BINDER != null && !GlobalData.MUSIC_BINDER.isPlaying()) {
                GlobalData.MUSIC_BINDER.playMusic();

                checkShowTrail();
            }

            if (ivPlayerPlay != null) {
                ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_pause));
            }
        }
    }

    /**
     * One tick of the playback loop. It reads the position and length from the binder, updates the
     * labels and seek bar, enforces the trial limit, reports completion and follow-scrolls, then
     * schedules the next tick.
     */
    private void updateProgressBar() {
        // A null handler means endActivity has run; returning here ends the loop.
        if (handler == null) {
            return;
        }

        long currentDuration;

        // Now Time
        if (GlobalData.MUSIC_BINDER == null) {
            currentDuration = 0;
        } else {
            currentDuration = GlobalData.MUSIC_BINDER.getPlayPosition();
        }

        if (nowDuration != null) {
            nowDuration.setText(ToMMSS(currentDuration));
        }

        // Low Level Member
        StopLowLevelMember(currentDuration);

        // Total Length
        long totalDuration;
        if (GlobalData.MUSIC_BINDER == null) {
            totalDuration = 0;
        } else {
            // getProgress is used here as the track length in milliseconds. While it is 0 the
            // total label keeps its old text.
            totalDuration = GlobalData.MUSIC_BINDER.getDuration();
        }

        if (totalDuration > 0) {
            if (this.totalDuration != null) {
                this.totalDuration.setText(ToMMSS(totalDuration));
            }
        }

        // Completion is reported once, because completeTask sets isComplete before sending. The
        // percentage uses long integer division: with a 300000 ms track, 241000 ms gives 80 (80.33
        // truncated) and sends nothing, while 243000 ms gives 81 and sends the request.
        if (!isComplete && totalDuration > 0 && currentDuration > 0) {
            long currentPercent = 100 * currentDuration / totalDuration;
            if (currentPercent > 80) {
                // Call API
                completeTask();
            }
        }

        // Scroll View
        essayFollowVideo(totalDuration, currentDuration);

        // Move Seekbar Thumb
        if (largeSeekBar != null) {
            // Seek bar units are milliseconds, which the stop-tracking handler passes straight to
            // seekToPosition.
            largeSeekBar.setMax((int) totalDuration);
            largeSeekBar.setProgress((int) currentDuration);
        }

        // Run until Complete
        if (GlobalData.MUSIC_BINDER != null && handler != null && updateProgressAction != null) {
            // Schedules the next tick. The loop keeps running while paused, so the labels also
            // follow seeks.
            handler.postDelayed(updateProgressAction, 200);
        }

    }

    /**
     * Highlights the essay paragraph whose start time playback has passed most recently, and
     * scrolls the page so that paragraph comes up under the header. Each start time is handled
     * once until jumpArray is cleared.
     */
    private void essayFollowVideo(long totalDuration, long currentDuration) {

        // No list child is laid out yet, so there are no positions to scroll to.
        if (rvContent != null && rvContent.getChildAt(0) == null) {
            return;
        }

        if (totalDuration > 0 && lessonEssayMoveTime.size() > 0) {
            // Scans from the last start time backwards and stops at the first one reached. With
            // move times [0, 15, 42] seconds and 20000 ms played: 20000 < 42000 at i = 2, and
            // 20000 ≥ 15000 at i = 1, so paragraph 1 is the candidate.
            for (int i = lessonEssayMoveTime.size() - 1; i >= 0; i--) {
                if (currentDuration >= lessonEssayMoveTime.get(i) * 1000) {
                    // Times already handled are skipped, so the scroll happens once rather than on
                    // every 200 ms tick.
                    if (!jumpArray.contains(lessonEssayMoveTime.get(i))) {

                        if (apTeacherExplainContent != null) {
                            apTeacherExplainContent.essayChangeGreen(i);
                        }

                        if (rvContent != null && rvContent.getChildAt(i) != null) {
                            // The target adds up the bottoms of the header views inside the scroll
                            // content: the lesson mode row, the lesson image and a tenth of the
                            // teacher image's bottom.
                            int toolbarHeight = tvLessonName.getBottom();
                            int upViewHeight = getActivity().findViewById(R.id.lessonMode).getBottom();
                            int lessonImageHeight = ivLessonImage.getBottom();
                            int teacherImageHeight = ivTeacherImage.getBottom() / 10;

                            int target = 0;

                            // For the first paragraph the title's bottom is subtracted, except on
                            // a pad in landscape.
                            if (i == 0) {
                                if (GetDeviceResolutionUtils.isPad(getActivity()) && GetDeviceResolutionUtils.isLandscape(getActivity())) {
                                    target = upViewHeight + lessonImageHeight + teacherImageHeight;
                                } else {
                                    target = upViewHeight + lessonImageHeight + teacherImageHeight - toolbarHeight;
                                }

                            } else {
                                // For later paragraphs the title's bottom is subtracted and the
                                // bottom of the previous child added, so the scroll lands where
                                // paragraph i begins; outside landscape pads 36 more pixels are
                                // added.
                                if (GetDeviceResolutionUtils.isPad(getActivity()) && GetDeviceResolutionUtils.isLandscape(getActivity())) {
                                    target = upViewHeight + lessonImageHeight + teacherImageHeight - toolbarHeight + rvContent.getChildAt(i - 1).getBottom();
                                } else {
                                    target = upViewHeight + lessonImageHeight + teacherImageHeight - toolbarHeight + rvContent.getChildAt(i - 1).getBottom() + 36;
                                }
                            }

                            scrollView.smoothScrollTo(0, target);

                            // The time is recorded only after scrolling, so while child i is not
                            // attached the highlight call above repeats on every tick.
                            jumpArray.add(lessonEssayMoveTime.get(i));
                        }
                    }
                    // Breaks at the first start time reached even if it was already handled, so
                    // earlier paragraphs are never considered on the same tick.
                    break;
                }
            }
        }
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up. 65000 gives 01:05, and
     * 3725000 gives 01:02:05 (3725 s = 1 h, 2 min, 5 s).
     */
    private String ToMMSS(long duration) {
        long totalSeconds = duration / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        long hours = totalSeconds / 3600;

        if (hours > 0) {
            return new Formatter().format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        }

        return new Formatter().format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Pauses the lesson audio and any clip and resets both icons. It also stores donnot_init in
     * TEACHER_EXPLAIN_DONT_INIT; true tells the next page reply for the same lesson to keep the
     * loaded audio instead of requesting a new token.
     */
    private void StopMusic(boolean donnot_init) {

        GlobalData.TEACHER_EXPLAIN_DONT_INIT = donnot_init;

        if (GlobalData.MUSIC_BINDER != null && GlobalData.MUSIC_BINDER.isPlaying()) {
            GlobalData.MUSIC_BINDER.pauseMusic();
        }

        if (ivPlayerPlay != null) {
            ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play));
        }

        StopWordPlayer();
        ResetLastSpeakerImage();
    }

    /* View Action */

    private void initComponent() {
        // Finds the header, menu, question and review views and attaches their handlers. The
        // player controls are wired separately in initPlayerListening.
        scrollView = getActivity().findViewById(R.id.scrollView);

        // Back Button
        ImageView btnBack = getActivity().findViewById(R.id.btnBack);
        // Same exit steps as BackView: stop the audio, clear the shared lesson flags, then
        // navigate by the payload's type, or show the offline alert.
        btnBack.setOnClickListener(view -> {
            StopMusic(false);
            GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;
            GlobalData.TEACHER_LSID = "";
            GlobalData.IS_CONTINUE = false;

            if (checkNetwork()) {
                if (m_viewData != null && m_viewData.getData() != null) {
                    try {
                        String type = "";
                        m_ViewManager.m_ViewData vd = null;

                        if (m_viewData.getData().has("type")) {
                            type = m_viewData.getData().getString("type");
                        }

                        if (type.equals("open")) {
                            vd = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());

                        } else if (type.equals("back")) {
                            if (m_viewData.getData().has("backUrl")) {
                                try {
                                    String mText = m_viewData.getData().getString("backUrl");
                                    String backUrl = URLDecoder.decode(mText, "utf-8");
                                    byte[] textByte = backUrl.getBytes();
                                    byte[] data = Base64.decode(textByte);
                                    JSONObject backUrlData = new JSONObject(new String(data));
                                    vd = new m_ViewManager.m_ViewData("", "a_WebView", "none", backUrlData);

                                } catch (JSONException | UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (m_viewData.getData() != null && m_viewData.getData().has("backUrl")) {
                                        JSONObject backUrlData = new JSONObject(m_viewData.getData().getString("backUrl"));
                                        vd = new m_ViewManager.m_ViewData("", "a_WebView", "none", backUrlData);
                                    }
                                }
                            }

                        } else {
                            vd = new m_ViewManager.m_ViewData("", "a_WebView", "none", new JSONObject()
                                    .put("backUrl", "Home")
                                    .put("mode", "vue")
                            );
                        }

                        sendNotification("a_ViewManager_open", vd);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ShowOfflineAlert();
            }


        });

        // Show / Hide Chinese Content
        ImageView btnShowChineseContent;
        btnShowChineseContent = getActivity().findViewById(R.id.btnShowChineseContent);
        // Toggles the adapter between showing and hiding the Chinese lines; while the adapter is
        // null a tap changes nothing.
        btnShowChineseContent.setOnClickListener(view -> {
            if (isShowChineseContent && apTeacherExplainContent != null) {
                apTeacherExplainContent.HideChinese();
                isShowChineseContent = false;
                return;
            }

            if (!isShowChineseContent && apTeacherExplainContent != null) {
                apTeacherExplainContent.ShowChinese();
                isShowChineseContent = true;
            }
        });

        // Collect Button
        btnCollect = getActivity().findViewById(R.id.btnCollect);
        // Ignored while a bookmark request is pending. Otherwise it requests the opposite of the
        // current state, and the reply handlers update the icon.
        btnCollect.setOnClickListener(view -> {
            if (isSendAPI) {
                return;
            }

            if (isCollect) {
                unCollect();
            } else {
                collect();
            }
        });

        tvLessonName = getActivity().findViewById(R.id.tvLessonName);
        tvEnglishLevel = getActivity().findViewById(R.id.tvEnglishLevel);
        tvLessonMode1 = getActivity().findViewById(R.id.tvLessonMode1);
        tvLessonMode2 = getActivity().findViewById(R.id.tvLessonMode2);
        tvLessonMode3 = getActivity().findViewById(R.id.tvLessonMode3);

        // The essay paragraphs become this list's children; essayFollowVideo reads their bottoms
        // to compute scroll targets.
        rvContent = getActivity().findViewById(R.id.lvContent);
        rvContent.setLayoutManager(new LinearLayoutManager(getActivity()));

        VideoPlayer = getActivity().findViewById(R.id.VideoPlayer);

        // Intercept Click
        mask = getActivity().findViewById(R.id.mask);
        // An empty listener, so taps on the menu backdrop are consumed instead of reaching the
        // views beneath it.
        mask.setOnClickListener(view -> {

        });

        // Content Font Size
        tvContentFontSize = getActivity().findViewById(R.id.tvContentFontSize);
        tvContentFontSize.setOnClickListener(view -> {

            // Cycles the global font setting 0 → 1 → 2 → 0, labelled medium, large and small, and
            // hands the new value to the adapter. The value lives in GlobalData, so the next
            // opening of this screen starts with it.
            if (GlobalData.GLOBAL_FONT_SIZE == 0) { // Default Font Size
                GlobalData.GLOBAL_FONT_SIZE = 1;
                tvContentFontSize.setText(getActivity().getString(R.string.font_size_l));
            } else if (GlobalData.GLOBAL_FONT_SIZE == 1) { // Bigger Font Size
                GlobalData.GLOBAL_FONT_SIZE = 2;
                tvContentFontSize.setText(getActivity().getString(R.string.font_size_s));
            } else { // Smaller Font Size
                GlobalData.GLOBAL_FONT_SIZE = 0;
                tvContentFontSize.setText(getActivity().getString(R.string.font_size_m));
            }

            if (apTeacherExplainContent != null)
                apTeacherExplainContent.changeFontSize(GlobalData.GLOBAL_FONT_SIZE);
        });

        // The initial label matches the value kept from earlier visits.
        if (GlobalData.GLOBAL_FONT_SIZE == 0) {
            tvContentFontSize.setText(getActivity().getString(R.string.font_size_m));
        } else if (GlobalData.GLOBAL_FONT_SIZE == 1) {
            tvContentFontSize.setText(getActivity().getString(R.string.font_size_l));
        } else {
            tvContentFontSize.setText(getActivity().getString(R.string.font_size_s));
        }

        // Player Speed
        tvPlaySpeed = getActivity().findViewById(R.id.tvPlaySpeed);
        tvPlaySpeed.setOnClickListener(view -> {

            // Cycles the speed 1 → 1.25 → 1.5 → 0.5 → 0.75 → 1 and applies it to the binder at
            // once. Exact float comparison works because these values are exact in binary floating
            // point; any other value goes back to 1. setVideoPath applies it again when a stream
            // is prepared.
            if (GlobalData.GLOBAL_PLAYER_SPEED == 1f) {
                GlobalData.GLOBAL_PLAYER_SPEED = 1.25f;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_25));
            } else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.25f) {
                GlobalData.GLOBAL_PLAYER_SPEED = 1.5f;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_50));
            } else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.5f) {
                GlobalData.GLOBAL_PLAYER_SPEED = 0.5f;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_50));
            } else if (GlobalData.GLOBAL_PLAYER_SPEED == 0.5f) {
                GlobalData.GLOBAL_PLAYER_SPEED = 0.75f;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_75));
            } else {
                GlobalData.GLOBAL_PLAYER_SPEED = 1f;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_00));
            }

            if (GlobalData.MUSIC_BINDER != null) {
                GlobalData.MUSIC_BINDER.setSpeed(GlobalData.GLOBAL_PLAYER_SPEED);
            }

        });

        if (GlobalData.GLOBAL_PLAYER_SPEED == 1f) {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_00));
        } else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.25f) {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_25));
        } else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.5f) {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_50));
        } else if (GlobalData.GLOBAL_PLAYER_SPEED == 0.5f) {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_50));
        } else {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_75));
        }

        // Offline Download
        tvOfflineDownload = getActivity().findViewById(R.id.tvOfflineDownload);

        // Offline download is wired only for level3 and level4 users; for others the item gets no
        // text or handler, and the more-options menu hides it.
        if (ulid.equals("level3") || ulid.equals("level4")) {
            String text = getActivity().getString(R.string.offline_download);
            // The leading space is replaced by a 48 × 48 px icon through an ImageSpan over index
            // 0, and the newline puts the label under the icon.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(" \n" + text);
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_nav_download);
            if (drawable != null) {
                drawable.setBounds(0, 0, 48, 48);
                spannableStringBuilder.setSpan(new ImageSpan(drawable), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            tvOfflineDownload.setText(spannableStringBuilder);
            tvOfflineDownload.setOnClickListener(view -> {

                // Reloads the offline list on every tap, so the count reflects the files on disk
                // at that moment.
                teacherExplainList = loadOfflineList();

                // Checks run in order: a download already running, this lesson already present
                // under lesson/explanation, then three stored entries. Only when all pass is the
                // download requested.
                if (_isDownLoading) {
                    // Is Downloading
                    ShowOneButtonModal("", "音檔正在下載中，請稍候。");

                } else if (checkFileIsExist(lsid)) {
                    ShowOneButtonModal("無法下載音檔", "已經下載過這則囉!可於「我的」裡面的「離線收聽」查看現有紀錄。");

                } else if (teacherExplainList.length() >= 3) {
                    // Full Member
                    ShowOneButtonModal("無法下載音檔", "已經下載滿三則囉!請於「我的」裡面的「離線收聽」刪除現有紀錄才能下載喔。");

                } else {
                    download();

                }

            });
        }

        // Hides the more-options menu and its backdrop; ivMore won't reopen it while ivClose is
        // visible.
        ivClose = getActivity().findViewById(R.id.ivClose);
        ivClose.setOnClickListener(view -> {
            ivClose.setVisibility(View.GONE);
            tvContentFontSize.setVisibility(View.GONE);
            tvPlaySpeed.setVisibility(View.GONE);
            tvOfflineDownload.setVisibility(View.GONE);
            mask.setVisibility(View.GONE);
        });

        TextView tvQuestion = getActivity().findViewById(R.id.tvQuestion);
        // Guests can't ask questions; INVISIBLE keeps the button's layout space.
        if (GlobalData.UID().equals("")) {
            tvQuestion.setVisibility(View.INVISIBLE);
        }

        tvQuestion.setOnClickListener(view -> {
            if (clQuestion != null) {
                clQuestion.setVisibility(View.VISIBLE);
            }
        });

        // Trial Banner
        imageView5 = getActivity().findViewById(R.id.imageView5);

        tvTrialTimeBanner = getActivity().findViewById(R.id.tvTrialTimeBanner);
        tvTrialTimeBanner.setOnClickListener(view -> showLoginDialog());

        // Question
        clQuestion = getActivity().findViewById(R.id.clQuestion);
        etQuestionContent = getActivity().findViewById(R.id.etQuestionContent);
        ivUploadImage = getActivity().findViewById(R.id.ivUploadImage);
        ivUploadImage.setOnClickListener(view -> {
            if (isCanUploadImage) {
                openAlbum();
            }
        });
        tvSubmit = getActivity().findViewById(R.id.tvSubmit);
        tvSubmit.setOnClickListener(view -> {

            // question() runs first because it reads the attachments and text that the following
            // lines clear. The form is then reset: slots emptied, thumbnails set back to the
            // placeholder and hidden, the upload button re-enabled, and a success toast shown
            // without waiting for the reply.
            question();
            img1 = "";
            img2 = "";
            img3 = "";

            img1Path = "";
            img2Path = "";
            img3Path = "";

            if (etQuestionContent != null) {
                etQuestionContent.setText("");
            }

            if (clQuestion != null) {
                clQuestion.setVisibility(View.GONE);
            }

            if (vQuestionMask != null) {
                vQuestionMask.setVisibility(View.GONE);
            }

            if (ivQuestion1 != null) {
                ivQuestion1.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.no_empty2));
                ivQuestion1.setVisibility(View.GONE);
            }

            if (ivQuestionClose1 != null) {
                ivQuestionClose1.setVisibility(View.GONE);
            }

            if (ivQuestion2 != null) {
                ivQuestion2.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.no_empty2));
                ivQuestion2.setVisibility(View.GONE);
            }

            if (ivQuestionClose2 != null) {
                ivQuestionClose2.setVisibility(View.GONE);
            }

            if (ivQuestion3 != null) {
                ivQuestion3.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.no_empty2));
                ivQuestion3.setVisibility(View.GONE);
            }

            if (ivQuestionClose3 != null) {
                ivQuestionClose3.setVisibility(View.GONE);
            }

            checkUploadImage();
            messageAlert("發問成功!");
        });

        etQuestionContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (tvSubmit != null) {
                    // The submit button's background reflects whether any text has been entered.
                    if (editable.toString().length() > 0) {
                        tvSubmit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.teacher_explain_question_submit));
                    } else {
                        tvSubmit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.teacher_explain_question_submit_disabled));
                    }
                }
            }
        });

        ImageView btnQuestionClose;
        btnQuestionClose = getActivity().findViewById(R.id.ivQuestionClose);
        // Closing the form hides the thumbnails and remove buttons and clears the Base64 data and
        // the text.
        btnQuestionClose.setOnClickListener(view -> {
            if (clQuestion != null) {
                clQuestion.setVisibility(View.GONE);

                ivQuestion1.setVisibility(View.GONE);
                ivQuestion2.setVisibility(View.GONE);
                ivQuestion3.setVisibility(View.GONE);

                ivQuestionClose1.setVisibility(View.GONE);
                ivQuestionClose2.setVisibility(View.GONE);
                ivQuestionClose3.setVisibility(View.GONE);

                img1 = "";
                img2 = "";
                img3 = "";

                etQuestionContent.setText("");
            }

        });

        ivQuestion1 = getActivity().findViewById(R.id.ivQuestion1);
        ivQuestion2 = getActivity().findViewById(R.id.ivQuestion2);
        ivQuestion3 = getActivity().findViewById(R.id.ivQuestion3);
        ivQuestionClose1 = getActivity().findViewById(R.id.ivQuestionClose1);
        ivQuestionClose2 = getActivity().findViewById(R.id.ivQuestionClose2);
        ivQuestionClose3 = getActivity().findViewById(R.id.ivQuestionClose3);
        vQuestionMask = getActivity().findViewById(R.id.vQuestionMask);

        ivQuestionClose1.setOnClickListener(view -> {

            // Removing the first image shifts later images forward, so the filled slots stay
            // contiguous from slot 1. With three images, 2 moves to 1, 3 moves to 2 and slot 3 is
            // hidden. With two, 2 moves to 1. With one, the slot and the question image mask are
            // hidden.
            if (!img3.equals("")) {

                img1 = img2;
                img2 = img3;
                img3 = "";

                img1Path = img2Path;
                img2Path = img3Path;
                img3Path = "";

                Glide.with(getActivity()).load(img1Path).into(ivQuestion1);
                Glide.with(getActivity()).load(img2Path).into(ivQuestion2);

                ivQuestion3.setVisibility(View.GONE);
                ivQuestionClose3.setVisibility(View.GONE);

            } else if (!img2.equals("")) {

                img1 = img2;
                img2 = "";

                img1Path = img2Path;
                img2Path = "";

                Glide.with(getActivity()).load(img1Path).into(ivQuestion1);

                ivQuestion2.setVisibility(View.GONE);
                ivQuestionClose2.setVisibility(View.GONE);

            } else {

                img1 = "";
                img1Path = "";

                ivQuestion1.setVisibility(View.GONE);
                ivQuestionClose1.setVisibility(View.GONE);
                vQuestionMask.setVisibility(View.GONE);

            }

            checkUploadImage();
        });

        ivQuestionClose2.setOnClickListener(view -> {

            // Removing the second image moves the third into its place when there is one;
            // otherwise slot 2 is hidden.
            if (!img3.equals("")) {

                img2 = img3;
                img2Path = img3Path;
                img3 = "";

                Glide.with(getActivity()).load(img2Path).into(ivQuestion2);

                ivQuestion3.setVisibility(View.GONE);
                ivQuestionClose3.setVisibility(View.GONE);

            } else {

                img2 = "";
                img2Path = "";

                ivQuestion2.setVisibility(View.GONE);
                ivQuestionClose2.setVisibility(View.GONE);
            }

            checkUploadImage();
        });

        ivQuestionClose3.setOnClickListener(view -> {

            // The last slot has nothing after it, so it is simply cleared.
            img3 = "";
            img3Path = "";

            ivQuestion3.setVisibility(View.GONE);
            ivQuestionClose3.setVisibility(View.GONE);

            checkUploadImage();
        });

        // Word Review Button
        TextView tvWordReview = getActivity().findViewById(R.id.tvWordReview);
        tvWordReview.setOnClickListener(view -> {
            StopMusic(false);
            GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;
            GlobalData.TEACHER_LSID = "";
            GlobalData.IS_CONTINUE = false;

            // Word review is open to level3 and level4 only; others get the upgrade dialog. The
            // audio is stopped and the shared lesson flags cleared first, as when leaving.
            if (ulid.equals("level3") || ulid.equals("level4")) {
                String backUrl = "";

                if (m_viewData != null && m_viewData.getData() != null) {
                    try {
                        // The current payload becomes a backUrl value: JSON text, then Base64
                        // without line breaks, then URL-encoded so '+', '/' and '=' survive inside
                        // the query string. BackView reverses these steps.
                        backUrl = android.util.Base64.encodeToString(m_viewData.getData().toString().getBytes(), android.util.Base64.NO_WRAP);
                        backUrl = URLEncoder.encode(backUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    JSONObject data = new JSONObject();
                    // The old_word_preview resource chooses between the older web route and the
                    // vue route; both carry lsid and the encoded backUrl.
                    if (getActivity().getResources().getString(R.string.old_word_preview).equals("Y")) {
                        data
                                .put("mode", "web")
                                .put("backUrl", "/word_reexercise?lsid=" + lsid + "&native=teacher_explain&lsid=" + lsid + "&backUrl=" + backUrl);
                    } else {
                        data
                                .put("backUrl", "WordReexercise?lsid=" + lsid + "&native=teacher_explain?lsid=" + lsid + "&backUrl=" + backUrl)
                                .put("mode", "vue");
                    }

                    sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("WebView", "a_WebView", "none",
                            data
                    ));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                showLoginDialog();

            }


        });

        // Resource Hyperlink
        textView20 = getActivity().findViewById(R.id.textView20);
        tvOriginalSource = getActivity().findViewById(R.id.tvOriginalSource);

        // Same size map as the popups (setting 0 → 20 sp, 1 → 24 sp, 2 → 16 sp), applied to the
        // source caption and the source link.
        int fontSize = 20;

        switch (GlobalData.GLOBAL_FONT_SIZE) {
            case 0: // md
                fontSize = 20;
                break;

            case 1: // lg
                fontSize = 24;
                break;

            case 2: // sm
                fontSize = 16;
                break;
        }

        textView20.setTextSize(fontSize);
        tvOriginalSource.setTextSize(fontSize);

    }

    /* Guide */

    private void initIntro() {
        // Every guide view gets the same listener, so a tap anywhere on the guide dismisses all of
        // it and records it as seen.
        vIntroMask = getActivity().findViewById(R.id.vIntroMask);

        view5 = getActivity().findViewById(R.id.view5);
        view6 = getActivity().findViewById(R.id.view6);
        view7 = getActivity().findViewById(R.id.view7);

        imageView13 = getActivity().findViewById(R.id.imageView13);
        imageView14 = getActivity().findViewById(R.id.imageView14);

        textView16 = getActivity().findViewById(R.id.textView16);
        textView21 = getActivity().findViewById(R.id.textView21);

        vIntroMask.setOnClickListener(onClickIntro());

        view5.setOnClickListener(onClickIntro());
        view6.setOnClickListener(onClickIntro());
        view7.setOnClickListener(onClickIntro());

        imageView13.setOnClickListener(onClickIntro());
        imageView14.setOnClickListener(onClickIntro());

        textView16.setOnClickListener(onClickIntro());
        textView21.setOnClickListener(onClickIntro());
    }

    /**
     * Hides every guide view; it must cover the same set that showIntro makes visible.
     */
    private void hideIntro() {
        vIntroMask.setVisibility(View.GONE);

        view5.setVisibility(View.GONE);
        view6.setVisibility(View.GONE);
        view7.setVisibility(View.GONE);

        imageView13.setVisibility(View.GONE);
        imageView14.setVisibility(View.GONE);

        textView16.setVisibility(View.GONE);
        textView21.setVisibility(View.GONE);
    }

    private void showIntro() {
        vIntroMask.setVisibility(View.VISIBLE);

        view5.setVisibility(View.VISIBLE);
        view6.setVisibility(View.VISIBLE);
        view7.setVisibility(View.VISIBLE);

        imageView13.setVisibility(View.VISIBLE);
        imageView14.setVisibility(View.VISIBLE);

        textView16.setVisibility(View.VISIBLE);
        textView21.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a listener that hides the guide and saves "Y" under intro_teacher_explain, which
     * CreateView checks before showing it again.
     */
    private View.OnClickListener onClickIntro() {
        return view -> {
            hideIntro();
            ApplicationState.getInstance(getActivity()).saveData("intro_teacher_explain", "Y");
        };
    }

    /* Member */

    private void checkUploadImage() {
        // Upload stays enabled while at least one of the three slots is empty. With all three
        // filled the icon turns black and the button no longer opens the album.
        if (ivUploadImage != null) {
            if (img1.equals("") || img2.equals("") || img3.equals("")) {
                isCanUploadImage = true;
                ivUploadImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_question_photo_green));
            } else {
                isCanUploadImage = false;
                ivUploadImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_question_photo_black));
            }
        }
    }

    /**
     * Wires the audio controls inside VideoPlayer; player_view starts hidden and the tvEmpty cover
     * is shown. MUSIC_BINDER is read here without a null check for the loop state, so it must
     * exist when CreateView runs.
     */
    private void initPlayerListening() {
        // Player
        playerView = VideoPlayer.findViewById(R.id.player_view);
        playerView.setVisibility(View.GONE);
        VideoPlayer.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.teacher_explain_play_border));

        // Do nothing
        VideoPlayer.setOnClickListener(view -> {

        });

        // Loop
        ImageView ivFullScreen = VideoPlayer.findViewById(R.id.ivFullScreen);

        // The loop icon shows the binder's looping state at creation; each tap flips the state on
        // the binder and swaps the icon.
        if (GlobalData.MUSIC_BINDER.getMediaLooping()) {
            ivFullScreen.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_replay));
        } else {
            ivFullScreen.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_replay_no));
        }

        ivFullScreen.setOnClickListener(view -> {
            if (!GlobalData.MUSIC_BINDER.getMediaLooping()) {
                GlobalData.MUSIC_BINDER.setMediaLoop(true);
                ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_replay));
            } else {
                GlobalData.MUSIC_BINDER.setMediaLoop(false);
                ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_replay_no));
            }
        });

        // Backward
        ImageView imageView = VideoPlayer.findViewById(R.id.ivRewind);
        ImageView fast = VideoPlayer.findViewById(R.id.ivForward);

        imageView.setOnClickListener(view -> {

            // Before jumping back 10 s, the scroll history is cleared and the move times reloaded
            // from the model, so the paragraph at the new position is highlighted and scrolled to.
            jumpArray = new ArrayList<>();
            if (model != null)
                lessonEssayMoveTime = model.record.lessonEssayMoveTime;

            GlobalData.MUSIC_BINDER.seekToPosition(GlobalData.MUSIC_BINDER.getPlayPosition() - 10000);
        });

        // Play Button
        ivPlayerPlay = VideoPlayer.findViewById(R.id.ivPlay);
        ivPlayerPlay.setOnClickListener(view -> {
            // Ignored until the stream is prepared (setVideoPath's onPrepared), or until the page
            // reply found the same lesson already loaded.
            if (!isInitComplete) {
                return;
            }

            StopWordPlayer();
            ResetLastSpeakerImage();

            // Checks the trial banner again on every tap, using ulid and the purchase state from
            // the page reply.
            checkShowTrail();

            if (GlobalData.MUSIC_BINDER != null && GlobalData.MUSIC_BINDER.isPlaying()) {
                StopMusic(false);
                ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play));
            } else {
                // With the banner shown and the limit already reached, starting is refused.
                if (isShowTrialBanner && isTimeUp) {
                    return;
                }

                // Clears any queued ticks before posting one, so repeated taps leave a single 200
                // ms progress loop.
                handler.removeCallbacksAndMessages(null);
                if (updateProgressAction != null) {
                    handler.post(updateProgressAction);
                }

                GlobalData.MUSIC_BINDER.playMusic();
                extendedVideo();

                if (ivPlayerPlay != null) {
                    ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_pause));
                }
            }
        });

        // Fast Forward
        fast.setOnClickListener(view -> {

            // Forward mirrors rewind: the history is reset and the position moved 10 s ahead.
            jumpArray = new ArrayList<>();
            if (model != null)
                lessonEssayMoveTime = model.record.lessonEssayMoveTime;

            GlobalData.MUSIC_BINDER.seekToPosition(GlobalData.MUSIC_BINDER.getPlayPosition() + 10000);
        });

        // More Options
        ImageView ivMore = VideoPlayer.findViewById(R.id.ivMore);
        ivMore.setOnClickListener(view -> {
            // A second tap while the menu is open does nothing.
            if (ivClose.getVisibility() == View.VISIBLE) {
                return;
            }

            ivClose.setVisibility(View.VISIBLE);
            tvContentFontSize.setVisibility(View.VISIBLE);
            tvPlaySpeed.setVisibility(View.VISIBLE);

            // Offline download shows only for level3 and level4. Empty, level1 and level2 hide it,
            // and any other level leaves its visibility unchanged.
            if (ulid.equals("level3") || ulid.equals("level4")) {
                tvOfflineDownload.setVisibility(View.VISIBLE);
            } else if (ulid.equals("") || ulid.equals("level1") || ulid.equals("level2")) {
                tvOfflineDownload.setVisibility(View.GONE);
            }

            mask.setVisibility(View.VISIBLE);
        });

        // Now Duration
        nowDuration = VideoPlayer.findViewById(R.id.nowDuration);

        // Total Duration
        totalDuration = VideoPlayer.findViewById(R.id.totalDuration);

        // Time Seek
        largeSeekBar = VideoPlayer.findViewById(R.id.largeSeekBar);
        largeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the binder seeks to the bar's progress in milliseconds, and the
                // labels and trial limit are refreshed at once rather than on the next tick.
                jumpArray = new ArrayList<>();
                if (model != null)
                    lessonEssayMoveTime = model.record.lessonEssayMoveTime;

                boolean isPause = false;
                long now = 0, totalDuration = 0;

                try {
                    // Remembers whether the audio was paused before the seek; the StopMusic call
                    // after seeking then restores the paused state and icon.
                    if (GlobalData.MUSIC_BINDER != null && !GlobalData.MUSIC_BINDER.isPlaying()) {
                        isPause = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (GlobalData.MUSIC_BINDER != null) {
                        GlobalData.MUSIC_BINDER.seekToPosition(seekBar.getProgress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isPause) {
                    StopMusic(false);
                }

                // Now Time
                try {
                    if (GlobalData.MUSIC_BINDER != null) {
                        now = GlobalData.MUSIC_BINDER.getPlayPosition();
                    } else {
                        now = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (nowDuration != null) {
                    nowDuration.setText(ToMMSS(now));
                }

                // Total Length
                try {
                    if (GlobalData.MUSIC_BINDER != null) {
                        totalDuration = GlobalData.MUSIC_BINDER.getDuration();
                    } else {
                        totalDuration = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (totalDuration > 0 && v_TeacherExplain.this.totalDuration != null) {
                    v_TeacherExplain.this.totalDuration.setText(ToMMSS(totalDuration));
                }

                // Applies the trial limit at the new position; it acts only while audio is
                // playing, pulling a seek past the limit back to it.
                StopLowLevelMember(now);
            }
        });

        // Player Cover
        TextView tvEmpty = VideoPlayer.findViewById(R.id.tvEmpty);
        // Cover text shown over the area of the hidden player view.
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Sets playerView's layout height to 0, which ConstraintLayout treats as match-constraint;
     * called whenever playback starts from the play button.
     */
    private void extendedVideo() {
        if (playerView != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
            params.height = 0;

            playerView.setLayoutParams(params);
        }
    }

    /**
     * Loads the stream into the shared binder and enables the controls only once it is prepared.
     * With no binder nothing is loaded and the play button stays inactive.
     */
    private void setVideoPath(String path) {

        if (GlobalData.MUSIC_BINDER == null) {
            return;
        }

        // Open Video
        GlobalData.MUSIC_BINDER.setMediaSource(path);

        // Finish Loading
        GlobalData.MUSIC_BINDER.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                if (GlobalData.MUSIC_BINDER != null) {
                    GlobalData.MUSIC_BINDER.setIsPrepared(true);

                    GlobalData.MUSIC_BINDER.setSpeed(GlobalData.GLOBAL_PLAYER_SPEED);

                    // On prepare the binder is marked prepared, given the chosen speed and paused,
                    // so nothing plays until the user taps play.
                    GlobalData.MUSIC_BINDER.pauseMusic();

                    // Player Now Time
                    long currentDuration = 0;

                    if (GlobalData.MUSIC_BINDER == null) {
                        currentDuration = 0;
                    } else {
                        currentDuration = GlobalData.MUSIC_BINDER.getPlayPosition();
                    }

                    if (nowDuration != null) {
                        nowDuration.setText(ToMMSS(currentDuration));
                    }

                    // Player Total Time
                    long totalDuration = 0;
                    if (GlobalData.MUSIC_BINDER == null) {
                        totalDuration = 0;
                    } else {
                        totalDuration = GlobalData.MUSIC_BINDER.getDuration();
                    }

                    if (totalDuration > 0) {
                        if (v_TeacherExplain.this.totalDuration != null) {
                            v_TeacherExplain.this.totalDuration.setText(ToMMSS(totalDuration));
                        }
                    }

                    // Only from here on does the play button respond.
                    isInitComplete = true;
                }
            }
        });
    }

    /**
     * Creates the clip player. Its completion handler stops and resets it, so the next
     * getTokenResult finds it idle, as setDataSource requires. It also clears the scroll history
     * and resets the speaker icon on the UI thread.
     */
    private void initMediaPlayer() {

        _mediaPlayer = new MediaPlayer();

        _mediaPlayer.setOnCompletionListener(mp -> {
            _mediaPlayer.stop();
            _mediaPlayer.reset();

            jumpArray = new ArrayList<>();

            getActivity().runOnUiThread(() -> ResetLastSpeakerImage());

        });

    }

    /**
     * Reads the level from GlobalData.USER() at rt.user[0].ulid.
     */
    private void getUserLevel() {

        if (GlobalData.USER() != null && GlobalData.USER().has("rt")) {

            try {
                JSONObject rt = (JSONObject) GlobalData.USER().get("rt");

                if (rt.has("user")) {

                    JSONArray records = (JSONArray) rt.get("user");

                    if (records.length() > 0) {
                        JSONObject userInfo = (JSONObject) records.get(0);

                        // A user record without ulid counts as level2. With no user data ulid
                        // stays empty, which the level checks elsewhere treat like level1 and
                        // level2.
                        ulid = userInfo.has("ulid") ? userInfo.getString("ulid") : "level2";
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stops and resets the clip player only while it is playing; any exception is logged rather
     * than thrown to the caller.
     */
    private void StopWordPlayer() {
        try {
            if (_mediaPlayer != null) {
                if (_mediaPlayer.isPlaying()) {
                    _mediaPlayer.stop();
                    _mediaPlayer.reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the white idle speaker image back on the last clip button.
     */
    private void ResetLastSpeakerImage() {
        if (ivSpeakImage != null) {
            ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing_white));
        }
    }

    /* API */

    private void getPageTeacherExplain() {
        // Requests the page data for lsid with the user's uid and level;
        // getPageTeacherExplainResult handles the reply.
        JSONObject data = new JSONObject();
        try {
            data.put("uid", GlobalData.UID());
            data.put("lsid", lsid);
            data.put("ulid", ulid);

            // The third argument names the API call; every request in this class goes out this
            // way.
            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_get_page_teacher_explain");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the screen from the page data, then either reuses the audio already in the binder or
     * starts the token request for the stream.
     */
    private void getPageTeacherExplainResult(Object result) {

        if (result instanceof RestApiModel) {
            // A body that is not a RestApiModel leaves the screen unfilled.
            model = new m_TeacherExplain(result);

            tvLessonName.setText(CustomText.ReplaceHtml(model.record.title));

            if (model.record.englishLevelName.length() > 0) {
                tvEnglishLevel.setText(model.record.englishLevelName);
                tvEnglishLevel.setVisibility(View.VISIBLE);
            }

            if (model.record.lessonModeName1.length() > 0) {
                tvLessonMode1.setText(model.record.lessonModeName1);
                tvLessonMode1.setVisibility(View.VISIBLE);
            }

            if (model.record.lessonModeName2.length() > 0) {
                tvLessonMode2.setText(model.record.lessonModeName2);
                tvLessonMode2.setVisibility(View.VISIBLE);
            }

            if (model.record.lessonModeName3.length() > 0) {
                tvLessonMode3.setText(model.record.lessonModeName3);
                tvLessonMode3.setVisibility(View.VISIBLE);
            }

            ivLessonImage = getActivity().findViewById(R.id.ivLessonImage);
            // With sprint4 "N" the images arrive as Base64 through the API (getImage,
            // getTeacherImage); otherwise Glide loads them from their URLs through resizeImage.
            if (getActivity().getResources().getString(R.string.sprint4).equals("N")) {
                getImage(model.record.lessonImage);
            } else {
                resizeImage(ivLessonImage, model.record.lessonImage);
            }

            ivTeacherImage = getActivity().findViewById(R.id.ivTeacherImage);
            if (getActivity().getResources().getString(R.string.sprint4).equals("N")) {
                // Landscape uses the horizontal teacher image and portrait the upright one; orient
                // reloads the right variant when the orientation changes.
                if (GetDeviceResolutionUtils.isLandscape(getActivity())) {
                    getTeacherImage(model.record.teacherImageHorizontal);
                } else {
                    getTeacherImage(model.record.teacherImageStraight);
                }
            } else {
                if (GetDeviceResolutionUtils.isLandscape(getActivity())) {
                    resizeImage(ivTeacherImage, model.record.teacherImageHorizontal);
                } else {
                    resizeImage(ivTeacherImage, model.record.teacherImageStraight);
                }
            }

            // Returning from a detour to the same lesson: DONT_INIT was set on leaving, so the
            // stream already set up for this lesson is kept and the controls are enabled without a
            // new token.
            if (GlobalData.TEACHER_EXPLAIN_DONT_INIT && lsid.equals(GlobalData.TEACHER_LSID)) {
                isInitComplete = true;
            } else {
                // Otherwise this lesson is recorded in TEACHER_LSID, the detour flags are cleared,
                // and the stream token is requested.
                GlobalData.TEACHER_LSID = lsid;
                GlobalData.IS_CONTINUE = false;
                GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;

                getVideoToken(model.record.lessonM3u8);

                if (ivPlayerPlay != null) {
                    ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play));
                }
            }


            // A new adapter every time, given the two source views to control and the current font
            // size.
            apTeacherExplainContent = new ap_TeacherExplainContent(getActivity(), model.record.lessonEssay);
            apTeacherExplainContent.setOriginView(textView20, tvOriginalSource);
            apTeacherExplainContent.changeFontSize(GlobalData.GLOBAL_FONT_SIZE);
            rvContent.setAdapter(apTeacherExplainContent);

            // The purchase state and trial length feed checkShowTrail and StopLowLevelMember. The
            // banner text differs for guests (register) and members (upgrade).
            product = model.record.isPurchaseProduct;
            trialTime = model.record.trailTime;

            String content;
            if (GlobalData.UID().equals("")) {
                content = "僅能試聽 " + trialTime + " 秒，立即註冊會員試聽體驗    ";
            } else {
                content = "僅能試聽 " + trialTime + " 秒，立即升級為VIP會員    ";
            }

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
            tvTrialTimeBanner.setText(spannableStringBuilder);

            // Bookmark state and icon come from the server; img023_1 marks a bookmarked lesson.
            isCollect = model.record.isCollect;
            if (btnCollect != null) {
                if (model.record.isCollect) {
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
                } else {
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023));
                }
            }

            // Start time in seconds of each essay paragraph, used by essayFollowVideo.
            lessonEssayMoveTime = model.record.lessonEssayMoveTime;


            // The source row shows only with sprint4 "Y" and a non-empty hyperlink. A tap opens
            // the link with ACTION_VIEW, and failures, such as no app to handle it, are logged.
            if (getActivity().getResources().getString(R.string.sprint4).equals("Y") && tvOriginalSource != null && textView20 != null) {
                if (model.record.hyperlink.length() > 0) {
                    textView20.setVisibility(View.VISIBLE);
                    tvOriginalSource.setVisibility(View.VISIBLE);
                    tvOriginalSource.setText(model.record.hyperlinkName);

                    tvOriginalSource.setOnClickListener(view -> {
                        if (model.record.hyperlink.length() > 0) {

                            Uri uri = Uri.parse(model.record.hyperlink);
                            if (uri != null) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                } else {
                    textView20.setVisibility(View.GONE);
                    tvOriginalSource.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Asks for a stream token for the lesson audio path; getVideoTokenResult handles the reply.
     */
    private void getVideoToken(String src) {

        JSONObject data = new JSONObject();
        try {
            data.put("src", src);

            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_get_video_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getVideoTokenResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) result;
            if (ra.error_code.isEmpty() && ra.data != null) {
                try {
                    // The token sits at data.get_video_token.data.token. If either object is
                    // missing, no stream is set up; a missing token appends an empty value.
                    JSONObject gvt = ra.data.has("get_video_token") ? (JSONObject) ra.data.get("get_video_token") : null;
                    if (gvt != null) {
                        JSONObject data = gvt.has("data") ? (JSONObject) gvt.get("data") : null;
                        if (data != null) {
                            String token = data.has("token") ? data.getString("token") : "";
                            // The token is appended to the stored URL itself, so "lesson.m3u8"
                            // becomes "lesson.m3u8?token=T". InitView's resume check then sees a
                            // non-empty URL.
                            model.record.lessonM3u8 = model.record.lessonM3u8 + "?token=" + token;
                            setVideoPath(model.record.lessonM3u8);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entry point for clip playback from the word and sentence speaker buttons: keeps the clip URL
     * and asks for its token. Bodies that are not Strings are ignored.
     */
    private void getToken(Object data) {

        if (data instanceof String) {
            try {
                tempWordM3u8 = (String) data;

                sendNotification("a_TeacherExplain_general_result", new JSONObject().put("src", tempWordM3u8), "a_TeacherExplain_get_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reply shape as getVideoTokenResult, but the token goes to the clip player.
     */
    private void getTokenResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) result;
            if (ra.error_code.isEmpty() && ra.data != null) {
                try {
                    JSONObject gvt = ra.data.has("get_video_token") ? (JSONObject) ra.data.get("get_video_token") : null;
                    if (gvt != null) {
                        JSONObject data = gvt.has("data") ? (JSONObject) gvt.get("data") : null;
                        if (data != null) {
                            String token = data.has("token") ? data.getString("token") : "";
                            // The token is appended to tempWordM3u8, which is then the clip's full
                            // address.
                            tempWordM3u8 = tempWordM3u8 + "?token=" + token;

                            try {
                                // prepare() is synchronous and blocks the calling thread until the
                                // clip is ready. setDataSource needs an idle player, so it is reset
                                // first, also after an earlier reply or a failed prepare.
                                _mediaPlayer.reset();
                                _mediaPlayer.setDataSource(tempWordM3u8);
                                _mediaPlayer.prepare();
                                _mediaPlayer.start();
                                // The icon change is posted to the UI thread.
                                getActivity().runOnUiThread(() -> ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing)));

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Trims the punctuation around a tapped word before translating it.
     */
    private void postGoogleTranslate(Object text) {
        if (text instanceof String) {
            try {

                // Each anchored replaceAll removes at most one character, so up to three
                // characters that are not ASCII letters or digits are stripped from each end.
                // "(hello)!" loses "(" at the start and "!" then ")" at the end, leaving "hello".
                String target = ((String) text).replaceAll("^[^a-z0-9A-Z]", "");
                target = target.replaceAll("^[^a-z0-9A-Z]", "");
                target = target.replaceAll("^[^a-z0-9A-Z]", "");

                target = target.replaceAll("[^a-z0-9A-Z]$", "");
                target = target.replaceAll("[^a-z0-9A-Z]$", "");
                target = target.replaceAll("[^a-z0-9A-Z]$", "");

                // Nothing left after trimming: the tapped-word state is cleared and no request is
                // sent.
                if (target.length() < 1) {
                    GlobalData.IS_CLICK_WORD = false;
                    apTeacherExplainContent.resetClickWord();
                    return;
                }

                sendNotification("a_TeacherExplain_general_result", new JSONObject().put("text", target), "a_TeacherExplain_google_translate");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the translation popup with the source word, its translation and a text-to-speech
     * button.
     */
    private void postGoogleTranslateResult(Object result) {

        if (result instanceof RestApiModel) {

            RestApiModel ra = (RestApiModel) result;
            if (ra.error_code.isEmpty()) {

                try {
                    double size = 0;

                    // Popup text sizes follow the font setting: 0 → 20, 1 → 24, 2 → 16 sp.
                    switch (GlobalData.GLOBAL_FONT_SIZE) {
                        case 0:
                            size = 20;
                            break;
                        case 1:
                            size = 24;
                            break;
                        case 2:
                            size = 16;
                            break;
                    }

                    String english = "";
                    if (ra.data.has("input")) {
                        english = ra.data.getString("input");
                    }

                    String chinese = "";
                    if (ra.data.has("text")) {
                        chinese = ra.data.getString("text");
                    }

                    final String finalEnglish = english;

                    Dialog dialog = new Dialog(getActivity(), R.style.alert_dialog_light);
                    View view = getActivity().getLayoutInflater().inflate(R.layout.modal_google_translate, null);
                    dialog.setContentView(view);
                    // Closing the popup clears the tapped-word state in the adapter and stops any
                    // clip.
                    dialog.setOnDismissListener(dialogInterface -> {
                        if (apTeacherExplainContent != null) {
                            GlobalData.IS_CLICK_WORD = false;
                            apTeacherExplainContent.resetClickWord();
                        }

                        StopWordPlayer();
                        ResetLastSpeakerImage();
                    });

                    TextView textView = view.findViewById(R.id.tvEnglish);
                    textView.setText(english);
                    textView.setTextSize((float) size);

                    // Shrinks the English line to fit. On layout, while the measured text is wider
                    // than the view, the size is multiplied by 0.9; a word needing 1.2 times the
                    // width takes two steps (1.08, then 0.97 of the width).
                    float finalSize = textView.getTextSize();
                    textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            TextPaint textPaint = textView.getPaint();
                            int width = (int) textPaint.measureText(finalEnglish); // original Text width
                            float size = finalSize;
                            while (width > textView.getWidth()) { // Outside

                                size = (float) (0.9 * size);
                                textView.setTextSize(size);

                                width = (int) textPaint.measureText(finalEnglish);
                            }
                        }
                    });

                    TextView textView1 = view.findViewById(R.id.tvChinese);
                    textView1.setTextSize((float) size);
                    textView1.setText(chinese);

                    // This popup's speaker becomes ivSpeakImage, so the text-to-speech completion
                    // callback resets its icon.
                    ivSpeakImage = view.findViewById(R.id.ivSpeaker);
                    ivSpeakImage.setOnClickListener(view1 -> {

                        if (GlobalData.MUSIC_BINDER != null && GlobalData.MUSIC_BINDER.isPlaying()) {
                            StopMusic(false);
                        }

                        StopWordPlayer();

                        ((ImageView) view1).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing));

                        // A new text-to-speech engine is made on every tap. Once its init status
                        // is SUCCESS, it speaks the word in US English, queued with QUEUE_ADD
                        // under the utterance id "zen".
                        mCustomTextToSpeech = new CustomTextToSpeech(getActivity().getApplicationContext(), status -> {
                            if (status == TextToSpeech.SUCCESS) {
                                mCustomTextToSpeech.setLanguage(Locale.US);
                                mCustomTextToSpeech.speak(finalEnglish, TextToSpeech.QUEUE_ADD, null, "zen");
                            }
                        }, () -> {
                            ResetLastSpeakerImage();

                        });
                    });

                    dialog.show();
                    dialog.setCanceledOnTouchOutside(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Collect
    private void collect() {
        // Bookmarks the lesson for the user; collectResult updates the icon on success.
        JSONObject data = new JSONObject();
        try {
            data.put("lsid", lsid);
            data.put("uid", GlobalData.UID());

            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_collect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success shows the filled icon and records the new state; a failed reply leaves everything
     * unchanged.
     */
    private void collectResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) result;
            if (ra.error_code.isEmpty()) {
                btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
                isCollect = true;
                isSendAPI = false;
            }
        }
    }

    // UnCollect
    private void unCollect() {
        // Removes the bookmark; unCollectResult restores the empty icon on success.
        try {
            JSONObject data = new JSONObject();
            data.put("lsid", lsid);
            data.put("uid", GlobalData.UID());

            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_uncollect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void unCollectResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) result;
            if (ra.error_code.isEmpty()) {
                btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023));
                isCollect = false;
                isSendAPI = false;
            }
        }
    }

    // Complete
    private void completeTask() {
        // Set before sending, so the 200 ms loop in updateProgressBar calls this only once per
        // CreateView, whatever the reply is.
        isComplete = true;

        try {
            JSONObject data = new JSONObject();
            data.put("lsid", lsid);
            data.put("uid", GlobalData.UID());

            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_complete_task");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the reply marks both first and complete_5 as "Y", stores lsid_<lsid> = "Y" in the JSON
     * kept under isTaskCompleteFirst, merged with the entries already saved. Other replies store
     * nothing.
     */
    private void completeTaskResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) result;
            if (ra.error_code.isEmpty()) {
                if (ra.data != null && ra.data.has("first") && ra.data.has("complete_5")) {
                    try {
                        String first = ra.data.getString("first");
                        String complete_5 = ra.data.getString("complete_5");

                        if (first.equals("Y") && complete_5.equals("Y")) {

                            String json = ApplicationState.getInstance(getActivity()).loadData("isTaskCompleteFirst");
                            JSONObject data = new JSONObject();
                            if (json.length() > 0) {
                                data = new JSONObject(json);
                            }

                            data.put("lsid_" + lsid, "Y");

                            ApplicationState.getInstance(getActivity()).saveData("isTaskCompleteFirst", data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Word Collect
    private void wordCollect(String lwid) {
        // Bookmarks a word by lwid; wordCollectResult fills the icon of the word popup currently
        // held in ivWordCollect.
        try {
            JSONObject data = new JSONObject();
            data.put("lwid", lwid);
            data.put("uid", GlobalData.UID());

            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_word_collect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success marks the word bookmarked and shows the filled icon; wordUnCollectResult below
     * does the reverse.
     */
    private void wordCollectResult(Object result) {

        if (result instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) result;

            if (ra.error_code.isEmpty()) {
                wordIsCollect = true;
                ivWordCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_save_full_20));
            }

        }
    }

    // Word UnCollect
    private void wordUnCollect(String lwid) {
        // Removes a word bookmark by lwid.
        try {
            JSONObject data = new JSONObject();
            data.put("lwid", lwid);
            data.put("uid", GlobalData.UID());

            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_word_uncollect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void wordUnCollectResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) result;

            if (ra.error_code.isEmpty()) {
                ivWordCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_save_20));
                wordIsCollect = false;
            }

        }
    }

    // Download
    private void download() {

        // Asks the server for this lesson's offline package; downloadResult passes its data object
        // on to downloadPackage.
        try {
            JSONObject data = new JSONObject();
            data
                    .put("uid", GlobalData.UID())
                    .put("lsid", lsid);

            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_download");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the "data" object of a successful reply is used; without it nothing is downloaded.
     */
    private void downloadResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) result;

            if (ra.error_code.isEmpty()) {

                try {
                    JSONObject data = null;

                    if (ra.data.has("data")) {
                        data = (JSONObject) ra.data.get("data");
                    }

                    if (data != null) {
                        downloadPackage(data.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Question
    private void question() {
        // Sends the question text and the filled attachments as a Base64 array in slot order, so a
        // form with images in slots 1 and 2 sends two items.
        try {
            JSONObject data = new JSONObject();
            JSONArray imgArray = new JSONArray();

            if (!img1.equals("")) {
                imgArray.put(img1);
            }

            if (!img2.equals("")) {
                imgArray.put(img2);
            }

            if (!img3.equals("")) {
                imgArray.put(img3);
            }

            data
                    .put("uid", GlobalData.UID())
                    .put("lsid", lsid)
                    .put("text", etQuestionContent.getText().toString())
                    .put("images", imgArray);

            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_question");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server's message is shown in a one-button dialog; a reply without a message shows
     * nothing.
     */
    private void questionResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel restApiModel = (RestApiModel) result;

            if (restApiModel.error_code.isEmpty() && restApiModel.data.has("message")) {
                try {
                    String message = restApiModel.data.getString("message");
                    ShowOneButtonModal("", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Get Image
    private void getImage(String url) {
        // Fetches the lesson image through the API as Base64; used when sprint4 is "N".
        try {
            sendNotification("a_TeacherExplain_general_result", new JSONObject().put("url", url), "a_TeacherExplain_get_image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getImageResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel restApiModel = (RestApiModel) result;

            if (restApiModel.error_code.isEmpty() && restApiModel.data.has("image")) {

                try {
                    if (ivLessonImage != null) {
                        // Decodes the Base64 reply into bLesson, lets orient size the view from
                        // it, then shows it.
                        bLesson = BitmapUtil.byteToBitmap(com.migcomponents.migbase64.Base64.decode(restApiModel.data.getString("image")));

                        orient();

                        ivLessonImage.setImageBitmap(bLesson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // Get Teacher Image
    private void getTeacherImage(String url) {
        // Fetches the teacher image through the API for the sprint4 "N" path.
        try {
            sendNotification("a_TeacherExplain_general_result", new JSONObject().put("url", url), "a_TeacherExplain_get_teacher_image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getTeacherImageResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel restApiModel = (RestApiModel) result;

            if (restApiModel.error_code.isEmpty() && restApiModel.data.has("image")) {

                try {
                    // Decodes the Base64 reply to bytes and lets Glide load them into the teacher
                    // image view.
                    byte[] input = android.util.Base64.decode(restApiModel.data.getString("image"), android.util.Base64.DEFAULT);
                    Glide.with(getActivity()).load(input).into(ivTeacherImage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // Explanation Word / Sentence
    private void explanation(String lwid) {

        // Requests a word's explanation by lwid; uid is added only for logged-in users, and the
        // reply feeds ShowWordModal.
        JSONObject data = new JSONObject();
        try {
            data.put("lwid", lwid);

            if (GlobalData.UID() != null && !GlobalData.UID().isEmpty()) {
                data.put("uid", GlobalData.UID());
            }

            sendNotification("a_TeacherExplain_general_result", data, "a_TeacherExplain_explanation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void explanationResult(Object result) {
        if (result instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) result;
            ShowWordModal(ra);
        }
    }

    /* View */

    private void checkShowTrail() {
        // Shows or hides the trial banner. Level3, level4 or a purchased product hide it.
        // Otherwise a guest, a user at an empty, level1 or level2 level, or product "N" shows it,
        // and a case matching neither keeps the previous state.
        if (ulid.equals("level3") || ulid.equals("level4") || product.equals("Y")) {
            tvTrialTimeBanner.setVisibility(View.GONE);
            imageView5.setVisibility(View.GONE);
            isShowTrialBanner = false;

        } else {
            if (GlobalData.UID().equals("") || ulid.equals("") || ulid.equals("level1") || ulid.equals("level2") || product.equals("N")) {
                tvTrialTimeBanner.setVisibility(View.VISIBLE);
                imageView5.setVisibility(View.VISIBLE);
                isShowTrialBanner = true;
            }
        }
    }

    /**
     * Resizes the header images for the current orientation.
     */
    private void orient() {
        if (ivLessonImage != null && bLesson != null) {
            ViewGroup.LayoutParams singleParams = ivLessonImage.getLayoutParams();

            float screenWidth = GetDeviceResolutionUtils.getScreenWidthPx(getActivity());
            // The height follows the bitmap's aspect ratio at full screen width: a 1200 × 675
            // bitmap on a 1080 px screen gives 675 / 1200 × 1080 = 607.5, cast to 607.
            int singleHeight = (int) ((float) bLesson.getHeight() / bLesson.getWidth() * screenWidth);

            singleParams.height = singleHeight;
            ivLessonImage.setLayoutParams(singleParams);
        } else if (ivLessonImage != null){
            // Without a decoded bitmap, the lesson image is reloaded from its URL through
            // resizeImage.
            resizeImage(ivLessonImage, model.record.lessonImage);
        }

        // The teacher image is reloaded in the variant that matches the new orientation.
        if (ivTeacherImage != null) {
            if (GetDeviceResolutionUtils.isLandscape(getActivity())) {
                resizeImage(ivTeacherImage, model.record.teacherImageHorizontal);
            } else {
                resizeImage(ivTeacherImage, model.record.teacherImageStraight);
            }
        }
    }

    /**
     * Picks the scaling step that matches the ImageView's scale type, so corners are rounded on
     * the image as it will be shown. CENTER_INSIDE uses CenterInside, every FIT_ type uses
     * FitCenter, and all other types use CenterCrop.
     */
    private static MultiTransformation<Bitmap> buildRoundCornerTransformation(ImageView target, int roundRadius) {
        MultiTransformation<Bitmap> roundTransformation;
        switch (target.getScaleType()) {
            case CENTER_INSIDE:
                roundTransformation = new MultiTransformation<>(new CenterInside(), new RoundedCorners(roundRadius)); break;
            case FIT_CENTER:
            case FIT_START:
            case FIT_END:
            case FIT_XY:
                roundTransformation = new MultiTransformation<>(new FitCenter(), new RoundedCorners(roundRadius)); break;
            default:
                roundTransformation = new MultiTransformation<>(new CenterCrop(), new RoundedCorners(roundRadius)); break;
        }

        return roundTransformation;
    }

    /**
     * Loads url with rounded corners and sizes the view to the full device width, with the height
     * set by the image's aspect ratio and 16 dp padding at each side.
     */
    private void resizeImage(ImageView imageView, String url) {
        // An empty url loads nothing and leaves the view as it is.
        if (imageView != null && url.length() >= 1) {
            RequestOptions requestOptions = new RequestOptions().transform(buildRoundCornerTransformation(imageView, (int) cornerRadius));
            Glide
                    .with(getActivity())
                    .load(url)
                    .apply(requestOptions)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // For example, an 800 × 450 drawable on a 1080 px wide device gives a
                            // ratio of 0.5625 and a 1080 × 607 view.
                            double width = resource.getIntrinsicWidth();
                            double originRatio = resource.getIntrinsicHeight() / width;
                            double imageWidth = deviceWidth;
                            double imageHeight = imageWidth * originRatio;

                            ViewGroup.LayoutParams singleParams = imageView.getLayoutParams();
                            singleParams.width = (int) imageWidth;
                            singleParams.height = (int) imageHeight;
                            imageView.setPadding(paddingValue, 0, paddingValue, 0);
                            imageView.setLayoutParams(singleParams);
                            imageView.setImageDrawable(resource);
                        }
                    });
        }
    }

    /**
     * Shows the register-or-upgrade dialog; its button leaves the lesson, for login (guests) or
     * the upgrade page (members).
     */
    private void showLoginDialog() {
        Dialog dialog = new Dialog(getActivity(), R.style.alert_dialog_light);
        View view = getActivity().getLayoutInflater().inflate(R.layout.modal_upgrade_vip, null);
        dialog.setContentView(view);

        Button btn = view.findViewById(R.id.button2);
        btn.setOnClickListener(view1 -> {
            dialog.dismiss();

            StopMusic(false);
            GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;
            GlobalData.TEACHER_LSID = "";
            GlobalData.IS_CONTINUE = false;

            // For guests, the screen is torn down at once and the current payload kept in
            // NATIVE_VIEW_DATA before the native login opens.
            if (GlobalData.UID().equals("")) {
                endActivity();

                GlobalData.NATIVE_VIEW_DATA = m_viewData;
                try {
                    sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_Login", "none", new JSONObject().put("mode", "native")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // For members, the payload is encoded into backUrl as in the word review handler,
                // and the upgrade page opens in vue mode with lsid.
                String backUrl = "";

                try {
                    if (m_viewData.getData() != null) {
                        backUrl = android.util.Base64.encodeToString(m_viewData.getData().toString().getBytes(), android.util.Base64.NO_WRAP);
                        backUrl = URLEncoder.encode(backUrl, "UTF-8");

                        JSONObject data = new JSONObject()
                                .put("backUrl", "UpgradeVip?lsid=" + lsid + "&native=teacher_explain?lsid=" + lsid + "&backUrl=" + backUrl)
                                .put("lsid", lsid)
                                .put("mode", "vue");
                        sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_WebView", "none", data));
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        });

        TextView tvContent = view.findViewById(R.id.textView3);
        // The button and body texts differ between guests and members.
        if (GlobalData.UID().equals("")) {
            btn.setText(getActivity().getResources().getString(R.string.register_now));
            tvContent.setText(getActivity().getResources().getString(R.string.level3_text));
        } else {
            btn.setText(R.string.modal_upgrade_confirm);
            tvContent.setText(R.string.modal_delete_content);
        }

        TextView textView4 = view.findViewById(R.id.textView4);
        textView4.setOnClickListener(view1 -> {
            dialog.dismiss();
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(dialogInterface -> {

        });

        dialog.show();

        Display d = getActivity().getWindowManager().getDefaultDisplay(); //為獲取螢幕寬、高 
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); //獲取對話方塊當前的參數值 
        // The dialog width is set to 90% of the display width after show().
        p.width = (int) (d.getWidth() * 0.9);
        dialog.getWindow().setAttributes(p);
    }

    /**
     * Enforces the trial. When the banner is shown and playing audio reaches trialTime seconds, it
     * marks the time as up, pauses, seeks back to exactly the limit and refreshes the label. With
     * trialTime 30, a tick at 30150 ms pauses and seeks to 30000. Any call that doesn't meet all
     * conditions clears isTimeUp.
     */
    private void StopLowLevelMember(long current) {
        if (isShowTrialBanner && current >= trialTime * 1000L && GlobalData.MUSIC_BINDER != null && GlobalData.MUSIC_BINDER.isPlaying()) {
            isTimeUp = true;

            StopMusic(false);

            GlobalData.MUSIC_BINDER.seekToPosition(trialTime * 1000);

            if (largeSeekBar != null) {
                largeSeekBar.setProgress(trialTime * 1000);
            }

            // Now Time
            long currentDuration;

            if (GlobalData.MUSIC_BINDER == null) {
                currentDuration = 0;
            } else {
                currentDuration = GlobalData.MUSIC_BINDER.getPlayPosition();
            }

            if (nowDuration != null) {
                nowDuration.setText(ToMMSS(currentDuration));
            }

        } else {
            isTimeUp = false;
        }

    }

    /**
     * One-button message dialog. An empty title hides the title view, the button only dismisses,
     * and the width is 75% of the display.
     */
    private void ShowOneButtonModal(String title, String message) {
        Dialog dialog = new Dialog(getActivity(), R.style.alert_dialog_light);
        View view = getActivity().getLayoutInflater().inflate(R.layout.modal_download_over, null);
        dialog.setContentView(view);

        TextView textView3 = view.findViewById(R.id.textView3);
        if (title.length() > 0) {
            textView3.setText(title);
        } else {
            textView3.setVisibility(View.GONE);
        }

        TextView textView4 = view.findViewById(R.id.textView4);
        textView4.setText(message);

        TextView textView6 = view.findViewById(R.id.textView6);
        textView6.setOnClickListener(view1 -> {
            dialog.dismiss();
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        Display d = getActivity().getWindowManager().getDefaultDisplay(); //為獲取螢幕寬、高 
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); //獲取對話方塊當前的參數值 
        p.width = (int) (d.getWidth() * 0.75);
        dialog.getWindow().setAttributes(p);
    }

    /**
     * Builds the word popup from the explanation reply. It uses the first lesson_word entry for
     * the name, phonetic and pronunciation clip, the first saved-collection entry for the bookmark
     * state, and the first example sentence with its own clip. An error reply shows nothing.
     */
    private void ShowWordModal(RestApiModel ra) {

        // Close
        if (!ra.error_code.isEmpty()) {
            return;
        }

        try {
            Dialog dialog = new Dialog(getActivity(), R.style.alert_dialog_light);
            View view = getActivity().getLayoutInflater().inflate(R.layout.modal_zen_word, null);
            dialog.setContentView(view);
            dialog.setOnDismissListener(dialogInterface -> {
                if (apTeacherExplainContent != null) {
                    GlobalData.IS_CLICK_WORD = false;
                    apTeacherExplainContent.resetClickWord();
                }

                StopWordPlayer();
                ResetLastSpeakerImage();
            });

            double size = 0;

            switch (GlobalData.GLOBAL_FONT_SIZE) {
                case 0:
                    size = 20;
                    break;
                case 1:
                    size = 24;
                    break;
                case 2:
                    size = 16;
                    break;
            }

            // lwid stays empty when the reply has no word; the bookmark and learn-more handlers
            // then use the empty id.
            JSONArray lesson_word = null;
            String lwid = "";

            if (ra.data.has("lesson_word")) {
                lesson_word = (JSONArray) ra.data.get("lesson_word");
            }

            if (lesson_word != null && lesson_word.length() > 0) {
                JSONObject wordRecord = lesson_word.getJSONObject(0);

                lwid = wordRecord.has("lwid") ? wordRecord.getString("lwid") : "";
                String name = wordRecord.has("name") ? wordRecord.getString("name") : "";

                // Name
                TextView tvName = view.findViewById(R.id.tvName);
                tvName.setText(name);
                // The word is shown at 1.33 times the body size (20 sp becomes 26.6), then shrunk
                // in 0.9 steps on layout until it fits, as in the translation popup.
                float finalSize = (float) (size * 1.33);
                tvName.setTextSize(finalSize);

                String finalName = name;
                tvName.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        TextPaint textPaint = tvName.getPaint();
                        int width = (int) textPaint.measureText(finalName); // original Text width
                        float size = finalSize;
                        while (width > tvName.getWidth()) { // Outside

                            size = (float) (0.9 * size);
                            tvName.setTextSize(size);

                            width = (int) textPaint.measureText(finalName);
                        }
                    }
                });


                // Phonetic
                String phonetic = wordRecord.has("phonetic") ? wordRecord.getString("phonetic") : "";

                TextView tvPhonetic = view.findViewById(R.id.tvPhonetic);
                tvPhonetic.setTextSize((float) size);
                tvPhonetic.setText(phonetic);

                // Word Speaker
                ImageView ivSpeaker = view.findViewById(R.id.ivSpeaker);
                // Requests a token for the word's clip, pauses the lesson audio, and makes this
                // button the icon that getTokenResult and ResetLastSpeakerImage update.
                ivSpeaker.setOnClickListener(view1 -> {
                    try {
                        JSONObject data = wordRecord;
                        String audio_url_m3u8 = data.has("audio_url_m3u8") ? data.getString("audio_url_m3u8") : "";

                        getToken(audio_url_m3u8);

                        StopMusic(false);

                        ivSpeakImage = ivSpeaker;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            // Collect Data
            JSONArray historyLessonWord = null;
            // Reset before reading, so a reply without collection history shows the word as not
            // bookmarked; only switch = "Y" marks it as bookmarked.
            wordIsCollect = false;
            if (ra.data.has("history_user_collect_lesson_word")) {
                historyLessonWord = (JSONArray) ra.data.get("history_user_collect_lesson_word");
            }

            if (historyLessonWord != null && historyLessonWord.length() > 0) {
                JSONObject wordCollectRecord = historyLessonWord.getJSONObject(0);

                String isCollect = wordCollectRecord.has("switch") ? wordCollectRecord.getString("switch") : "";

                if (isCollect.equals("Y")) {
                    wordIsCollect = true;
                }
            }

            // Collect
            ImageView ivCollect = view.findViewById(R.id.ivCollect);
            // Guests see no bookmark icon. For members the icon is kept in ivWordCollect so the
            // collect replies can update this popup.
            if (GlobalData.UID().equals("")) {
                ivCollect.setVisibility(View.INVISIBLE);
            } else {
                ivCollect.setVisibility(View.VISIBLE);

                if (wordIsCollect) {
                    ivCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_save_full_20));
                } else {
                    ivCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_save_20));
                }

                this.ivWordCollect = ivCollect;

                String finalLwid = lwid;
                ivCollect.setOnClickListener(view1 -> {
                    if (wordIsCollect) {
                        wordUnCollect(finalLwid);
                    } else {
                        wordCollect(finalLwid);
                    }
                });
            }

            // Explanation
            JSONArray speech = null;
            if (ra.data.has("lesson_word_sentence_speech")) {
                speech = (JSONArray) ra.data.get("lesson_word_sentence_speech");
            }

            // Example sentence from lesson_word_sentence_speech[0]: speech_code and speech_name,
            // plus name and description lines coloured by CustomText.ChangeTextColor, with a
            // second speaker for its clip.
            if (speech != null && speech.length() > 0) {
                JSONObject speechRecord = speech.getJSONObject(0);

                String speech_code = speechRecord.has("speech_code") ? speechRecord.getString("speech_code") : "";
                String speech_name = speechRecord.has("speech_name") ? speechRecord.getString("speech_name") : "";
                String name = speechRecord.has("name") ? speechRecord.getString("name") : "";
                String description = speechRecord.has("description") ? speechRecord.getString("description") : "";

                // Speech Code
                TextView tvSpeechCode = view.findViewById(R.id.tvSpeechCode);
                tvSpeechCode.setTextSize((float) size);
                tvSpeechCode.setText(speech_code);

                // Speech Name
                TextView tvSpeechName = view.findViewById(R.id.tvSpeechName);
                tvSpeechName.setTextSize((float) size);
                tvSpeechName.setText(speech_name);

                // English
                TextView tvEnglish = view.findViewById(R.id.tvEnglish);
                tvEnglish.setTextSize((float) size);
                tvEnglish.setText(CustomText.ChangeTextColor(name, getActivity().getColor(R.color.current_read_essay)));

                // Chinese
                TextView tvChinese = view.findViewById(R.id.tvChinese);
                tvChinese.setTextSize((float) size);
                tvChinese.setText(CustomText.ChangeTextColor(description, getActivity().getColor(R.color.current_read_essay)));

                // Speaker Play
                ImageView ivSpeaker2 = view.findViewById(R.id.ivSpeaker2);
                ivSpeaker2.setOnClickListener(view1 -> {
                    try {
                        JSONObject data = speechRecord;
                        String audio_url_m3u8 = data.has("audio_url_m3u8") ? data.getString("audio_url_m3u8") : "";

                        getToken(audio_url_m3u8);

                        StopMusic(false);

                        ivSpeakImage = ivSpeaker2;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            TextView tvLearnMore = view.findViewById(R.id.tvLearnMore);
            tvLearnMore.setTextSize((float) size);

            Dialog finalDialog = dialog;
            String finalLwid = lwid;
            // Learn more closes this popup and opens the full explanation page for lwid.
            tvLearnMore.setOnClickListener(view1 -> {
                openAllExplanationWord(finalLwid, finalDialog);
            });

            IconTextViewSolid imageView4 = view.findViewById(R.id.imageView4);
            imageView4.setTextSize((float) (size * 1.2));

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            Display d = getActivity().getWindowManager().getDefaultDisplay(); //為獲取螢幕寬、高 
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); //獲取對話方塊當前的參數值 
            // Width is 98% of the display, set after show().
            p.width = (int) (d.getWidth() * 0.98);
            dialog.getWindow().setAttributes(p);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Detours to the full explanation of a word. IS_CONTINUE records whether audio was playing so
     * onResume can restart it, and StopMusic(true) sets DONT_INIT so the page reply on return
     * keeps the loaded stream.
     */
    private void openAllExplanationWord(String lwid, Dialog modal) {

        if (modal != null) {
            modal.dismiss();
        }

        if (GlobalData.MUSIC_BINDER != null) {
            GlobalData.IS_CONTINUE = GlobalData.MUSIC_BINDER.isPlaying();
        } else {
            GlobalData.IS_CONTINUE = false;
        }

        StopMusic(true);

        // sprint4 "Y" opens the native page with lwid and the font size; otherwise a web page
        // opens with the encoded backUrl.
        if (getActivity().getResources().getString(R.string.sprint4).equals("Y")) {
            try {
                JSONObject data = new JSONObject()
                        .put("lwid", lwid)
                        .put("fontSize", GlobalData.GLOBAL_FONT_SIZE);
                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_AllExplanation", "none", data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String backUrl = "";
            try {
                backUrl = android.util.Base64.encodeToString(m_viewData.getData().toString().getBytes(), android.util.Base64.NO_WRAP);
                backUrl = URLEncoder.encode(backUrl, "UTF-8");

                JSONObject data = new JSONObject()
                        .put("mode", "web")
                        .put("backUrl", "/all_explanation?lwid=" + lwid + "&native=teacher_explain&lsid=" + lsid + "&backUrl=" + backUrl);

                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_WebView", "none", data));
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /* Popup Member */

    private void openWordPopup(Object lwid) {
        // A word tap in the essay carries its lwid; the explanation request leads to
        // ShowWordModal.
        if (lwid instanceof String) {
            explanation((String) lwid);
        }
    }

    /**
     * Opens the sentence explanation page. DONT_INIT and IS_CONTINUE are set as in
     * openAllExplanationWord, but the audio is not paused here.
     */
    private void openSentencePopup(Object lssid) {

        GlobalData.TEACHER_EXPLAIN_DONT_INIT = true;

        if (GlobalData.MUSIC_BINDER != null) {
            GlobalData.IS_CONTINUE = GlobalData.MUSIC_BINDER.isPlaying();
        }

        String ssid = (String) lssid;

        if (m_viewData.getData() != null) {
            try {
                String backUrl = android.util.Base64.encodeToString(m_viewData.getData().toString().getBytes(), android.util.Base64.NO_WRAP);
                backUrl = URLEncoder.encode(backUrl, "UTF-8");

                // The font setting becomes a letter for the page: 1 → L, 0 → N, anything else → S.
                String fontSize = "N";
                if (GlobalData.GLOBAL_FONT_SIZE == 1) {
                    fontSize = "L";
                } else if (GlobalData.GLOBAL_FONT_SIZE == 0) {
                    fontSize = "N";
                } else {
                    fontSize = "S";
                }

                JSONObject data = new JSONObject()
                        .put("backUrl", "SentenceAllExplanation?lssid=" + ssid + "&native=teacher_explain?lsid=" + lsid + "&backUrl=" + backUrl + "&fontSize=" + fontSize)
                        .put("lssid", ssid)
                        .put("mode", "vue");
                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_WebView", "none", data));

            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /* 其他功能 */

    /**
     * <b>檢查網路</b>
     *
     * @return boolean
     */
    protected boolean checkNetwork() {
        // Connected only when an active network exists and reports itself both available and
        // connected.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        return net != null && net.isAvailable() && net.isConnected();
    }

    /**
     * Offline alert with two choices: quit the app by killing its process, or open the offline
     * listening list with OFFLINE_IS_EDITED cleared.
     */
    private void ShowOfflineAlert() {
        new CocoaDialog
                .Builder(getActivity(), CocoaDialogStyle.alert)
                .setTitle("離線狀態")
                .setMessage("目前為離線狀態，無法使用此功能")
                .addAction(new CocoaDialogAction("離開app", CocoaDialogActionStyle.cancel, Color.rgb(75, 200, 174), dialog -> {
                    dialog.dismiss();

                    // Close App
                    android.os.Process.killProcess(android.os.Process.myPid());  //获取PID
                    System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
                }))
                .addAction(new CocoaDialogAction("前往離線收聽", CocoaDialogActionStyle.normal, Color.rgb(75, 200, 174), dialog -> {
                    dialog.dismiss();

                    GlobalData.OFFLINE_IS_EDITED = false;

                    // Go To Offline List
                    sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_OfflineListen", "none", null));

                })).build()
                .show();

    }

    /**
     * <b>設置播放完成後監聽</b>
     */
    private void setMusicBinderCompleteListener() {

        // When the lesson audio finishes, waits 2 s, then clears the paragraph highlight (-1),
        // shows the play icon, rewinds to 0 and pauses the binder if it reports playing.
        if (GlobalData.MUSIC_BINDER == null) {
            return;
        }

        try {
            GlobalData.MUSIC_BINDER.setOnCompletionListener(mp -> {
                // run after complete
                handler.postDelayed(() -> {
                    if (apTeacherExplainContent != null) {
                        apTeacherExplainContent.essayChangeGreen(-1);
                    }

                    if (ivPlayerPlay != null) {
                        ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play));
                    }

                    if (GlobalData.MUSIC_BINDER != null) {
                        GlobalData.MUSIC_BINDER.seekToPosition(0);

                        if (GlobalData.MUSIC_BINDER.isPlaying()) {
                            GlobalData.MUSIC_BINDER.pauseMusic();
                        }
                    }

                }, 2000);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes a download that waited for storage permission. The body is a map with requestCode
     * and grantResults. Only request 5566, the code used in downloadPackage, with its first
     * permission granted, continues with the stored package data.
     */
    private void onRequestPermissionsResult(Object resultdata) {
        if (resultdata != null) {
            HashMap<String, Object> map = (HashMap<String, Object>) resultdata;

            int requestCode = (int) map.get("requestCode");
            int[] grantResults = (int[]) map.get("grantResults");

            if (requestCode == 5566 && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPg(_downloadPackageData);
            }
        }
    }

    /**
     * From API level TIRAMISU up, downloads go ahead without asking for storage permission. Below
     * it, WRITE_EXTERNAL_STORAGE must be granted; otherwise it is requested and the data kept in
     * _downloadPackageData until the result arrives.
     */
    public void downloadPackage(String data) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            _downloadPackageData = "";
            downloadPg(data);
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                _downloadPackageData = "";
                downloadPg(data);
            } else {
                getActivity().requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 5566);

                _downloadPackageData = data;
            }
        }

    }

    /**
     * Writes each record's metadata and enqueues its audio files with DownloadManager. Under the
     * app's external files dir, lesson/<type>/<lsid>/data/data holds the metadata JSON and
     * lesson/<type>/<lsid>/file/<name> each audio file. Only records of type explanation are found
     * later by loadOfflineList and checkFileIsExist.
     */
    private void downloadPg(String data) {

        try {
            JSONObject json = new JSONObject(data);
            JSONArray records = JObjectUtil.GetJArray(json, "record");
            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            String downloadPath;
            File externalFilesDir;

            if (records != null && records.length() > 0) {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject single = records.getJSONObject(i);

                    if (single != null) {
                        String lsid = JObjectUtil.GetString(single, "lsid");
                        String type = JObjectUtil.GetString(single, "type");

                        // Create Directory

                        externalFilesDir = getActivity().getExternalFilesDir(null);
                        File lessonDir = new File(externalFilesDir, "lesson");
                        // Skips a record whose type or lsid would put the canonical metadata path
                        // outside the lesson folder, for example one containing ".." segments.
                        if (!isInsideDir(lessonDir, externalFilesDir.getAbsolutePath() + "/lesson/" + type + "/" + lsid + "/data/data")) {
                            continue;
                        }

                        // A directory that can't be created skips the record.
                        if (!createDir(externalFilesDir.getAbsolutePath() + "/lesson/" + type + "/" + lsid + "/data")) {
                            // Fail to Create Directory
                            continue;
                        }

                        downloadPath = externalFilesDir.getAbsolutePath() + "/lesson/" + type + "/" + lsid + "/data/data";

                        JSONArray audio_url = JObjectUtil.GetJArray(single, "audio_url");

                        // Copy data to file
                        single.put("count", String.valueOf(audio_url.length()));
                        single.remove("audio_url");
                        FileWriter fw = new FileWriter(downloadPath);
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write(filterJson(single));
                        bw.newLine();
                        bw.close();

                        if (audio_url.length() > 0) {
                            for (int j = 0; j < audio_url.length(); j++) {
                                JSONObject audioData = audio_url.getJSONObject(j);

                                String mUrl;
                                String fileName;

                                mUrl = JObjectUtil.GetString(audioData, "url");
                                fileName = JObjectUtil.GetString(audioData, "name");

                                // Entries without a url or name, and records without a type, are
                                // skipped.
                                if (mUrl == null || mUrl.isEmpty() || type == null || type.isEmpty() || fileName == null || fileName.isEmpty()) {
                                    continue;
                                }

                                externalFilesDir = getActivity().getExternalFilesDir(null);
                                // The same containment check for the file name inside the record's
                                // file folder.
                                if (!isInsideDir(new File(externalFilesDir.getAbsolutePath() + "/lesson/" + type + "/" + lsid + "/file"),
                                        externalFilesDir.getAbsolutePath() + "/lesson/" + type + "/" + lsid + "/file/" + fileName)) {
                                    continue;
                                }

                                // Any earlier file at the destination is deleted before the
                                // download is enqueued.
                                checkDeleteFile(externalFilesDir.getAbsolutePath() + "/lesson/" + type + "/" + lsid + "/file/" + fileName);

                                Uri uri = Uri.parse(mUrl);
                                DownloadManager.Request request = new DownloadManager.Request(uri);

                                //Setting
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                                // Mobile or Wi-Fi, not while roaming, with a visible notification;
                                // the destination is the same relative path under the app's
                                // external files dir.
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                request.setAllowedOverRoaming(false);
                                request.setDestinationInExternalFilesDir(getActivity(), "lesson/" + type + "/" + lsid + "/file", fileName);
                                request.setTitle("Downloading ");
                                request.setDescription("Downloading " + fileName);
                                request.setVisibleInDownloadsUi(true);
                                long id = manager.enqueue(request);

                                // Each enqueued id and its path are remembered for
                                // queryDownloadStatus, and the downloading flag is raised.
                                HashMap<String, Object> data2 = new HashMap<>();
                                data2.put("path", externalFilesDir.getAbsolutePath() + "/lesson/" + type + "/" + lsid + "/file/" + fileName);
                                data2.put("id", id);
                                _downloadReferenceList.add(data2);

                                _isDownLoading = true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * <b>建立目錄</b>
     *
     * @param dir
     * @return Boolean
     */
    private boolean createDir(String dir) {
        // True when the directory already exists or mkdirs creates it; a false from mkdirs or a
        // SecurityException gives false.
        File file = new File(dir);
        if (file.exists() && file.isDirectory()) {
            return true;
        } else {
            try {
                return file.mkdirs();
            } catch (SecurityException e) {
                return false;
            }
        }
    }

    /**
     * True only when path's canonical form lies strictly below baseDir. With base /a/lesson,
     * /a/lesson/x/../../y resolves to /a/y and is rejected.
     */
    private boolean isInsideDir(File baseDir, String path) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator suffix stops a sibling such as /a/lessons from passing the prefix
            // test; I/O errors count as outside.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes url, key, type and name from src in place and returns the remaining JSON text.
     */
    private String filterJson(JSONObject src) {

        if (src != null) {
            if (src.has("url")) {
                src.remove("url");
            }
            if (src.has("key")) {
                src.remove("key");
            }
            if (src.has("type")) {
                src.remove("type");
            }
            if (src.has("name")) {
                src.remove("name");
            }
        }

        return src.toString();
    }

    /**
     * <b>檢查檔案路徑，若有檔案先刪除</b>
     *
     * @param path
     */
    private void checkDeleteFile(String path) {
        // Deletes path only when it is an existing regular file.
        File file = new File(path);
        if (file.isFile()) {
            deleteAll(file);
        }
    }

    /**
     * <b>檔案夾及底下資料全刪除</b>
     *
     * @param dir
     */
    private void deleteAll(File dir) {
        // Recursive delete: files are deleted directly, directories after their contents.
        if (!dir.exists()) return;
        if (dir.isFile()) {
            dir.delete();
            return;
        }
        for (File file : dir.listFiles()) {
            deleteAll(file);
        }
        dir.delete();
    }

    /**
     * Checks each remembered download by id. Successful ones are dropped from the list and their
     * file rewritten by fileEncode; failed ones are dropped; paused, pending and running ones
     * stay.
     */
    private void queryDownloadStatus() {

        // Check Delete
        if (_downloadReferenceList != null && _downloadReferenceList.size() > 0) {

            for (int i = 0; i < _downloadReferenceList.size(); i++) {
                DownloadManager.Query query = new DownloadManager.Query();
                HashMap<String, Object> data = _downloadReferenceList.get(i);
                query.setFilterById((Long) data.get("id"));
                DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = manager.query(query);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                    if (columnIndex > 0) {
                        int status = cursor.getInt(columnIndex);
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                _downloadReferenceList.remove(i);
                                fileEncode((String) data.get("path"));
                                break;

                            case DownloadManager.STATUS_FAILED:
                                _downloadReferenceList.remove(i);
                                break;

                            case DownloadManager.STATUS_PAUSED:
                                break;

                            case DownloadManager.STATUS_PENDING:
                                break;

                            case DownloadManager.STATUS_RUNNING:
                                break;
                        }
                    }
                }
                cursor.close();

            }

            // When the list has emptied while the flag was set, the "download complete" toast is
            // shown once and the flag cleared.
            if (_downloadReferenceList.size() == 0 && _isDownLoading) {
                messageAlert("下載完成");
                _isDownLoading = false;
            }
        }

    }

    /**
     * Rewrites a finished download into its stored form. The file is read whole, Base64-decoded
     * and passed to AesUtil.decryptCBC. If the result has at least 1024 characters, its first 1024
     * are moved to the end and the file is overwritten with GlobalData.UUID(...) followed by that
     * text; shorter results leave the file as downloaded.
     */
    private void fileEncode(String path) {
        try {
            InputStream inputStream = new FileInputStream(path);
            // The buffer is sized by available() and filled with a single read.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            buffer = android.util.Base64.decode(buffer, android.util.Base64.NO_WRAP);
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(AesUtil.decryptCBC(getActivity(), buffer));

            if (sBuilder.length() < 1024) {
                return;
            }

            // Change file content
            String splitStr = sBuilder.substring(0, 1024);
            sBuilder.delete(0, 1024);
            sBuilder.insert(sBuilder.length(), splitStr);
            inputStream.close();

            // Rest file stream content
            FileWriter fw = new FileWriter(path);
            fw.write(GlobalData.UUID(getActivity()));

            // Written in 200000-character pieces, each deleted from the builder after writing,
            // then the remainder.
            while (sBuilder.length() > 200000) {
                fw.append(sBuilder.substring(0, 200000));
                sBuilder.delete(0, 200000);
            }

            if (sBuilder.length() > 0) {
                fw.append(sBuilder.toString());
            }

            sBuilder.delete(0, sBuilder.length());

            fw.close();
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Short centered toast in the custom toast layout, built on the application context from
     * FacebookSdk.
     */
    public void messageAlert(String message) {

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
     * True when lesson/explanation under the external files dir holds an entry named exactly lsid.
     */
    private boolean checkFileIsExist(String lsid) {
        String path = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/lesson/explanation";
        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File temp : files) {
                    if (temp.getName().equals(lsid)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Collects the metadata of every downloaded explanation. For each lesson folder under
     * lesson/explanation, every file in its data folder is read as JSON and tagged with key
     * explanation-<folder name>.
     */
    private JSONArray loadOfflineList() {

        JSONArray result = new JSONArray();
        String path = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/lesson/explanation";
        File file = new File(path);

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File type : files) {
                    if (type.isDirectory()) {
                        File[] typeFiles = type.listFiles();
                        for (File dataOrFile : typeFiles) {
                            if (dataOrFile.isDirectory()) {
                                if (dataOrFile.getName().equals("data")) {
                                    // Read File
                                    File[] dataFiles = dataOrFile.listFiles();

                                    for (File data : dataFiles) {
                                        if (data.isFile()) {

                                            BufferedReader reader;
                                            StringBuilder sBuilder;
                                            String line;
                                            JSONObject json;

                                            try {
                                                sBuilder = new StringBuilder();

                                                reader = new BufferedReader(new FileReader(data));
                                                line = reader.readLine();

                                                while (line != null) {
                                                    sBuilder.append(line).append("\n");
                                                    line = reader.readLine();
                                                }

                                                reader.close();

                                                if (!sBuilder.toString().equals("")) {
                                                    json = new JSONObject(sBuilder.toString());
                                                    // The key names the lesson folder, so a folder named
                                                    // 12 gives "explanation-12". Unreadable or invalid
                                                    // files are logged and skipped, and empty files add
                                                    // nothing.
                                                    json.put("key", "explanation-" + type.getName());
                                                    result.put(json);
                                                }

                                            } catch (IOException | JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                } else if (dataOrFile.getName().equals("file")) {
                                    // Sort File
                                    File[] files1 = dataOrFile.listFiles();

                                    if (files1 != null) {
                                        Arrays.sort(files1, new Comparator<File>() {
                                            public int compare(File f1, File f2) {
                                                return extractNumber(f1.getName()) - extractNumber(f2.getName());
                                            }

                                            private int extractNumber(String name) {
                                                int result = 0;
                                                try {
                                                    String number = name;
                                                    result = Integer.parseInt(number);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return result;
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    // Album Upload Image

    private void openAlbum() {

        // Opens the image picker with the fixed settings given here; the callback uses only the
        // first image returned.
        PictureSelectorUtils pictureSelectorUtils = new PictureSelectorUtils(PictureSelectorUtils.MimeType.image);
        pictureSelectorUtils.Init(getActivity());
        pictureSelectorUtils.Open(
                new PictureSelectorSetting(
                        "traditional",
                        3,
                        1,
                        5,
                        PictureSelectorSetting.SelectionMode.single,
                        true,
                        PictureSelectorSetting.ImageFormat.jpge,
                        80,
                        true,
                        16, 9), new PictureSelectorCallBack() {
                    @Override
                    public void onResult(ArrayList<PictureSelectorFileData> pictureSelectorFileDataArray) {

                        int showNumber = 0;
                        if (pictureSelectorFileDataArray != null && pictureSelectorFileDataArray.size() > 0) {

                            // Shows the image mask, decodes the chosen file and puts it in the
                            // first empty slot, with its Base64 data for upload and its path for
                            // redrawing. showNumber stays 0 when the bitmap can't be decoded or
                            // all slots are full, and then no new thumbnail is revealed.
                            PictureSelectorFileData single = pictureSelectorFileDataArray.get(0);
                            vQuestionMask.setVisibility(View.VISIBLE);

                            // Open Image

                            Bitmap image = getBitmapFromSDCard(single.path);
                            if (image != null) {
                                if (img1.equals("")) {
                                    Glide.with(getActivity()).load(image).into(ivQuestion1);
                                    img1 = single.imageBase64;
                                    img1Path = single.path;

                                    showNumber = 1;

                                } else if (img2.equals("")) {
                                    Glide.with(getActivity()).load(image).into(ivQuestion2);
                                    img2 = single.imageBase64;
                                    img2Path = single.path;

                                    showNumber = 2;

                                } else if (img3.equals("")) {
                                    Glide.with(getActivity()).load(image).into(ivQuestion3);
                                    img3 = single.imageBase64;
                                    img3Path = single.path;

                                    showNumber = 3;
                                }
                            }

                            checkUploadImage();
                            showQuestionImage(showNumber);

                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Reveals the thumbnail and remove button of slot 1, 2 or 3; other values do nothing.
     */
    private void showQuestionImage(int i) {
        switch (i) {
            case 1:
                ivQuestion1.setVisibility(View.VISIBLE);
                ivQuestionClose1.setVisibility(View.VISIBLE);
                break;

            case 2:
                ivQuestion2.setVisibility(View.VISIBLE);
                ivQuestionClose2.setVisibility(View.VISIBLE);
                break;

            case 3:
                ivQuestion3.setVisibility(View.VISIBLE);
                ivQuestionClose3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * BitmapFactory.decodeFile returns null when the file can't be decoded, and any exception also
     * gives null.
     */
    private Bitmap getBitmapFromSDCard(String path) {

        try {
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
