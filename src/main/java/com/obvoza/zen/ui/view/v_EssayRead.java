/*
 * Drives the essay-reading screen. It answers named notifications, sends requests for lesson data,
 * media tokens, translations and word lookups as notifications of its own, and renders each reply
 * into the activity's views. Lesson audio plays through the shared GlobalData.MUSIC_BINDER, and
 * single-word audio plays through a private MediaPlayer. A 200 ms loop on the handler updates the
 * time labels and seek bar, highlights and scrolls to the paragraph being read, stops trial
 * listeners at the trial limit and reports completion past 80 percent. The GlobalData flags
 * TEACHER_LSID, IS_CONTINUE and TEACHER_EXPLAIN_DONT_INIT let playback survive leaving and
 * reopening the screen. Offline download writes a data file per lesson, queues audio files with
 * DownloadManager, and rewrites each file once its download succeeds.
 */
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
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
import com.facebook.FacebookSdk;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.imageview.ShapeableImageView;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.adapter.ap_EssayReadContent;
import com.obvoza.zen.ui.expansion.IconTextViewSolid;
import com.obvoza.zen.ui.model.m_EssayRead;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.BitmapUtil;
import org.obvoza.utils.CustomHtmlTag.CustomText;
import org.obvoza.utils.CustomTextToSpeech;
import org.obvoza.utils.GetDeviceResolutionUtils;
import org.obvoza.utils.JObjectUtil;
import org.puremvc.java.interfaces.INotification;

/**
 * Mediator for the reading screen. getActivity casts viewComponent to Activity, so every view
 * lookup, dialog and system service call in this class assumes the component handed to the
 * constructor is the hosting Activity.
 */
public class v_EssayRead extends BaseView {

    /**
     * View data fetched once by view name in the constructor. Its JSON carries lsid, type and
     * backUrl. It is read again whenever a back link is built. The field is final, but InitView
     * may swap the JSON inside it for the decoded backUrl object.
     */
    private final m_ViewManager.m_ViewData m_viewData;
    private m_EssayRead model;
    private NestedScrollView scrollView;
    private ShapeableImageView ivLessonImage;
    /**
     * Trial length in seconds from the lesson record. It is always compared with playback
     * positions in milliseconds as trialTime * 1000, and it is also embedded in the banner text.
     */
    private int trialTime = 0;
    private ImageView btnCollect;
    private TextView tvLessonName, tvEnglishLevel, tvLessonMode1, tvLessonMode2, tvLessonMode3;
    private RecyclerView rvContent;
    /**
     * Level string read from the user JSON by getUserLevel. The values level3 and level4 unlock
     * offline download, word review and untimed playback. An empty value is treated like level1
     * and level2 by the trial checks.
     */
    private String ulid = "";
    /**
     * Lesson id taken from the view data. It may arrive as a String or an Integer and is always
     * stored as text. Every lesson request, collect call and offline folder lookup uses it.
     */
    private String lsid = "";
    /**
     * List of offline lessons, rebuilt from disk by loadOfflineList before every download
     * decision. Its length enforces the limit of three stored lessons.
     */
    private JSONArray essayReadList;
    /**
     * isSendAPI makes the collect button ignore taps while it is true, and both collect result
     * handlers set it back to false. isCollect mirrors the lesson's saved state and chooses
     * between collect and unCollect.
     */
    private boolean isSendAPI = false, isCollect = false;
    private ap_EssayReadContent apEssayReadContent;
    /**
     * isInitComplete keeps the play button inert until the media is prepared or reused. isComplete
     * keeps completeTask to one call per CreateView. isShowTrialBanner is set by checkShowTrail
     * and turns on the trial stop.
     */
    private boolean isInitComplete = false, isComplete = false, isShowTrialBanner = false;
    private ImageView ivPlayerPlay;
    private SeekBar largeSeekBar;
    private TextView nowDuration, totalDuration;
    /**
     * Set by StopLowLevelMember when it cuts off a trial listener, and cleared by any later check
     * that does not cut off. While it and isShowTrialBanner are both true, the play button does
     * nothing.
     */
    private boolean isTimeUp = false;
    private View VideoPlayer;
    /**
     * Private player used only for word pronunciation. It is kept apart from the shared lesson
     * binder so the lesson position is not lost when a word is played.
     */
    private MediaPlayer mediaPlayer;
    private View mask;
    private PlayerView playerView;
    private ImageView ivClose;
    private TextView tvContentFontSize, tvPlaySpeed, tvOfflineDownload;
    private TextView tvTrialTimeBanner;
    private ImageView imageView5;
    private ImageView ivSpeakImage;
    private CustomTextToSpeech mCustomTextToSpeech;
    /**
     * Word audio URL saved by getToken so that getTokenResult can append the token to it. A second
     * request sent before the first reply arrives overwrites it.
     */
    private String tempWordM3u8 = "";
    /**
     * Paragraph start times in seconds, index-aligned with the adapter rows. essayFollowVideo
     * multiplies each time by 1000 before comparing it with the play position in milliseconds. The
     * seek controls reload the list from the model.
     */
    private ArrayList<Integer> lessonEssayMoveTime = new ArrayList<>();
    /**
     * Saved state of the word in the open word dialog. ShowWordModal resets it for each new
     * dialog, and the word collect results update it.
     */
    private boolean wordIsCollect = false;
    private ImageView ivWordCollect;
    /**
     * Purchase flag from the lesson record. Y grants full playback whatever the level. The initial
     * N makes the trial rules apply until the lesson has loaded.
     */
    private String product = "N";
    /**
     * Lesson bitmap decoded from the image reply. orient uses its width and height to size the
     * image view.
     */
    private Bitmap bLesson;
    private TextView tvOriginalSource;
    private TextView textView20;

    /**
     * The constructor only stores the view data looked up under the mediator's own name. Views are
     * wired later, in onRegister through CreateView.
     */
    public v_EssayRead(String viewName, Object viewComponent) {
        super(viewName, viewComponent);
        this.m_viewData = v_ViewManager.GetViewData(viewName);
    }

    @Override
    public String[] listNotificationInterests() {
        // Every name here has a matching case in handleNotification. Under the PureMVC interest
        // model, a name left out of this list is never delivered to this mediator.
        String[] notificationList = {
                "a_EssayRead_register",
                "a_EssayRead_open",
                "a_EssayRead_close",
                "a_EssayRead_create",
                "a_EssayRead_back",
                "a_EssayRead_get_page_essay_read_result",
                "a_EssayRead_get_video_token_result",
                "a_EssayRead_get_token",
                "a_EssayRead_get_token_result",
                "a_EssayRead_google_translate",
                "a_EssayRead_google_translate_result",
                "a_EssayRead_collect_result",
                "a_EssayRead_uncollect_result",
                "a_EssayRead_complete_task_result",
                "a_EssayRead_word_collect_result",
                "a_EssayRead_word_uncollect_result",
                "a_EssayRead_explanation_result",
                "a_EssayRead_open_word_popup",
                "a_EssayRead_open_sentence_popup",
                "a_EssayRead_on_resume",
                "a_EssayRead_on_pause",
                "a_EssayRead_get_image_result",
                "a_EssayRead_on_request_permissions_result",
                "a_EssayRead_download_result",
                "a_EssayRead_orient"
        };
        return notificationList;
    }

    @Override
    public void handleNotification(INotification notification) {
        // Routes each notification to its handler. Names ending in _result carry a RestApiModel
        // reply, which each handler checks with instanceof. The get_token, google_translate and
        // open_word_popup cases take a String body, and the permission case takes a HashMap.
        switch (notification.getName()) {
            case "a_EssayRead_register":
                registerView(notification.getBody());
                break;
            case "a_EssayRead_open":
                OpenView(notification.getBody(), "a_EssayRead", this.getActivity());
                break;
            case "a_EssayRead_close":
                CloseView(notification.getBody(), "a_EssayRead");
                break;
            case "a_EssayRead_back":
                BackView(notification.getBody(), "a_EssayRead", this.getActivity());
                break;
            case "a_EssayRead_get_page_essay_read_result":
                getPageEssayReadResult(notification.getBody());
                break;
            case "a_EssayRead_get_video_token_result":
                getVideoTokenResult(notification.getBody());
                break;
            case "a_EssayRead_get_token":
                getToken(notification.getBody());
                break;
            case "a_EssayRead_get_token_result":
                getTokenResult(notification.getBody());
                break;
            case "a_EssayRead_google_translate":
                postGoogleTranslate(notification.getBody());
                break;
            case "a_EssayRead_google_translate_result":
                postGoogleTranslateResult(notification.getBody());
                break;
            case "a_EssayRead_collect_result":
                collectResult(notification.getBody());
                break;
            case "a_EssayRead_uncollect_result":
                unCollectResult(notification.getBody());
                break;
            case "a_EssayRead_complete_task_result":
                completeTaskResult(notification.getBody());
                break;
            case "a_EssayRead_word_collect_result":
                wordCollectResult(notification.getBody());
                break;
            case "a_EssayRead_word_uncollect_result":
                wordUnCollectResult(notification.getBody());
                break;
            case "a_EssayRead_explanation_result":
                explanationResult(notification.getBody());
                break;
            case "a_EssayRead_open_word_popup":
                openWordPopup(notification.getBody());
                break;
            case "a_EssayRead_open_sentence_popup":
                openSentencePopup(notification.getBody());
                break;
            case "a_EssayRead_on_resume":
                onResume();
                break;
            case "a_EssayRead_on_pause":
                onPause();
                break;
            case "a_EssayRead_get_image_result":
                getImageResult(notification.getBody());
                break;
            case "a_EssayRead_on_request_permissions_result":
                onRequestPermissionsResult(notification.getBody());
                break;
            case "a_EssayRead_download_result":
                downloadResult(notification.getBody());
                break;
            case "a_EssayRead_orient":
                orient();
                break;
        }
    }

    /**
     * Registers and opens the view with the stored data, then builds the screen only when InitView
     * reports success. CreateView resets per-lesson flags and sends the page request.
     */
    @Override
    public void onRegister() {
        super.registerView(viewComponent);
        super.OpenView(m_viewData, mediatorName, this.getActivity());

        if (InitView(this.getActivity()))
            CreateView(this.getActivity());
    }

    /**
     * Returns null only when no component was passed in. Otherwise it is an unchecked cast of the
     * component to Activity.
     */
    public Activity getActivity() {
        if (viewComponent == null) return null;
        return (Activity) viewComponent;
    }

    @Override
    public boolean InitView(Object activity) {
        // When type is back and backUrl exists, the backUrl string is parsed as JSON and replaces
        // the view data, so lsid is then read from that inner object. An lsid of any type other
        // than String or Integer leaves the field unchanged. A JSON error is only printed.
        if (m_viewData != null && m_viewData.getData() != null) {
            try {
                if (m_viewData.getData().has("type") && m_viewData.getData().getString("type").equals("back")) {
                    if (m_viewData.getData().has("backUrl")) {
                        JSONObject backUrl = new JSONObject(m_viewData.getData().getString("backUrl"));
                        m_viewData.setData(backUrl);
                    }
                }

                if (m_viewData.getData().has("lsid")) {
                    if (m_viewData.getData().get("lsid") instanceof String)
                        lsid = (String) m_viewData.getData().get("lsid");
                    else if (m_viewData.getData().get("lsid") instanceof Integer)
                        lsid = m_viewData.getData().get("lsid") + "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Resumes shared playback only when IS_CONTINUE is set, a model has already been loaded on
        // this mediator, the lesson has a media URL, and TEACHER_LSID still names this lesson. On
        // a first open, model is null, so this block is skipped.
        if (GlobalData.IS_CONTINUE && model != null && model.record != null) {
            if (model.record.lessonM3u8.length() > 0 && GlobalData.TEACHER_LSID.equals(lsid)) {
                if (GlobalData.MUSIC_BINDER != null)
                    GlobalData.MUSIC_BINDER.playMusic();

                if (ivPlayerPlay != null)
                    ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_pause));
            }
        }

        return super.InitView(activity);
    }

    /**
     * Resets per-lesson flags and the download list, so a reopened screen starts with no pending
     * completion, trial stop or queued download. Order matters: getUserLevel fills ulid before
     * initComponent reads it to set up download, and initComponent finds VideoPlayer before
     * initPlayerListening uses it.
     */
    @Override
    public boolean CreateView(Object activity) {
        super.CreateView(activity);
        ulid = "";
        isInitComplete = false;
        isTimeUp = false;
        isShowTrialBanner = false;
        isComplete = false;
        // Starts an empty list of queued downloads for this screen. queryDownloadStatus tolerates
        // a null list, so a poll that runs before this line does nothing.
        _downloadReferenceList = new ArrayList<>();

        getUserLevel();
        initComponent();
        initPlayerListening();
        initMediaPlayer();
        getPageEssayRead();
        checkShowCollect();
        setMusicBinderCompleteListener();

        return true;
    }

    @Override
    public boolean CloseView(Object notification, String viewName) {
        // Stops the polling loop and the word player, releases the receiver and removes the
        // mediator before the base close runs.
        endActivity();
        return super.CloseView(notification, viewName);
    }

    @Override
    public boolean BackView(Object notification, String viewName, Activity viewActivity) {
        // Clears the continuation flags so the next lesson opened starts its own audio. It then
        // chooses a destination by type. open reuses the current data as web view data, back
        // decodes backUrl into JSON, and any other type goes to Home in vue mode. The method
        // always returns false.
        StopMusic(false);
        GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;
        GlobalData.TEACHER_LSID = "";
        GlobalData.IS_CONTINUE = false;
        String type ;
        // With no connection, the offline alert is shown instead of navigating, and the flags
        // cleared above stay cleared.
        if (checkNetwork()) {
            if (m_viewData != null && m_viewData.getData() != null) {
                try {
                    if (m_viewData.getData().has("type"))
                        type = m_viewData.getData().getString("type");
                    else
                        type = "";

                    m_ViewManager.m_ViewData viewData = null;
                    if (type.equals("open"))
                        viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());
                    else if (type.equals("back")) {
                        if (m_viewData.getData().has("backUrl")) {
                            try {
                                // Reverses the encoding this class uses when it builds back links:
                                // the JSON was Base64 encoded with NO_WRAP and then URL-encoded.
                                // Any decoding or parsing failure is caught and printed.
                                String data = URLDecoder.decode(m_viewData.getData().getString("backUrl"), "utf-8");
                                byte[] decode = data.getBytes();
                                data = new String(Base64.decode(decode));
                                JSONObject backUrl = new JSONObject(data);
                                viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", backUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else
                        viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", new JSONObject().put("backUrl", "Home").put("mode", "vue"));

                    sendNotification("a_ViewManager_open", viewData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ShowOfflineAlert();
        }
        return false;
    }

    @Override
    public void onRemove() {
        // Finishes the hosting activity when the mediator is removed. The null check covers a
        // mediator that never received a component.
        if (getActivity() != null) getActivity().finish();
    }

    /**
     * Tears the screen down. It cancels pending polling steps and nulls the handler, and because
     * updateProgressBar checks handler for null, the loop cannot reschedule itself afterwards. It
     * then resets and releases the word player.
     */
    private void endActivity() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.updateProgressAction);
            this.handler = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The shared binder is reset and loses its listeners only when TEACHER_LSID is empty and
        // IS_CONTINUE is false, which is the state the back paths leave behind. After
        // openAllExplanationWord keeps the lesson id, the audio stays loaded for the return trip.
        if (GlobalData.TEACHER_LSID.equals("") && !GlobalData.IS_CONTINUE) {
            GlobalData.MUSIC_BINDER.reset();
            GlobalData.MUSIC_BINDER.setOnCompletionListener(null);
            GlobalData.MUSIC_BINDER.setOnPreparedListener(null);
        }

        // Unregisters the download receiver through the application context, the same context
        // onResume registered it with. After onPause it is no longer registered, which is only
        // printed.
        try {
            getActivity().getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Removes this mediator by the fixed name a_EssayRead, which must match the name it was
        // registered under.
        UIFacade.GetInstance().removeMediator("a_EssayRead");
    }

    /**
     * Handler that drives the 200 ms polling and the delayed reset after completion. It is bound
     * to the looper of the thread that constructs the mediator. endActivity sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * A single Runnable instance, so that removeCallbacks can cancel exactly the posted polling
     * steps.
     */
    private final Runnable updateProgressAction = this::updateProgressBar;

    // Re-checks the queued downloads whenever the download manager reports a finished download
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs for every completed download in the app, so queryDownloadStatus looks up each
        // queued id rather than trusting the intent.
        @Override
        public void onReceive(Context context, Intent intent) {
            queryDownloadStatus();
        }
    };

    /**
     * Mirrors the unregister in endActivity so the receiver is released while the screen is in the
     * background.
     */
    private void onPause() {
        try {
            getActivity().getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears jumpArray so the next poll highlights and scrolls to the current paragraph again, and
     * checks for downloads that finished while the screen was paused. It then re-registers for
     * download completion. A registration exception, such as one caused by a duplicate
     * registration, is only printed.
     */
    private void onResume() {
        jumpArray = new ArrayList<>();
        queryDownloadStatus();
        try {
            getActivity().getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs one polling step to refresh the labels. It reschedules itself only when the binder
        // is playing.
        if (GlobalData.MUSIC_BINDER != null) {
            updateProgressBar();
        }

        // When continuation was requested, lesson audio resumes only if it is not already playing.
        // The trial state is checked before the loop restarts, so a trial listener past the limit
        // is stopped on the first tick.
        if (GlobalData.IS_CONTINUE) {
            if (GlobalData.MUSIC_BINDER != null) {
                if (!GlobalData.MUSIC_BINDER.isPlaying()) {
                    GlobalData.MUSIC_BINDER.playMusic();
                    checkShowTrail();
                    updateProgressBar();
                }
            }

            if (ivPlayerPlay != null)
                ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_pause));
        }
    }

    /**
     * One polling step. It reads position and duration from the shared binder, using 0 when there
     * is no binder, updates the labels, enforces the trial limit, marks completion and follows the
     * text. It reposts itself every 200 ms only while audio plays, so pausing ends the loop and a
     * play action must restart it.
     */
    private void updateProgressBar() {
        long nowDur = GlobalData.MUSIC_BINDER == null ? 0 : GlobalData.MUSIC_BINDER.getPlayPosition();

        if (nowDuration != null)
            nowDuration.setText(ToMMSS(nowDur));

        // Runs before the labels and seek bar are refreshed. If it cuts off a trial listener, the
        // seek bar below still shows nowDur as read earlier in this tick.
        StopLowLevelMember(nowDur);

        long totalDur = GlobalData.MUSIC_BINDER == null ? 0 : GlobalData.MUSIC_BINDER.getDuration();
        String total = ToMMSS(totalDur);

        if (totalDur > 0 && totalDuration != null)
            totalDuration.setText(total);

        // Completion fires once, when more than 80 percent has been heard, using integer math.
        // With a total of 100 000 ms, 80 001 ms gives 80, which does not count, and 81 000 ms
        // gives 81, which triggers it. totalDur > 0 prevents a division by zero before the media
        // is prepared.
        if (!isComplete && totalDur > 0 && (nowDur * 100 / totalDur > 80)) {
            completeTask();
        }

        essayFollowVideo(totalDur, nowDur);

        if (largeSeekBar != null) {
            // The seek bar works in milliseconds. The int cast is exact for durations under about
            // 24 days.
            largeSeekBar.setMax((int) totalDur);
            largeSeekBar.setProgress((int) nowDur);
        }

        // Reschedules only while audio plays and the handler still exists. After endActivity has
        // nulled the handler, the loop ends here.
        if (GlobalData.MUSIC_BINDER != null && GlobalData.MUSIC_BINDER.isPlaying())
            if (handler != null && updateProgressAction != null) {
                handler.postDelayed(updateProgressAction, 200);
            }
    }

    /**
     * Start times, in seconds, that have already been scrolled to. It stops the same paragraph
     * from being re-scrolled on every 200 ms tick. Seeking, resume and word playback completion
     * clear it.
     */
    private ArrayList<Integer> jumpArray = new ArrayList<>();

    /**
     * Walks the start times from last to first and acts only on the latest time the position has
     * passed. Example: with times [0, 12, 30] and nowDur 15 000 ms, index 2 fails at 30 000, index
     * 1 passes, so row 1 is highlighted and scrolled to, and 12 is recorded.
     */
    private void essayFollowVideo(long totalDur, long nowDur) {
        // Returns while the list has no attached child, because the scroll offsets below are
        // measured from row views.
        if (rvContent != null) {
            View view = rvContent.getChildAt(0);
            if (view == null)
                return;
        }

        if (totalDur > 0) {
            if (lessonEssayMoveTime.size() > 0) {
                for (int i = lessonEssayMoveTime.size() - 1; i >= 0; i--) {
                    if (nowDur >= lessonEssayMoveTime.get(i) * 1000) {
                        if (!jumpArray.contains(lessonEssayMoveTime.get(i))) {
                            //change color
                            if (apEssayReadContent != null)
                                apEssayReadContent.essayChangeGreen(i);

                            //scroll
                            if (rvContent != null) {
                                // getChildAt indexes attached child views. When row i has no view,
                                // the paragraph is highlighted but not scrolled or recorded, so a
                                // later tick tries it again.
                                View RVview = rvContent.getChildAt(i);

                                if (RVview != null) {
                                    int titleHeight = tvLessonName.getBottom();
                                    int LessonModeHeight = getActivity().findViewById(R.id.lessonMode).getBottom();
                                    int ImageHeight = ivLessonImage.getBottom();
                                    // Target offset is the lesson-mode bottom plus the image
                                    // bottom, minus the title bottom, minus a 30 px margin, plus
                                    // the previous row's bottom for rows after the first. Example:
                                    // bottoms of 400, 900 and 100 give 1170 for row 0, and a row 0
                                    // bottom of 250 gives 1420 for row 1.
                                    int y = 0;
                                    if (i == 0)
                                        y = LessonModeHeight + ImageHeight - titleHeight - 30;
                                    else
                                        y = LessonModeHeight + ImageHeight - titleHeight - 30 + rvContent.getChildAt(i - 1).getBottom();

                                    scrollView.smoothScrollTo(0, y);
                                    jumpArray.add(lessonEssayMoveTime.get(i));
                                }
                            }
                        }
                        // Stops at the latest passed time whether or not it was handled. Earlier
                        // paragraphs are never revisited in the same tick, and a time already in
                        // jumpArray causes no action.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pauses lesson audio if it is playing, and stores checkIfContinue as
     * TEACHER_EXPLAIN_DONT_INIT so a later page result can reuse the loaded audio. It also stops
     * any word pronunciation and restores the speaker icon. Only openAllExplanationWord passes
     * true.
     */
    private void StopMusic(boolean checkIfContinue) {
        GlobalData.TEACHER_EXPLAIN_DONT_INIT = checkIfContinue;
        if (GlobalData.MUSIC_BINDER != null)
            if (GlobalData.MUSIC_BINDER.isPlaying())
                GlobalData.MUSIC_BINDER.pauseMusic();

        if (ivPlayerPlay != null)
            ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play));
        StopWordPlayer();
        ResetLastSpeakerImage();
    }

    /**
     * Finds and wires the header, content list, menu and banner views. It reads ulid to decide
     * whether download gets a handler, and it applies the stored font size to the source-link
     * views.
     */
    private void initComponent() {
        scrollView = (NestedScrollView) getActivity().findViewById(R.id.scrollView);

        ImageView btnBack = (ImageView) this.getActivity().findViewById(R.id.btnBack);
        // Does the same navigation as BackView, for the on-screen back button. Flags are cleared
        // before the network check, so the continuation state is dropped even when the offline
        // alert appears.
        btnBack.setOnClickListener(view -> {
            StopMusic(false);
            GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;
            GlobalData.TEACHER_LSID = "";
            GlobalData.IS_CONTINUE = false;
            String type ;
            if (checkNetwork()) {
                if (m_viewData != null && m_viewData.getData() != null) {
                    try {
                        if (m_viewData.getData().has("type"))
                            type = m_viewData.getData().getString("type");
                        else
                            type = "";

                        m_ViewManager.m_ViewData viewData = null;
                        if (type.equals("open"))
                            viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());
                        else if (type.equals("back")) {
                            if (m_viewData.getData().has("backUrl")) {
                                try {
                                    String data = URLDecoder.decode(m_viewData.getData().getString("backUrl"), "utf-8");
                                    byte[] decode = data.getBytes();
                                    data = new String(Base64.decode(decode));
                                    JSONObject backUrl = new JSONObject(data);
                                    viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", backUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else
                            viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", new JSONObject().put("backUrl", "Home").put("mode", "vue"));

                        sendNotification("a_ViewManager_open", viewData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ShowOfflineAlert();
            }
        });

        btnCollect = (ImageView) this.getActivity().findViewById(R.id.btnCollect);
        // Toggles the lesson's saved state. The icon and isCollect change only when the reply
        // arrives, so a second tap before the reply sends the same request again unless isSendAPI
        // is true.
        btnCollect.setOnClickListener(view -> {
            if (isSendAPI) return;
            else {
                if (isCollect)
                    unCollect();
                else
                    collect();
            }
        });

        tvLessonName = (TextView) this.getActivity().findViewById(R.id.tvLessonName);
        tvEnglishLevel = (TextView) this.getActivity().findViewById(R.id.tvEnglishLevel);
        tvLessonMode1 = (TextView) this.getActivity().findViewById(R.id.tvLessonMode1);
        tvLessonMode2 = (TextView) this.getActivity().findViewById(R.id.tvLessonMode2);
        tvLessonMode3 = (TextView) this.getActivity().findViewById(R.id.tvLessonMode3);
        rvContent = (RecyclerView) getActivity().findViewById(R.id.lvContent);
        rvContent.setLayoutManager(new LinearLayoutManager(getActivity()));

        VideoPlayer = this.getActivity().findViewById(R.id.VideoPlayer);

        mask = getActivity().findViewById(R.id.mask);
        // The empty listener makes the mask clickable, so it consumes taps while the menu is open
        // and the views under it do not react.
        mask.setOnClickListener(view -> {
        });

        tvContentFontSize = (TextView) this.getActivity().findViewById(R.id.tvContentFontSize);
        // Cycles the shared size index 0 → 1 → 2 → 0, labelled medium, large and small. The index
        // stays in GlobalData, and elsewhere in this class it maps to 20/24/16 sp for text and
        // 18/22/14 sp for the word dialog.
        tvContentFontSize.setOnClickListener(view -> {
            if (GlobalData.GLOBAL_FONT_SIZE == 0) {
                GlobalData.GLOBAL_FONT_SIZE = 1;
                tvContentFontSize.setText(getActivity().getString(R.string.font_size_l));
            } else if (GlobalData.GLOBAL_FONT_SIZE == 1) {
                GlobalData.GLOBAL_FONT_SIZE = 2;
                tvContentFontSize.setText(getActivity().getString(R.string.font_size_s));
            } else {
                GlobalData.GLOBAL_FONT_SIZE = 0;
                tvContentFontSize.setText(getActivity().getString(R.string.font_size_m));
            }

            if (apEssayReadContent != null)
                apEssayReadContent.changeFontSize(GlobalData.GLOBAL_FONT_SIZE);
        });

        if (GlobalData.GLOBAL_FONT_SIZE == 0)
            tvContentFontSize.setText(getActivity().getString(R.string.font_size_m));
        else if (GlobalData.GLOBAL_FONT_SIZE == 1)
            tvContentFontSize.setText(getActivity().getString(R.string.font_size_l));
        else
            tvContentFontSize.setText(getActivity().getString(R.string.font_size_s));

        tvPlaySpeed = (TextView) this.getActivity().findViewById(R.id.tvPlaySpeed);
        // Cycles speed 1.0 → 1.25 → 1.5 → 0.5 → 0.75 → 1.0, and any other stored value restarts at
        // 1.0. A new speed is applied to the binder at once if the binder exists, and setVideoPath
        // applies the stored speed again on prepare.
        tvPlaySpeed.setOnClickListener(view -> {
            if (GlobalData.GLOBAL_PLAYER_SPEED == 1.0f) {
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
                GlobalData.GLOBAL_PLAYER_SPEED = 1.0f;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_00));
            }

            if (GlobalData.MUSIC_BINDER != null)
                GlobalData.MUSIC_BINDER.setSpeed(GlobalData.GLOBAL_PLAYER_SPEED);
        });

        // Shows the label for the stored speed. A value outside the first four displays the 0.75
        // label.
        if (GlobalData.GLOBAL_PLAYER_SPEED == 1.0f)
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_00));
        else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.25f)
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_25));
        else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.5f)
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_50));
        else if (GlobalData.GLOBAL_PLAYER_SPEED == 0.5f)
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_50));
        else
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_75));

        tvOfflineDownload = (TextView) this.getActivity().findViewById(R.id.tvOfflineDownload);

        // Offline download is wired only for level3 and level4. For other levels the view gets no
        // text and no click handler, and the menu hides it.
        if (ulid.equals("level3") || ulid.equals("level4")) {
            String downloadStr = getActivity().getString(R.string.offline_download);
            // The leading space is replaced by a 48×48 px download icon through an ImageSpan over
            // index 0 to 1, and the newline puts the label below the icon.
            SpannableStringBuilder ssb = new SpannableStringBuilder(" \n" + downloadStr);

            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_nav_download);

            if (drawable != null) {
                drawable.setBounds(0, 0, 48, 48);
                ImageSpan span = new ImageSpan(drawable);
                ssb.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            tvOfflineDownload.setText(ssb);

            tvOfflineDownload.setOnClickListener(view -> {
                // Checks run in a fixed order: a download already in progress, then a folder for
                // this lsid under lesson/essay, then three or more stored lessons. Only when all
                // three checks pass is the download request sent. The three-lesson check runs
                // again when the reply arrives.
                essayReadList = loadOfflineList();
                if (_isDownLoading) {
                    ShowOneButtonModal("", "音檔正在下載中，請稍候。");
                } else if (checkFileIsExist(lsid)) {
                    ShowOneButtonModal("無法下載音檔", "已經下載過這則囉!可於「我的」裡面的「離線收聽」查看現有紀錄。");
                } else if (essayReadList.length() >= 3) {
                    ShowOneButtonModal("無法下載音檔", "已經下載滿三則囉!請於「我的」裡面的「離線收聽」刪除現有紀錄才能下載喔。");
                } else {
                    download();
                }
            });
        }

        ivClose = (ImageView) getActivity().findViewById(R.id.ivClose);
        // Closes the menu by hiding its items and the mask that was blocking taps behind them.
        ivClose.setOnClickListener(view -> {
            ivClose.setVisibility(View.GONE);
            tvContentFontSize.setVisibility(View.GONE);
            tvPlaySpeed.setVisibility(View.GONE);
            tvOfflineDownload.setVisibility(View.GONE);
            mask.setVisibility(View.GONE);
        });

        imageView5 = (ImageView) getActivity().findViewById(R.id.imageView5);
        tvTrialTimeBanner = (TextView) getActivity().findViewById(R.id.tvTrialTimeBanner);
        // Tapping the trial banner offers login or upgrade, depending on whether a UID exists.
        tvTrialTimeBanner.setOnClickListener(view -> showLoginDialog());

        TextView tvWordReview = getActivity().findViewById(R.id.tvWordReview);
        // Stops audio and clears continuation first. Level3 and level4 users open the word preview
        // page with a back link to this lesson, and every other level gets the upgrade dialog.
        tvWordReview.setOnClickListener(v -> {
            StopMusic(false);
            GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;
            GlobalData.TEACHER_LSID = "";
            GlobalData.IS_CONTINUE = false;

            if (ulid.equals("level3") || ulid.equals("level4")) {
                String backUrl = "";
                if (m_viewData != null && m_viewData.getData() != null) {
                    try {
                        // Flag 2 is Base64.NO_WRAP, so the encoded JSON has no line breaks before
                        // URL encoding. This is the form BackView decodes.
                        backUrl = android.util.Base64.encodeToString(m_viewData.getData().toString().getBytes(), android.util.Base64.NO_WRAP);
                        backUrl = URLEncoder.encode(backUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    JSONObject data = new JSONObject();
                    // Only the Base64 back link is URL-encoded. The lsid and native parts go in as
                    // plain query text inside the backUrl value.
                    data.put("backUrl", "WordPreview?lsid=" + lsid + "&native=essay_read?lsid="+ lsid+  "&backUrl=" + backUrl)
                            .put("mode", "vue");
                    sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("WebView", "a_WebView", "none", data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showLoginDialog();
            }
        });

        textView20 = getActivity().findViewById(R.id.textView20);
        tvOriginalSource = getActivity().findViewById(R.id.tvOriginalSource);

        // Font index 0, 1 and 2 map to 20, 24 and 16 sp for the source-link label and text. An
        // index outside that range keeps the 20 sp default.
        int size = 20;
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

        textView20.setTextSize(size);
        tvOriginalSource.setTextSize(size);
    }

    /**
     * Upgrade or register dialog for trial listeners. Confirm stops audio and clears continuation.
     * Guests, whose UID is empty, go to native login with this view's data saved in
     * NATIVE_VIEW_DATA. Signed-in users open the upgrade page with an encoded back link.
     */
    private void showLoginDialog() {
        Dialog dg = new Dialog(getActivity(), R.style.alert_dialog_light);
        LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();

        View modal_template = mLayoutInflater.inflate(R.layout.modal_upgrade_vip, null);
        dg.setContentView(modal_template);
        Button confrimButton = (Button) modal_template.findViewById(R.id.button2);
        confrimButton.setOnClickListener(view -> {
            dg.dismiss();
            StopMusic(false);
            GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;
            GlobalData.TEACHER_LSID = "";
            GlobalData.IS_CONTINUE = false;

            if (GlobalData.UID().equals("")) {
                // endActivity runs after the flags above are cleared, so its shared-binder reset
                // branch is taken before login opens.
                endActivity();
                GlobalData.NATIVE_VIEW_DATA = m_viewData;

                try {
                    sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_Login", "none", new JSONObject().put("mode", "native")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The upgrade page is opened only when view data JSON exists. Without it, the
                    // dialog closes and nothing opens.
                    if (m_viewData.getData() != null) {
                        String backUrl = android.util.Base64.encodeToString(m_viewData.getData().toString().getBytes(), android.util.Base64.NO_WRAP);
                        backUrl = URLEncoder.encode(backUrl, "UTF-8");

                        JSONObject data = new JSONObject()
                                .put("backUrl", "UpgradeVip?lsid=" + lsid + "&native=essay_read?lsid=" + lsid + "&backUrl=" + backUrl)
                                .put("lsid", lsid)
                                .put("mode", "vue");

                        sendNotification("a_ViewManager_open",
                                new m_ViewManager.m_ViewData("", "a_WebView", "none", data));
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        TextView textView3 = (TextView) modal_template.findViewById(R.id.textView3);
        // Button and body text depend on the same empty-UID test as the confirm action, so the
        // labels always match what confirm will do.
        if (GlobalData.UID().equals("")) {
            confrimButton.setText(getActivity().getResources().getString(R.string.register_now));
            textView3.setText(getActivity().getResources().getString(R.string.level3_text));
        } else {
            confrimButton.setText(getActivity().getResources().getString(R.string.modal_upgrade_confirm));
            textView3.setText(getActivity().getResources().getString(R.string.modal_delete_content));
        }
        TextView cancelButton = (TextView) modal_template.findViewById(R.id.textView4);
        cancelButton.setOnClickListener(view -> {
            dg.dismiss();
        });

        dg.setCanceledOnTouchOutside(true);
        dg.setOnDismissListener(dialog -> {
        });
        dg.show();
        // Width is set after show(), when the dialog window exists, to 90 percent of the display
        // width in pixels.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
        lp.width = (int) (display.getWidth() * 0.9); //設置dialog 的寬度為當前螢幕的 90%
        dg.getWindow().setAttributes(lp);
    }

    /**
     * Wires the transport controls inside the VideoPlayer include: loop toggle, rewind, play,
     * forward, menu and seek bar. The loop icon reflects the shared binder's current looping
     * state, which carries over between screens.
     */
    private void initPlayerListening() {
        playerView = VideoPlayer.findViewById(R.id.player_view);
        playerView.setVisibility(View.GONE);
        VideoPlayer.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.teacher_explain_play_border));
        // The empty listener makes the player panel consume taps so they do not reach views behind
        // it.
        VideoPlayer.setOnClickListener(v -> {

        });

        ImageView ivLoop = (ImageView) VideoPlayer.findViewById(R.id.ivFullScreen);
        if(GlobalData.MUSIC_BINDER.getMediaLooping()){
            ivLoop.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_replay));
        }else {
            ivLoop.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_replay_no));
        }
        ivLoop.setOnClickListener(v -> {
            if (!GlobalData.MUSIC_BINDER.getMediaLooping()) {
                GlobalData.MUSIC_BINDER.setMediaLoop(true);
                ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_replay));
            } else {
                GlobalData.MUSIC_BINDER.setMediaLoop(false);
                ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_replay_no));
            }
        });

        ImageView ivRewind = (ImageView) VideoPlayer.findViewById(R.id.ivRewind);
        // Seeks back 10 s. It first clears jumpArray and reloads the start times so that the next
        // poll highlights the paragraph for the new position. A position under 10 s gives a
        // negative target, for example 4 000 − 10 000 = −6 000, which is passed to the binder as
        // is.
        ivRewind.setOnClickListener(v -> {
            jumpArray = new ArrayList<>();
            if (model != null)
                lessonEssayMoveTime = model.record.lessonEssayMoveTime;
            GlobalData.MUSIC_BINDER.seekToPosition(GlobalData.MUSIC_BINDER.getPlayPosition() - (10 * 1000));
        });

        ivPlayerPlay = (ImageView) VideoPlayer.findViewById(R.id.ivPlay);
        // Ignored until the media is ready. It re-checks trial status and stops word audio, then
        // toggles. Playing audio is paused. Paused audio starts only unless both the banner is
        // shown and the time is up, so a trial listener at the limit cannot restart without
        // seeking.
        ivPlayerPlay.setOnClickListener(v -> {
            if (!isInitComplete) return;
            checkShowTrail();
            StopWordPlayer();
            ResetLastSpeakerImage();
            if (GlobalData.MUSIC_BINDER != null && GlobalData.MUSIC_BINDER.isPlaying()) {
                StopMusic(false);
                if (ivPlayerPlay != null)
                    ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play));
            } else {
                if (!isShowTrialBanner || !isTimeUp) {
                    // Clearing every pending message, including a delayed completion reset posted
                    // on this handler, leaves exactly one polling chain, which is started by the
                    // post below.
                    handler.removeCallbacksAndMessages(null);
                    if (handler != null && updateProgressAction != null) {
                        handler.post(updateProgressAction);
                    }
                    GlobalData.MUSIC_BINDER.playMusic();
                    // Gives the hidden PlayerView zero height, so the panel keeps the audio-only
                    // layout when playback starts.
                    extendedVideo();

                    if (ivPlayerPlay != null)
                        ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_pause));
                }
            }
        });

        ImageView ivForward = (ImageView) VideoPlayer.findViewById(R.id.ivForward);
        // Seeks forward 10 s, with the same reset of jumpArray and start times as rewind. No upper
        // bound is applied here.
        ivForward.setOnClickListener(v -> {
            jumpArray = new ArrayList<>();
            if (model != null)
                lessonEssayMoveTime = model.record.lessonEssayMoveTime;
            GlobalData.MUSIC_BINDER.seekToPosition(GlobalData.MUSIC_BINDER.getPlayPosition() + (10 * 1000));
        });

        ImageView ivMore = (ImageView) VideoPlayer.findViewById(R.id.ivMore);
        // Opens the menu and the tap-blocking mask. A second tap while it is open does nothing.
        ivMore.setOnClickListener(v -> {
            if (ivClose.getVisibility() == View.VISIBLE) return;

            ivClose.setVisibility(View.VISIBLE);
            tvContentFontSize.setVisibility(View.VISIBLE);
            tvPlaySpeed.setVisibility(View.VISIBLE);

            // Download is shown for level3 and level4 and hidden for empty, level1 and level2. Any
            // other ulid leaves its visibility as it was.
            if (ulid.equals("level3") || ulid.equals("level4")) {
                tvOfflineDownload.setVisibility(View.VISIBLE);
            } else if (ulid.equals("") || ulid.equals("level1") || ulid.equals("level2")) {
                tvOfflineDownload.setVisibility(View.GONE);
            }

            mask.setVisibility(View.VISIBLE);
        });

        nowDuration = (TextView) VideoPlayer.findViewById(R.id.nowDuration);
        totalDuration = (TextView) VideoPlayer.findViewById(R.id.totalDuration);
        largeSeekBar = (SeekBar) VideoPlayer.findViewById(R.id.largeSeekBar);
        largeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the seek only when the finger lifts. The isPlaying variable holds true
                // when the binder was not playing, so audio that was paused before the seek is
                // paused again after it. The paragraph state is reset first so that following
                // resumes at the new point.
                jumpArray = new ArrayList<>();
                if (model != null)
                    lessonEssayMoveTime = model.record.lessonEssayMoveTime;

                boolean isPlaying = false;
                try {
                    if (GlobalData.MUSIC_BINDER != null)
                        isPlaying = !GlobalData.MUSIC_BINDER.isPlaying();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (GlobalData.MUSIC_BINDER != null)
                        GlobalData.MUSIC_BINDER.seekToPosition(seekBar.getProgress());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isPlaying)
                    StopMusic(false);

                long nowDur = 0;
                try {
                    if (GlobalData.MUSIC_BINDER != null)
                        nowDur = GlobalData.MUSIC_BINDER.getPlayPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (nowDuration != null)
                    nowDuration.setText(ToMMSS(nowDur));

                long totalDur = 0;
                try {
                    if (GlobalData.MUSIC_BINDER != null)
                        totalDur = GlobalData.MUSIC_BINDER.getDuration();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String total = ToMMSS(totalDur);

                if (totalDur > 0 && totalDuration != null)
                    totalDuration.setText(total);

                // If audio is still playing past the trial limit after the seek, this pauses it
                // and snaps back to the limit. Otherwise it clears isTimeUp, which lets play start
                // again.
                StopLowLevelMember(nowDur);
            }
        });

        TextView tvEmpty = (TextView) VideoPlayer.findViewById(R.id.tvEmpty);
        // Shows the empty-state label, because this screen uses the panel for audio only.
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * A height of 0 in a ConstraintLayout means match constraints. The view itself stays GONE, as
     * initPlayerListening set it.
     */
    private void extendedVideo() {
        if (playerView != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
            params.height = 0;
            playerView.setLayoutParams(params);
        }
    }

    /**
     * Loads lesson audio into the shared binder, and does nothing when no binder exists. The
     * prepared listener is installed before the source is set. On prepare it applies the stored
     * speed, pauses so nothing autoplays, shows 00:00 and the total, and only then enables the
     * play button.
     */
    private void setVideoPath(String m3u8) {
        if (GlobalData.MUSIC_BINDER == null) return;
        GlobalData.MUSIC_BINDER.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (GlobalData.MUSIC_BINDER != null) {
                    GlobalData.MUSIC_BINDER.setIsPrepared(true);
                    GlobalData.MUSIC_BINDER.setSpeed(GlobalData.GLOBAL_PLAYER_SPEED);
                    GlobalData.MUSIC_BINDER.pauseMusic();

                    long nowDur = GlobalData.MUSIC_BINDER == null ? 0 : GlobalData.MUSIC_BINDER.getPlayPosition();

                    if (nowDuration != null)
                        nowDuration.setText(ToMMSS(nowDur));

                    long totalDur = GlobalData.MUSIC_BINDER == null ? 0 : GlobalData.MUSIC_BINDER.getDuration();
                    String total = ToMMSS(totalDur);

                    if (totalDur > 0 && totalDuration != null)
                        totalDuration.setText(total);

                    isInitComplete = true;
                }
            }
        });

        GlobalData.MUSIC_BINDER.setMediaSource(m3u8);
    }

    /**
     * Word player. On completion it stops and resets itself, because setDataSource needs a player
     * in the idle state. It also clears jumpArray and restores the speaker icon on the UI thread.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> {
            mediaPlayer.stop();
            mediaPlayer.reset();
            jumpArray = new ArrayList<>();
            getActivity().runOnUiThread(this::ResetLastSpeakerImage);
        });
    }

    /**
     * Reads ulid from USER().rt.user[0].ulid. A user entry without ulid yields level2. A missing
     * user, rt or user array, or an empty array, leaves ulid as the empty string that CreateView
     * set.
     */
    private void getUserLevel() {
        if (GlobalData.USER() != null) {
            if (GlobalData.USER().has("rt")) {
                try {
                    JSONObject rt = (JSONObject) GlobalData.USER().get("rt");
                    JSONArray jsonArray = null;
                    JSONObject temp = null;
                    if (rt.has("user")) {
                        jsonArray = (JSONArray) rt.get("user");
                        if (jsonArray.length() > 0) {
                            temp = (JSONObject) jsonArray.get(0);
                            ulid = temp.has("ulid") ? temp.getString("ulid") : "level2";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //GET_PAGE_TEACHER_EXPLAIN--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void getPageEssayRead() {
        // Requests the page data for this lesson and user level. The reply is handled by
        // getPageEssayReadResult.
        JSONObject data = new JSONObject();

        try {
            data.put("uid", GlobalData.UID());
            data.put("lsid", lsid);
            data.put("ulid", ulid);

            sendNotification("a_EssayRead_general_result", data, "a_EssayRead_get_page_essay_read");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the model and fills the header. The level and mode labels are shown only for
     * non-empty names and are never hidden here. With sprint4 set to N the image is fetched
     * through a get_image request and decoded; otherwise Glide loads the URL directly.
     */
    private void getPageEssayReadResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            model = new m_EssayRead(responseModel);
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

            ivLessonImage = (ShapeableImageView) this.getActivity().findViewById(R.id.ivLessonImage);
            if (getActivity().getResources().getString(R.string.sprint4).equals("N")) {
                getImage(model.record.lessonImage);
            } else {
                Glide.with(getActivity().getApplicationContext()).load(model.record.lessonImage).into(ivLessonImage);
            }

            // When this lesson is still loaded in the shared binder, because StopMusic(true) set
            // DONT_INIT and TEACHER_LSID matches, the play button is enabled at once without
            // reloading. Otherwise this lesson takes over the binder, the flags are cleared, and a
            // media token is requested. Play stays disabled until prepare.
            if (GlobalData.TEACHER_EXPLAIN_DONT_INIT && lsid.equals(GlobalData.TEACHER_LSID)) {
                isInitComplete = true;
            } else {
                GlobalData.TEACHER_LSID = lsid;
                GlobalData.IS_CONTINUE = false;
                GlobalData.TEACHER_EXPLAIN_DONT_INIT = false;
                getVideoToken(model.record.lessonM3u8);

                if (ivPlayerPlay != null)
                    ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play));
            }

            //setup adapter
            apEssayReadContent = new ap_EssayReadContent(getActivity(), model.record.lessonEssay);
            // The adapter gets the lesson text and the source-link views, and the stored font size
            // is applied before it is attached to the list.
            apEssayReadContent.setOriginView(textView20,tvOriginalSource);
            apEssayReadContent.changeFontSize(GlobalData.GLOBAL_FONT_SIZE);
            rvContent.setAdapter(apEssayReadContent);

            //show banner
            product = model.record.isPurchaseProduct;
            // trialTime is in seconds. The banner text embeds it and differs only by whether a UID
            // exists: guests are asked to register and members to upgrade. checkShowTrail decides
            // whether the banner is shown.
            trialTime = model.record.trailTime;
            String mini = GlobalData.UID().equals("") ? "僅能試聽 " + trialTime + " 秒，立即註冊會員試聽體驗    " : "僅能試聽 " + trialTime + " 秒，立即升級為VIP會員    ";
            SpannableStringBuilder ssb = new SpannableStringBuilder(mini);
            tvTrialTimeBanner.setText(ssb);

            //set collect
            isCollect = model.record.isCollect;
            // The collect icon uses the filled image when the record says the lesson is saved, and
            // the outline image otherwise.
            if (btnCollect != null) {
                if (model.record.isCollect)
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
                else
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023));
            }

            //get essay follow video time
            lessonEssayMoveTime = model.record.lessonEssayMoveTime;

            //original source
            if (getActivity().getResources().getString(R.string.sprint4).equals("Y")) {
                // The original-source row appears only with sprint4 set to Y and a non-empty
                // hyperlink. Otherwise both views are hidden.
                if (tvOriginalSource != null && textView20 != null)
                    if (model.record.hyperlink.length() > 0) {
                        textView20.setVisibility(View.VISIBLE);
                        tvOriginalSource.setVisibility(View.VISIBLE);
                        tvOriginalSource.setText(model.record.hyperlinkName);
                        // Opens the hyperlink with ACTION_VIEW. An exception, such as no app being
                        // able to handle the link, is caught and printed.
                        tvOriginalSource.setOnClickListener(view -> {
                            if (model.record.hyperlink.length() > 0) {
                                Uri uri = Uri.parse(model.record.hyperlink);
                                if (uri != null)
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        getActivity().startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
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

    //GET VIDEO TOKEN--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void getVideoToken(String src) {
        // Requests a token for the lesson media URL. The reply is handled by getVideoTokenResult.
        JSONObject data = new JSONObject();

        try {
            data.put("src", src);

            sendNotification("a_EssayRead_general_result", data, "a_EssayRead_get_video_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows data.get_video_token.data.token. Any missing level skips setup, so play stays
     * disabled. A missing token field still appends an empty token, giving a URL ending in
     * ?token=. The token is written into the model's URL before the binder is given it.
     */
    private void getVideoTokenResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) responseModel;

            if (result.error_code.isEmpty()) {
                if (result.data != null) {
                    try {
                        JSONObject getVideoToken = null, data = null;
                        if (result.data.has("get_video_token")) {
                            getVideoToken = (JSONObject) result.data.get("get_video_token");
                        }

                        if (getVideoToken != null) {
                            if (getVideoToken.has("data")) {
                                data = (JSONObject) getVideoToken.get("data");
                            }

                            if (data != null) {
                                String token = "";
                                if (data.has("token"))
                                    token = data.getString("token");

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
    }

    /**
     * Saves the word audio URL so the reply can append its token, then requests the token. The
     * word dialog's speaker buttons call this directly.
     */
    private void getToken(Object body) {
        if (body instanceof String) {
            try {
                tempWordM3u8 = (String) body;
                JSONObject data = new JSONObject().put("src", tempWordM3u8);
                sendNotification("a_EssayRead_general_result", data, "a_EssayRead_get_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the token by the same path as getVideoTokenResult, but plays the word on the private
     * player. reset, so that setDataSource finds it idle even after an earlier reply or a failed
     * prepare, then setDataSource, prepare, which blocks until the stream is ready, and start. An
     * IOException is printed, and the player stays in whatever state it had reached.
     */
    private void getTokenResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) responseModel;

            if (result.error_code.isEmpty()) {
                if (result.data != null) {
                    try {
                        JSONObject getVideoToken = null, data = null;
                        if (result.data.has("get_video_token")) {
                            getVideoToken = (JSONObject) result.data.get("get_video_token");
                        }

                        if (getVideoToken != null) {
                            if (getVideoToken.has("data")) {
                                data = (JSONObject) getVideoToken.get("data");
                            }

                            if (data != null) {
                                String token = "";
                                if (data.has("token"))
                                    token = data.getString("token");

                                tempWordM3u8 = tempWordM3u8 + "?token=" + token;
                                try {
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(tempWordM3u8);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();

                                    // The speaker icon switches to the playing image on the UI
                                    // thread. ivSpeakImage is whichever icon was assigned last.
                                    getActivity().runOnUiThread(() -> {
                                        ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing));
                                    });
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
    }

    //GOOGLE TRANSLATE--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void postGoogleTranslate(Object body) {
        // Trims punctuation around a tapped word and sends it for translation. A non-String body
        // is ignored.
        if (body instanceof String) {
            try {
                String word = "";
                word = (String) body;

                //strip no-alphabet && no-number at the beginning
                word = word.replaceAll("^[^a-z0-9A-Z]", "");
                // Each anchored pattern has no quantifier and removes at most one character, so
                // three calls strip up to three from each end. Example: "(word), loses the quote
                // and bracket at the start and the comma and bracket at the end, leaving word.
                word = word.replaceAll("^[^a-z0-9A-Z]", "");
                word = word.replaceAll("^[^a-z0-9A-Z]", "");

                //strip no-alphabet && no-number at end
                word = word.replaceAll("[^a-z0-9A-Z]$", "");
                word = word.replaceAll("[^a-z0-9A-Z]$", "");
                word = word.replaceAll("[^a-z0-9A-Z]$", "");

                // When no letter or digit is left, nothing is sent. The tapped-word highlight is
                // reset so another word can be chosen.
                if (word.length() < 1) {
                    GlobalData.IS_CLICK_WORD = false;
                    apEssayReadContent.resetClickWord();
                    return;
                }

                JSONObject data = new JSONObject().put("text", word);
                sendNotification("a_EssayRead_general_result", data, "a_EssayRead_google_translate");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the source text and its translation at 20, 24 or 16 sp by font index. Dismissing the
     * dialog always resets the tapped word and stops pronunciation. A reply with an error code
     * shows nothing.
     */
    private void postGoogleTranslateResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) responseModel;

            if (result.error_code.isEmpty()) {
                try {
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

                    String english = "", chinese = "";
                    if (result.data.has("input"))
                        english = result.data.getString("input");
                    if (result.data.has("text"))
                        chinese = result.data.getString("text");

                    Dialog dg = new Dialog(getActivity(), R.style.alert_dialog_light);
                    final String finalEnglish = english, finalChinese = chinese;
                    final double finalSize = size;
                    LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();

                    View modal_template = mLayoutInflater.inflate(R.layout.modal_google_translate, null);
                    dg.setContentView(modal_template);
                    dg.setOnDismissListener(dialog -> {
                        if (apEssayReadContent != null) {
                            GlobalData.IS_CLICK_WORD = false;
                            apEssayReadContent.resetClickWord();
                        }

                        StopWordPlayer();
                        ResetLastSpeakerImage();
                    });

                    TextView tvEnglish = (TextView) modal_template.findViewById(R.id.tvEnglish);
                    tvEnglish.setText(finalEnglish);
                    tvEnglish.setTextSize((float) finalSize);

                    // After layout, the English text shrinks by 10 percent per step until its
                    // measured width fits the view. Example: 30 becomes 27, then 24.3.
                    float currentSize = tvEnglish.getTextSize();
                    ViewTreeObserver vto = tvEnglish.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            float size = currentSize;
                            TextPaint paint = tvEnglish.getPaint();
                            int textWidth = (int) paint.measureText(finalEnglish);
                            while (textWidth > tvEnglish.getWidth()) {
                                size *= 0.9;
                                tvEnglish.setTextSize(size);
                                textWidth = (int) paint.measureText(finalEnglish);
                            }
                        }
                    });

                    TextView tvChinese = (TextView) modal_template.findViewById(R.id.tvChinese);
                    tvChinese.setTextSize((float) finalSize);
                    tvChinese.setText(finalChinese);

                    ivSpeakImage = (ImageView) modal_template.findViewById(R.id.ivSpeaker);
                    // Pauses lesson audio and stops word audio. A new text-to-speech instance is
                    // created on every tap; once it reports SUCCESS, it speaks the English text in
                    // US English. The second callback passed in restores the speaker icon.
                    ivSpeakImage.setOnClickListener(v -> {
                        if (GlobalData.MUSIC_BINDER != null)
                            if (GlobalData.MUSIC_BINDER.isPlaying()) {
                                StopMusic(false);
                            }

                        StopWordPlayer();
                        ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing));

                        mCustomTextToSpeech = new CustomTextToSpeech(getActivity().getApplicationContext(), initStatus -> {
                            if (initStatus == TextToSpeech.SUCCESS) {
                                mCustomTextToSpeech.setLanguage(Locale.US);
                                mCustomTextToSpeech.speak(finalEnglish, TextToSpeech.QUEUE_ADD, null, "zen");
                            }
                        }, () -> {
                            this.ResetLastSpeakerImage();
                        });
                    });

                    dg.show();
                    dg.setCanceledOnTouchOutside(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //COLLECT--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void collect() {
        // Saves the lesson for this user. The icon and isCollect change only on a reply with an
        // empty error code, so a failed request leaves the previous state showing.
        JSONObject data = new JSONObject();

        try {
            data.put("lsid", lsid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_EssayRead_general_result", data, "a_EssayRead_collect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the icon switches to the filled image and further taps are accepted again.
     */
    private void collectResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) responseModel;

            if (result.error_code.isEmpty()) {
                btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
                isCollect = true;
                isSendAPI = false;
            }
        }
    }

    //UNCOLLECT--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void unCollect() {
        JSONObject data = new JSONObject();

        try {
            data.put("lsid", lsid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_EssayRead_general_result", data, "a_EssayRead_uncollect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the icon returns to the outline image. An error reply changes nothing.
     */
    private void unCollectResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) responseModel;

            if (result.error_code.isEmpty()) {
                btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023));
                isCollect = false;
                isSendAPI = false;
            }
        }
    }

    //COMPLETE TASK--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void completeTask() {
        // isComplete is set before the request is sent, so the 200 ms loop does not send it again
        // while the reply is pending. A failed request is not retried on this screen.
        isComplete = true;

        JSONObject data = new JSONObject();
        try {
            data.put("lsid", lsid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_EssayRead_general_result", data, "a_EssayRead_complete_task");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only when both first and complete_5 are Y does this record lsid_<lsid> = Y in the JSON saved
     * under isTaskCompleteFirst. An empty stored string starts a new object. Example: stored
     * {"lsid_7":"Y"} with lsid 12 ends with both keys.
     */
    private void completeTaskResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) responseModel;

            if (result.error_code.isEmpty()) {
                if (result.data != null) {
                    if (result.data.has("first") && result.data.has("complete_5")) {
                        try {
                            String first = result.data.getString("first");
                            String complete5 = result.data.getString("complete_5");
                            if (first.equals("Y") && complete5.equals("Y")) {
                                JSONObject getObj = null;
                                String isTaskCompleteFirst = ApplicationState.getInstance(getActivity()).loadData("isTaskCompleteFirst");

                                if (isTaskCompleteFirst.length() > 0) {
                                    getObj = new JSONObject(isTaskCompleteFirst);
                                } else {
                                    getObj = new JSONObject();
                                }

                                getObj.put("lsid_" + lsid, "Y");
                                ApplicationState.getInstance(getActivity()).saveData("isTaskCompleteFirst", getObj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    //WORD COLLECT--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void wordCollect(String lwid) {
        // Saves a word by its id. The reply updates wordIsCollect and the icon of the open word
        // dialog.
        JSONObject data = new JSONObject();

        try {
            data.put("lwid", lwid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_EssayRead_general_result", data, "a_EssayRead_word_collect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the icon held in ivWordCollect, which points to the collect icon of the most recent
     * word dialog shown to a signed-in user.
     */
    private void wordCollectResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) responseModel;

            if (result.error_code.isEmpty()) {
                wordIsCollect = true;
                ivWordCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_save_full_20));
            }
        }
    }

    //WORD UNCOLLECT--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void wordUnCollect(String lwid) {
        JSONObject data = new JSONObject();

        try {
            data.put("lwid", lwid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_EssayRead_general_result", data, "a_EssayRead_word_uncollect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void wordUnCollectResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) responseModel;

            if (result.error_code.isEmpty()) {
                ivWordCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_save_20));
                wordIsCollect = false;
            }
        }
    }

    //DOWNLOAD--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void download() {
        // Asks for the download package for this lesson. The reply goes to downloadResult.
        JSONObject object = null;
        try {
            object = new JSONObject()
                    .put("uid", GlobalData.UID())
                    .put("lsid", lsid);
            sendNotification("a_EssayRead_general_result", object, "a_EssayRead_download");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty message in the reply is shown instead of downloading. Otherwise the
     * stored-lesson count is checked again and the nested data object is passed on as a string.
     * The three-lesson limit thus holds at both the tap and the reply.
     */
    private void downloadResult(Object body) {
        if (body instanceof RestApiModel) {
            RestApiModel response = (RestApiModel) body;
            if (response.error_code.isEmpty()) {
                try {
                    String title = response.data.has("title") ? response.data.getString("title") : "";
                    String message = "";
                    if (response.data.has("message"))
                        message = response.data.getString("message");
                    if (message.length() > 0)
                        ShowOneButtonModal(title, message);
                    else {
                        essayReadList = loadOfflineList();
                        if (essayReadList.length() >= 3) {
                            ShowOneButtonModal("無法下載音檔", "已經下載滿三則囉!請於「我的」裡面的「離線收聽」刪除現有紀錄才能下載喔。");
                        } else {
                            JSONObject data = null;
                            if (response.data.has("data"))
                                data = (JSONObject) response.data.get("data");

                            if (data != null) {
                                downloadPackage(data.toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //EXPLANATION--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void explanation(String lwid) {
        // The uid is added only when one exists, so guests can also look up words.
        JSONObject data = new JSONObject();

        try {
            data.put("lwid", lwid);
            if (GlobalData.UID() != null && !GlobalData.UID().isEmpty())
                data.put("uid", GlobalData.UID());
            sendNotification("a_EssayRead_general_result", data, "a_EssayRead_explanation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every reply goes to ShowWordModal, which shows nothing when the reply has an error code.
     */
    private void explanationResult(Object responseModel) {
        if (responseModel instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) responseModel;

            ShowWordModal(result);
        }
    }

    //GET IMAGE--------------------------------------------------------------------------------------------------------------------------------------------------------
    private void getImage(String url) {
        // Requests the lesson image so that it can be decoded locally. Used only when sprint4 is
        // N.
        JSONObject data = null;
        try {
            data = new JSONObject()
                    .put("url", url);
            sendNotification("a_EssayRead_general_result", data, "a_EssayRead_get_image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The image arrives as Base64 text. It is decoded to a bitmap, the view height is set from its
     * aspect ratio, and then it is shown.
     */
    private void getImageResult(Object body) {
        if (body instanceof RestApiModel) {
            RestApiModel result = (RestApiModel) body;
            if (result.error_code.isEmpty()) {
                if (result.data.has("image")) {
                    try {
                        if (ivLessonImage != null) {
                                bLesson = (BitmapUtil.byteToBitmap(com.migcomponents.migbase64.Base64.decode(result.data.getString("image"))));
                                orient();
                                ivLessonImage.setImageBitmap(bLesson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Compares the position in milliseconds with trialTime * 1000L, using long math. On cut-off it
     * pauses, seeks exactly to the limit and refreshes the label from the binder. Example:
     * trialTime 30 and position 30 150 ms pause at 30 000. Every call that does not cut off clears
     * isTimeUp.
     */
    private void StopLowLevelMember(long nowDur) {
        // Trial listeners are stopped once playback passes the trial length
        if (isShowTrialBanner && nowDur >= trialTime * 1000L && GlobalData.MUSIC_BINDER != null
                && GlobalData.MUSIC_BINDER.isPlaying()) {
            isTimeUp = true;
            StopMusic(false);
            GlobalData.MUSIC_BINDER.seekToPosition(trialTime * 1000);

            if (largeSeekBar != null)
                largeSeekBar.setProgress(trialTime * 1000);

            nowDur = GlobalData.MUSIC_BINDER == null ? 0 : GlobalData.MUSIC_BINDER.getPlayPosition();

            if (nowDuration != null)
                nowDuration.setText(ToMMSS(nowDur));
        } else {
            isTimeUp = false;
        }
    }

    /**
     * One-button notice. An empty title hides the title view, so only the message shows. Tapping
     * outside or on the button closes it.
     */
    private void ShowOneButtonModal(String title, String message) {
        Dialog dg = new Dialog(getActivity(), R.style.alert_dialog_light);
        LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();

        View modal_template = mLayoutInflater.inflate(R.layout.modal_download_over, null);
        dg.setContentView(modal_template);

        TextView textView3 = (TextView) modal_template.findViewById(R.id.textView3);
        if (title.length() > 0)
            textView3.setText(title);
        else
            textView3.setVisibility(View.GONE);

        TextView textView4 = (TextView) modal_template.findViewById(R.id.textView4);
        textView4.setText(message);

        TextView textView6 = (TextView) modal_template.findViewById(R.id.textView6);
        textView6.setOnClickListener(view -> {
            dg.dismiss();
        });

        dg.setCanceledOnTouchOutside(true);
        dg.show();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
        lp.width = (int) (display.getWidth() * 0.75); //設置dialog 的寬度為當前螢幕的 75%
        dg.getWindow().setAttributes(lp);
    }

    /**
     * Saves in IS_CONTINUE whether the lesson was playing, then pauses with DONT_INIT set. When
     * this lesson reopens, getPageEssayReadResult reuses the loaded audio and InitView or
     * onResume restarts it. With sprint4 set to Y a native view opens; otherwise a web page opens
     * with an encoded back link.
     */
    private void openAllExplanationWord(String lwid, Dialog dialog) {
        dialog.dismiss();

        if (GlobalData.MUSIC_BINDER != null)
            GlobalData.IS_CONTINUE = GlobalData.MUSIC_BINDER.isPlaying();
        else
            GlobalData.IS_CONTINUE = false;
        StopMusic(true);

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
                        .put("backUrl", "/all_explanation?lwid=" + lwid + "&native=essay_read&lsid=" + lsid + "&backUrl=" + backUrl);
                sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_WebView", "none", data));
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A String body is taken as the word id and looked up. Any other body is ignored.
     */
    private void openWordPopup(Object body) {
        if (body instanceof String) {
            String lwid = (String) body;

            explanation(lwid);
        }
    }

    /**
     * Opens the sentence explanation page with a back link and a size letter. Index 1 maps to L, 0
     * to N, and any other value to S. Nothing opens when the view data has no JSON.
     */
    private void openSentencePopup(Object body) {
        String lssid = (String) body;
        if (m_viewData.getData() != null) {
            try {
                String backUrl = android.util.Base64.encodeToString(m_viewData.getData().toString().getBytes(), android.util.Base64.NO_WRAP);
                backUrl = URLEncoder.encode(backUrl, "UTF-8");

                String fontSize = "N";
                if (GlobalData.GLOBAL_FONT_SIZE == 1)
                    fontSize = "L";
                else if (GlobalData.GLOBAL_FONT_SIZE == 0)
                    fontSize = "N";
                else
                    fontSize = "S";

                JSONObject data = new JSONObject()
                        .put("backUrl", "SentenceAllExplanation?lssid=" + lssid + "&native=essay_read?lsid=" + lsid + "&backUrl=" + backUrl + "&fontSize=" + fontSize)
                        .put("lssid", lssid)
                        .put("mode", "vue");

                sendNotification("a_ViewManager_open",
                        new m_ViewManager.m_ViewData("", "a_WebView", "none", data));
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Full access for level3, level4 or product Y: the banner is hidden and the trial stop is off.
     * Otherwise the banner turns on for guests, empty, level1 or level2 users, or product N. An
     * unlisted ulid with a UID and a product other than Y or N keeps the previous state.
     */
    private void checkShowTrail() {
        if ((ulid.equals("level3") || ulid.equals("level4")) || product.equals("Y")) {
            tvTrialTimeBanner.setVisibility(View.GONE);
            imageView5.setVisibility(View.GONE);
            isShowTrialBanner = false;
        } else {
            //試聽會員
            if (GlobalData.UID().equals("") || ulid.equals("") || ulid.equals("level1") || ulid.equals("level2") || product.equals("N")) {
                tvTrialTimeBanner.setVisibility(View.VISIBLE);
                imageView5.setVisibility(View.VISIBLE);
                isShowTrialBanner = true;
            }
        }
    }

    /**
     * Hides the collect button for a null or empty UID, because collect requests are sent with the
     * uid.
     */
    private void checkShowCollect() {
        if (GlobalData.UID() != null) {
            if (GlobalData.UID().equals("")) {
                if (btnCollect != null)
                    btnCollect.setVisibility(View.GONE);
            }
        } else {
            if (btnCollect != null)
                btnCollect.setVisibility(View.GONE);
        }
    }

    /**
     * Short centered toast with a custom layout. It uses the Facebook SDK's application context
     * rather than the activity.
     */
    public void messageAlert(String alertMsg) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.modal_custom_toast,
                (ViewGroup) getActivity().findViewById(R.id.custom_toast_container));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(alertMsg);

        Toast toast = new Toast(FacebookSdk.getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss from one hour up. Example: 3 725 000 ms gives
     * 01:02:05, and 65 000 ms gives 01:05.
     */
    private String ToMMSS(long duration) {
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = (duration / (1000 * 60 * 60));

        if (hour > 0)
            return new Formatter().format("%02d:%02d:%02d", hour, minute, second).toString();
        else
            return new Formatter().format("%02d:%02d", minute, second).toString();
    }

    /**
     * Sets the image height to the bitmap height divided by its width, times the screen width.
     * Example: a 600×400 bitmap on a 1080 px screen gives 720 px. It also runs on the
     * a_EssayRead_orient notification, and does nothing before the bitmap arrives.
     */
    private void orient() {
        if(ivLessonImage != null && bLesson != null) {
            ViewGroup.LayoutParams layoutParams = ivLessonImage.getLayoutParams();
            float screenWidth = GetDeviceResolutionUtils.getScreenWidthPx(getActivity());
            float realHeight = bLesson.getHeight();
            float realWidth = bLesson.getWidth();
            float showHeight = realHeight / realWidth * screenWidth;
            layoutParams.height = (int) showHeight;
            ivLessonImage.setLayoutParams(layoutParams);
        }
    }

    /**
     * Stops and resets the word player only while it is playing. The reset returns it to idle so
     * the next word can set a new source. Exceptions are printed.
     */
    private void StopWordPlayer(){
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the idle speaker image on the icon of the last played item, if there is one.
     */
    private void ResetLastSpeakerImage(){
        if (ivSpeakImage != null)
            ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing_white));
    }

    /**
     * Builds the word card from the first entry of lesson_word, of
     * history_user_collect_lesson_word and of lesson_word_sentence_speech. Each part is optional.
     * Text is 18, 22 or 14 sp by font index. Dismissing the card resets the tapped word and stops
     * pronunciation.
     */
    private void ShowWordModal(RestApiModel result){
        if (result.error_code.isEmpty()) {
            try {
                Dialog dg = new Dialog(getActivity(), R.style.alert_dialog_light);
                LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();
                View modal_template = mLayoutInflater.inflate(R.layout.modal_zen_word, null);
                dg.setContentView(modal_template);
                dg.setOnDismissListener(dialog -> {
                    if (apEssayReadContent != null) {
                        GlobalData.IS_CLICK_WORD = false;
                        apEssayReadContent.resetClickWord();
                    }

                    StopWordPlayer();
                    ResetLastSpeakerImage();
                });

                double size = 0;
                switch (GlobalData.GLOBAL_FONT_SIZE) {
                    case 0:
                        size = 18;
                        break;
                    case 1:
                        size = 22;
                        break;
                    case 2:
                        size = 14;
                        break;
                }

                JSONArray lesson_word = null;
                if (result.data.has("lesson_word"))
                    lesson_word = (JSONArray) result.data.get("lesson_word");

                String name = "", lwid = "";
                if (lesson_word != null && lesson_word.length() > 0) {
                    JSONObject tempWord = lesson_word.getJSONObject(0);
                    if (tempWord.has("lwid"))
                        lwid = tempWord.getString("lwid");
                    if (tempWord.has("name"))
                        name = tempWord.getString("name");
                    TextView tvName = (TextView) modal_template.findViewById(R.id.tvName);
                    tvName.setText(name);

                    // The headword is drawn at 1.33 times the base size, for example 18 gives
                    // 23.94. It then shrinks by 10 percent per step after layout until it fits.
                    float currentSize = (float) (size * 1.33);
                    final String finalName = name;
                    tvName.setTextSize(currentSize);
                    ViewTreeObserver vto = tvName.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            float size = currentSize;
                            TextPaint paint = tvName.getPaint();
                            int textWidth = (int) paint.measureText(finalName);
                            while (textWidth > tvName.getWidth()) {
                                size *= 0.9;
                                tvName.setTextSize(size);
                                textWidth = (int) paint.measureText(finalName);
                            }
                        }
                    });

                    String phonetic = "";
                    if (tempWord.has("phonetic"))
                        phonetic = tempWord.getString("phonetic");
                    TextView tvPhonetic = (TextView) modal_template.findViewById(R.id.tvPhonetic);
                    tvPhonetic.setTextSize((float) size);
                    tvPhonetic.setText(phonetic);

                    ImageView ivSpeaker = (ImageView) modal_template.findViewById(R.id.ivSpeaker);
                    final JSONObject finalTempWord = tempWord;
                    // Requests a token for the word audio, then pauses lesson audio and any word
                    // already playing. ivSpeakImage is pointed at this icon so the playback and
                    // reset paths update the right speaker.
                    ivSpeaker.setOnClickListener(view -> {
                        try {
                            String audio_url_m3u8 = "";
                            if (finalTempWord.has("audio_url_m3u8"))
                                audio_url_m3u8 = finalTempWord.getString("audio_url_m3u8");
                            getToken(audio_url_m3u8);

                            StopMusic(false);
                            ivSpeakImage = ivSpeaker;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }

                // The saved state is reset for each card. Only a switch value of Y in the first
                // history entry marks the word as saved.
                wordIsCollect = false;
                JSONArray history_user_collect_lesson_word = null;
                if (result.data.has("history_user_collect_lesson_word"))
                    history_user_collect_lesson_word = (JSONArray) result.data.get("history_user_collect_lesson_word");
                if (history_user_collect_lesson_word != null && history_user_collect_lesson_word.length() > 0) {
                    JSONObject tempWord = history_user_collect_lesson_word.getJSONObject(0);
                    String isCollect = "";
                    if (tempWord.has("switch"))
                        isCollect = tempWord.getString("switch");

                    if (isCollect.equals("Y"))
                        wordIsCollect = true;
                }

                ImageView ivCollect = (ImageView) modal_template.findViewById(R.id.ivCollect);
                // Guests get an invisible collect icon, which keeps its layout space so the card
                // does not shift.
                if (GlobalData.UID().equals("")) {
                    ivCollect.setVisibility(View.INVISIBLE);
                } else {
                    ivCollect.setVisibility(View.VISIBLE);

                    if (wordIsCollect)
                        ivCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_save_full_20));
                    else
                        ivCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_save_20));

                    // Keeps this card's icon so that the word collect replies can update it.
                    ivWordCollect = ivCollect;
                    final String finalLwid = lwid;
                    ivCollect.setOnClickListener(view -> {
                        if (wordIsCollect)
                            wordUnCollect(finalLwid);
                        else
                            wordCollect(finalLwid);
                    });
                }

                JSONArray lesson_word_sentence_speech = null;
                if (result.data.has("lesson_word_sentence_speech"))
                    lesson_word_sentence_speech = (JSONArray) result.data.get("lesson_word_sentence_speech");
                if (lesson_word_sentence_speech != null && lesson_word_sentence_speech.length() > 0) {
                    JSONObject tempWord = lesson_word_sentence_speech.getJSONObject(0);
                    String speech_code = "";
                    if (tempWord.has("speech_code"))
                        speech_code = tempWord.getString("speech_code");
                    String speech_name = "";
                    if (tempWord.has("speech_name"))
                        speech_name = tempWord.getString("speech_name");
                    String word_name = "";
                    if (tempWord.has("name"))
                        word_name = tempWord.getString("name");
                    String description = "";
                    if (tempWord.has("description"))
                        description = tempWord.getString("description");

                    TextView tvSpeechCode = (TextView) modal_template.findViewById(R.id.tvSpeechCode);
                    tvSpeechCode.setTextSize((float) size);
                    tvSpeechCode.setText(speech_code);

                    TextView tvSpeechName = (TextView) modal_template.findViewById(R.id.tvSpeechName);
                    tvSpeechName.setTextSize((float) size);
                    tvSpeechName.setText(speech_name);

                    TextView tvEnglish = (TextView) modal_template.findViewById(R.id.tvEnglish);
                    tvEnglish.setTextSize((float) size);
                    tvEnglish.setText(CustomText.ChangeTextColor(word_name, getActivity().getColor(R.color.current_read_essay)));

                    TextView tvChinese = (TextView) modal_template.findViewById(R.id.tvChinese);
                    tvChinese.setTextSize((float) size);
                    tvChinese.setText(CustomText.ChangeTextColor(description, getActivity().getColor(R.color.current_read_essay)));

                    ImageView ivSpeaker2 = (ImageView) modal_template.findViewById(R.id.ivSpeaker2);
                    final JSONObject finalTempWord = tempWord;
                    ivSpeaker2.setOnClickListener(view -> {
                        try {
                            String audio_url_m3u8 = "";
                            if (finalTempWord.has("audio_url_m3u8"))
                                audio_url_m3u8 = finalTempWord.getString("audio_url_m3u8");
                            getToken(audio_url_m3u8);

                            StopMusic(false);
                            ivSpeakImage = ivSpeaker2;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }

                //get all explanation
                TextView tvLearnMore = (TextView) modal_template.findViewById(R.id.tvLearnMore);
                tvLearnMore.setTextSize((float) size);

                final String finalLwid2 = lwid;
                // Opens the full explanation for the card's word, closing the card and saving the
                // playback state first.
                tvLearnMore.setOnClickListener(view -> {
                    openAllExplanationWord(finalLwid2, dg);
                });

                IconTextViewSolid imageView4 = (IconTextViewSolid) modal_template.findViewById(R.id.imageView4);
                // The icon text is drawn at 1.2 times the base size.
                imageView4.setTextSize((float) (size * 1.2));

                dg.setCanceledOnTouchOutside(true);
                dg.show();

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
                lp.width = (int) (display.getWidth() * 0.98); //設置dialog 的寬度為當前螢幕的 98%
                dg.getWindow().setAttributes(lp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when an active network exists and is both available and connected.
     */
    protected boolean checkNetwork() {
        ConnectivityManager connectivityMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();

        if (null != networkInfo && networkInfo.isAvailable() && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Offline alert with two actions. Leave kills the process and exits. The other action opens
     * offline listening with OFFLINE_IS_EDITED cleared.
     */
    private void ShowOfflineAlert() {
        new CocoaDialog.Builder(getActivity(), CocoaDialogStyle.alert)
                .setTitle("離線狀態")
                .setMessage("目前為離線狀態，無法使用此功能")
                .addAction(new CocoaDialogAction("離開app", CocoaDialogActionStyle.cancel, Color.rgb(75, 200, 174), dialog -> {
                    dialog.dismiss();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }))
                .addAction(new CocoaDialogAction("前往離線收聽", CocoaDialogActionStyle.normal, Color.rgb(75, 200, 174), dialog -> {
                    dialog.dismiss();
                    GlobalData.OFFLINE_IS_EDITED = false;
                    sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_OfflineListen", "none", null));
                }))
                .build()
                .show();
    }

    /**
     * When the lesson finishes, after a 2 s delay it clears the paragraph highlight with -1, shows
     * the play icon, rewinds to 0 and pauses if the audio is still playing.
     */
    private void setMusicBinderCompleteListener() {
        if (GlobalData.MUSIC_BINDER != null) {
            try {
                GlobalData.MUSIC_BINDER.setOnCompletionListener(mp -> {
                    handler.postDelayed(() -> {
                        if (apEssayReadContent != null)
                            apEssayReadContent.essayChangeGreen(-1);

                        if (ivPlayerPlay != null)
                            ivPlayerPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play));

                        if (GlobalData.MUSIC_BINDER != null) {
                            GlobalData.MUSIC_BINDER.seekToPosition(0);
                            if (GlobalData.MUSIC_BINDER.isPlaying())
                                GlobalData.MUSIC_BINDER.pauseMusic();
                        }
                    }, 2000);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans lesson/essay/<dir>/data under the app's external files directory and parses each file
     * as JSON, tagging it with key essay-<dir>. Unreadable or non-JSON files are skipped, so only
     * valid entries count. A lesson folder with several data files adds several entries.
     */
    private JSONArray loadOfflineList() {
        JSONArray jsonArray = new JSONArray();
        String path = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/lesson/" + "essay";
        File lessonFile = new File(path);
        if (lessonFile.isDirectory()) {
            File[] lessonFiles = lessonFile.listFiles();
            if (lessonFiles != null && lessonFiles.length > 0) {
                for (File dir : lessonFiles) {
                    if (dir.isDirectory()) {
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                if (f.getName().equals("data") && f.isDirectory()) {
                                    File[] dataFile = f.listFiles();
                                    if (dataFile != null) {
                                        for (File df : dataFile) {
                                            if (df.isFile()) {
                                                try {
                                                    StringBuilder sb = new StringBuilder();
                                                    BufferedReader br = new BufferedReader(new FileReader(df));
                                                    String line;
                                                    while ((line = br.readLine()) != null) {
                                                        sb.append(line);
                                                        sb.append('\n');
                                                    }
                                                    br.close();
                                                    if (!sb.toString().equals("")) {
                                                        JSONObject jsonObject = new JSONObject(sb.toString());
                                                        jsonObject.put("key", "essay-" + dir.getName());
                                                        jsonArray.put(jsonObject);
                                                    }
                                                } catch (IOException | JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                                if (f.getName().equals("file") && f.isDirectory()) {
                                    File[] fileFile = f.listFiles();
                                    if (fileFile != null) {
                                        // Orders the audio files by their numeric names, treating
                                        // names that are not numbers as 0. Example: 10, 2, x
                                        // becomes x, 2, 10.
                                        Arrays.sort(fileFile, new Comparator<File>() {
                                            @Override
                                            public int compare(File f1, File f2) {
                                                return extractNumber(f1.getName()) - extractNumber(f2.getName());
                                            }

                                            private int extractNumber(String name) {
                                                int i = 0;
                                                try {
                                                    i = Integer.parseInt(name);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return i;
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
        return jsonArray;
    }

    /**
     * True from the first queued file until queryDownloadStatus sees the queue empty. While it is
     * true, the download button only shows a wait notice.
     */
    private boolean _isDownLoading = false;
    /**
     * Holds the package payload while storage permission is requested, so that
     * onRequestPermissionsResult can continue with it.
     */
    private String _downloadPackageData;
    /**
     * Request code that marks the storage permission result handled in onRequestPermissionsResult.
     */
    private static final int _EXTERNAL_STORAGE_CODE = 5566;
    /**
     * One map per queued file, holding path, the full target path, and id, the DownloadManager id.
     */
    private List<HashMap<String, Object>> _downloadReferenceList;

    /**
     * On Android 13 (TIRAMISU) and later it downloads at once. Below that it downloads only when
     * WRITE_EXTERNAL_STORAGE is granted; otherwise it asks for both storage permissions and keeps
     * the payload for the permission reply.
     */
    public void downloadPackage(String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            _downloadPackageData = "";
            downloadPg(data);
        } else {
            int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                _downloadPackageData = "";
                downloadPg(data);
            } else {
                getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, _EXTERNAL_STORAGE_CODE);
                _downloadPackageData = data;
            }
        }
    }

    /**
     * For each record it creates lesson/<type>/<lsid>/data, writes the record there as data, and
     * queues every audio entry that has a url and a name into the file folder. The lsid here is
     * the record's own. Failures are printed, and files already queued stay queued.
     */
    private void downloadPg(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray record = JObjectUtil.GetJArray(jsonObject, "record");
            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            if (record != null && record.length() > 0) {
                for (int i = 0; i < record.length(); i++) {
                    JSONObject recordDetail = record.getJSONObject(i);
                    if (recordDetail != null) {
                        String lsid = JObjectUtil.GetString(recordDetail, "lsid");
                        String modeName = JObjectUtil.GetString(recordDetail, "type");
                        File file = getActivity().getExternalFilesDir(null);
                        String basePath = file.getAbsolutePath() + "/lesson/" + modeName + "/" + lsid + "/data";
                        boolean result = createDir(basePath);
                        if (result) {
                            String dataPath = file.getAbsolutePath() + "/lesson/" + modeName + "/" + lsid + "/data" + "/data";
                            JSONArray audioUrl = JObjectUtil.GetJArray(recordDetail, "audio_url");
                            // audio_url is replaced by its size as text, for example three entries
                            // store count 3, before filterJson removes url, key, type and name.
                            recordDetail.put("count", String.valueOf(audioUrl.length()));
                            recordDetail.remove("audio_url");

                            FileWriter fw = new FileWriter(dataPath);
                            BufferedWriter bw = new BufferedWriter(fw);
                            String filterData = filterJson(recordDetail);
                            bw.write(filterData);
                            bw.newLine();
                            bw.close();

                            if (audioUrl.length() > 0) {
                                for (int j = 0; j < audioUrl.length(); j++) {
                                    JSONObject audioUrlDetail = audioUrl.getJSONObject(j);
                                    String url = JObjectUtil.GetString(audioUrlDetail, "url");
                                    String name = JObjectUtil.GetString(audioUrlDetail, "name");
                                    if (url != null && !url.isEmpty() && modeName != null && !modeName.isEmpty() && name != null && !name.isEmpty()) {
                                        // An existing file with the same name is deleted first, so
                                        // DownloadManager writes to the exact path recorded below
                                        // rather than a renamed copy.
                                        checkDeleteFile(file.getAbsolutePath() + "/lesson/" + modeName + "/" + lsid + "/file/" + name);
                                        Uri uri = Uri.parse(url);
                                        DownloadManager.Request request = new DownloadManager.Request(uri);
                                        // Wi-Fi or mobile data are allowed, roaming is not, and a
                                        // progress notification is shown.
                                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                        request.setAllowedOverRoaming(false);
                                        request.setDestinationInExternalFilesDir(getActivity(), "lesson/" + modeName + "/" + lsid + "/file", name);
                                        request.setTitle("Downloading ");
                                        request.setDescription("Downloading " + name);
                                        request.setVisibleInDownloadsUi(true);

                                        // The id and target path go into the queue that
                                        // queryDownloadStatus polls, and the download flag is
                                        // raised.
                                        long downloadId = downloadManager.enqueue(request);
                                        HashMap<String, Object> temp = new HashMap<>();
                                        temp.put("path", file.getAbsolutePath() + "/lesson/" + modeName + "/" + lsid + "/file/" + name);
                                        temp.put("id", downloadId);
                                        _downloadReferenceList.add(temp);
                                        _isDownLoading = true;
                                    }
                                }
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
     * Returns true when the path is already a directory or mkdirs creates it. A plain file at the
     * path or a SecurityException gives false, and the record is then skipped.
     */
    private boolean createDir(String path) {
        File file = new File(path);

        if (!file.exists() || !file.isDirectory()) {
            try {
                return file.mkdirs();
            } catch (SecurityException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes url, key, type and name from the given object in place, then serializes it. A null
     * object gives an empty string.
     */
    private String filterJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("url")) {
                jsonObject.remove("url");
            }
            if (jsonObject.has("key")) {
                jsonObject.remove("key");
            }
            if (jsonObject.has("type")) {
                jsonObject.remove("type");
            }
            if (jsonObject.has("name")) {
                jsonObject.remove("name");
            }
        }
        return jsonObject != null ? jsonObject.toString() : "";
    }

    /**
     * Deletes the path only when it is a regular file, so a directory with that name is left
     * alone.
     */
    private void checkDeleteFile(String path) {
        File file = new File(path);
        if (file.isFile())
            deleteAll(file);
    }

    /**
     * Deletes recursively, children first, because a directory is removed only when it is empty.
     */
    private void deleteAll(File file) {
        if (!file.exists()) return;
        if (file.isFile()) {
            file.delete();
            return;
        }
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                deleteAll(f);

        file.delete();
    }

    /**
     * The body is a map with requestCode and grantResults. Only the first result, for write
     * permission, which is listed first in the request, is checked before the saved payload is
     * downloaded.
     */
    private void onRequestPermissionsResult(Object body) {
        if (body != null) {
            HashMap<String, Object> map = (HashMap<String, Object>) body;
            int requestCode = (int) map.get("requestCode");
            int[] grantResults = (int[]) map.get("grantResults");

            if (requestCode == _EXTERNAL_STORAGE_CODE) {
                if (grantResults != null && grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        downloadPg(_downloadPackageData);
                    }
            }
        }
    }

    /**
     * Looks up each queued id. Success removes the entry and rewrites the file, failure removes
     * it, and pending or running downloads stay queued. When the queue is empty while the flag is
     * set, a completion toast is shown once.
     */
    private void queryDownloadStatus() {
        if (_downloadReferenceList != null && _downloadReferenceList.size() > 0) {
            for (int i = 0; i < _downloadReferenceList.size(); i++) {
                DownloadManager.Query query = new DownloadManager.Query();
                HashMap<String, Object> map = _downloadReferenceList.get(i);
                long id = (long) map.get("id");
                query.setFilterById(id);
                Cursor cursor = ((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (columnIndex > 0) {
                        int status = cursor.getInt(columnIndex);
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                _downloadReferenceList.remove(i);
                                fileEncode((String) map.get("path"));
                                break;
                            case DownloadManager.STATUS_FAILED:
                                _downloadReferenceList.remove(i);
                                break;
                        }
                    }
                }
                cursor.close();
            }
            if (_downloadReferenceList.size() == 0 && _isDownLoading) {
                messageAlert("下載完成");
                _isDownLoading = false;
            }
        }
    }

    /**
     * Rewrites a finished file in place. The body is Base64-decoded and passed to aesdecode, and
     * the first 1024 characters of the result are moved to the end. Example: 1030 characters
     * become characters 1024–1029 followed by 0–1023. The file is then written as the
     * GlobalData.UUID text followed by that string, in chunks of 200 000 characters.
     */
    private void fileEncode(String path) {
        try {
            InputStream fis = new FileInputStream(path);
            byte[] fileData = new byte[fis.available()];
            fis.read(fileData);
            byte[] encode64Data = android.util.Base64.decode(fileData, android.util.Base64.NO_WRAP);
            String encodeString = aesdecode(encode64Data);
            StringBuilder sb = new StringBuilder(encodeString);
            // Shorter text, such as a failed decrypt, is left as it is.
            if (sb.length() < 1024) {
                return;
            }
            String str = sb.substring(0, 1024); //substring(start,end)起始值是被包括的,終止值是不被包括的
            sb.delete(0, 1024);
            sb.insert(sb.length(), str);
            fis.close();
            FileWriter fw = new FileWriter(path);
            fw.write(GlobalData.UUID(getActivity()));
            while (sb.length() > 200000) {
                fw.append(sb.substring(0, 200000));
                sb.delete(0, 200000);
            }
            if(sb.length() > 0)
                fw.append(sb.toString());
            fw.close();
            fis.close();
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the bytes with AES/CBC/PKCS5Padding, using the key and IV stored as string
     * resources, and returns the plaintext encoded as NO_WRAP Base64. Any failure, such as bad
     * padding or a wrong key length, is printed and gives an empty string.
     */
    public String aesdecode(byte[] plainText) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(getActivity().getString(R.string.audio_aes_iv).getBytes());
            SecretKeySpec newKey = new SecretKeySpec(getActivity().getString(R.string.audio_aes_key).getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
            byte[] encryptedText = android.util.Base64.encode(cipher.doFinal(plainText), android.util.Base64.NO_WRAP);
            return new String(encryptedText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return "";
    }

    /**
     * True when an entry named lsid exists directly under lesson/essay. File names are never
     * empty, so an empty lsid never matches.
     */
    private boolean checkFileIsExist(String lsid) {
        boolean result = false;
        String path = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/lesson/" + "essay";
        File lessonFile = new File(path);
        if (lessonFile.isDirectory()) {
            File[] lessonFiles = lessonFile.listFiles();
            if (lessonFiles != null && lessonFiles.length > 0) {
                for (File dir : lessonFiles) {
                    String folderName = dir.getName();
                    if (folderName.equals(lsid)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
