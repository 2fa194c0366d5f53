/*
 * Runs a video lesson screen as a PureMVC mediator. It reacts to named notifications and sends its
 * requests as "a_VideoLesson_general_result" notifications, each answered by a matching "_result"
 * handler. CreateView wires the views, builds the ExoPlayer and asks for the lesson page. The page
 * reply fills the labels and adapters and asks for a video token; the token reply adds the token
 * to the stream URL and prepares playback. While the video plays, updateProgressBar keeps
 * rescheduling itself on handler to refresh the time labels and seek bar, highlight and scroll the
 * essay, and report completion. A separate MediaPlayer plays word audio and shares the speaker
 * icon state with the translate dialog.
 */
package com.obvoza.zen.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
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
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.adapter.ap_VideoLessonContent;
import com.obvoza.zen.ui.adapter.ap_VideoLessonGrammar;
import com.obvoza.zen.ui.adapter.ap_VideoLessonWord;
import com.obvoza.zen.ui.model.m_VideoLesson;
import com.obvoza.zen.ui.model.m_ViewManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.CustomHtmlTag.CustomText;
import org.obvoza.utils.CustomTextToSpeech;
import org.puremvc.java.interfaces.INotification;

public class v_VideoLesson extends BaseView {
    private m_VideoLesson model;
    /**
     * Lesson id read from the view data's "lsid" key in InitView, or empty if the key is missing.
     * It is sent with the page, collect, uncollect, complete and history requests, so it must be
     * set before CreateView runs.
     */
    private String lsid = "";
    private TextView tvLessonName;
    private TextView tvEnglishLevel;
    private TextView tvLessonMode1;
    private TextView tvLessonMode2;
    private TextView tvLessonMode3;
    private RecyclerView rvContent;
    private RecyclerView rvLessonWordList;
    private RecyclerView rvLessonSentence;
    private View VideoPlayer;
    private ConstraintLayout content;
    private ImageView ivClose;
    private ImageView btnCollect;
    private ImageView btnShowContent;
    private TextView tvContentFontSize;
    private TextView tvPlaySpeed;
    private View mask;
    /**
     * Source of the word audio taken from the last "a_VideoLesson_get_token" body. getTokenResult
     * appends the token to it before handing it to _mediaPlayer.
     */
    private String tempWordM3u8 = "";
    /**
     * While true, taps on the collect button are ignored. collectResult and unCollectResult set it
     * back to false when their reply has no error.
     */
    private boolean isSendAPI = false;
    private boolean isCollect = false;
    /**
     * Tracks whether the essay list rvContent is visible. Toggled by btnShowContent, which also
     * swaps the button icon.
     */
    private boolean isShowContent = true;
    private boolean isShowChineseContent = true;
    /**
     * Stays true until the first play through onClickPlay. Until then essayFollowVideo returns at
     * once, so the automatic prepare in setVideoPath does not highlight or scroll the essay.
     */
    private boolean isFirstInit = true;
    /**
     * Guards enterFullScreen and exitFullScreen so a repeated call does nothing. It also picks
     * which of the two the full-screen buttons call.
     */
    private boolean isFullScreen = false;
    /**
     * The play and pause buttons do nothing until this is true. The player listener sets it on
     * STATE_READY, and extendedVideo also sets it. CreateView resets it to false.
     */
    private boolean isInitPlayerComplete = false;
    private MediaPlayer _mediaPlayer;
    private ImageView ivSpeakImage;
    private ap_VideoLessonContent apVideoLessonContent;
    /**
     * Holds "black", "white" or "green" and picks the idle icon that is put back on ivSpeakImage
     * when word audio stops or another speaker takes over. Any other value leaves the icon
     * unchanged.
     */
    private String ivSpeakerType = "";
    /**
     * Raw word from the last translate request, kept so the dialog's dismiss listener can pass it
     * to resetClickWord.
     */
    private String clickWord = "";
    private CustomTextToSpeech mCustomTextToSpeech;
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView nowDuration;
    private TextView totalDuration;
    private SeekBar largeSeekBar;
    private NestedScrollView scrollView;
    /**
     * Set once playback passes 80% of the duration, so completeTask is sent at most once per
     * screen. A successful completion reply also sets it.
     */
    private boolean isComplete = false;

    /**
     * Runs the progress loop. onClickPlay replaces it with a new Handler each time playback
     * starts, and endActivity and STATE_ENDED clear its queue.
     */
    private Handler handler = new Handler();
    /**
     * A single Runnable instance, so that removeCallbacks in onClickPlay can find and cancel the
     * pending progress update.
     */
    private final Runnable updateProgressAction = this::updateProgressBar;

    /**
     * View data stored for this mediator name. Its JSON carries "lsid" and may carry "backUrl" and
     * "mode", which InitView and the back navigation read.
     */
    private m_ViewManager.m_ViewData m_viewData;

    public v_VideoLesson(String mediatorName, Object viewComponent) {
        super(mediatorName, viewComponent);

        m_viewData = v_ViewManager.GetViewData(mediatorName);
    }

    @Override
    public String[] listNotificationInterests() {
        // In PureMVC only the names returned here reach handleNotification, so each case added
        // there must also be listed here.
        return new String[]{
                "a_VideoLesson_register"
                , "a_VideoLesson_open"
                , "a_VideoLesson_close"
                , "a_VideoLesson_create"
                , "a_VideoLesson_back"

                , "a_VideoLesson_exit_fullscreen"

                , "a_VideoLesson_get_page_video_lesson_result"
                , "a_VideoLesson_get_video_token_result"
                , "a_VideoLesson_get_token"
                , "a_VideoLesson_get_token_result"
                , "a_VideoLesson_google_translate_result"
                , "a_VideoLesson_collect_result"
                , "a_VideoLesson_uncollect_result"
                , "a_VideoLesson_google_translate"
                , "a_VideoLesson_complete_task_result"
                , "a_VideoLesson_post_history_event_lesson_list_result"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        // Routes each notification to its handler with the notification body. Names without a case
        // are ignored.
        switch (notification.getName()) {
            case "a_VideoLesson_register":
                registerView(notification.getBody());
                break;
            case "a_VideoLesson_open":
                OpenView(notification.getBody(), "a_VideoLesson", getActivity());
                break;
            case "a_VideoLesson_close":
                CloseView(notification.getBody(), "a_VideoLesson");
                break;
            case "a_VideoLesson_back":
                BackView(notification.getBody(), "a_VideoLesson", getActivity());
                break;

            case "a_VideoLesson_exit_fullscreen":
                exitFullScreen();
                break;

            case "a_VideoLesson_get_page_video_lesson_result":
                getPageVideoLessonResult(notification.getBody());
                break;
            case "a_VideoLesson_get_video_token_result":
                getVideoTokenResult(notification.getBody());
                break;
            case "a_VideoLesson_get_token":
                getToken(notification.getBody());
                break;
            case "a_VideoLesson_get_token_result":
                getTokenResult(notification.getBody());
                break;
            case "a_VideoLesson_google_translate_result":
                postGoogleTranslateResult(notification.getBody());
                break;
            case "a_VideoLesson_collect_result":
                collectResult(notification.getBody());
                break;
            case "a_VideoLesson_uncollect_result":
                unCollectResult(notification.getBody());
                break;
            case "a_VideoLesson_google_translate":
                postGoogleTranslate(notification.getBody());
                break;
            case "a_VideoLesson_complete_task_result":
                completeTaskResult(notification.getBody());
                break;
            case "a_VideoLesson_post_history_event_lesson_list_result":
                postHistoryEventLessonListResult(notification.getBody());
                break;
        }
    }

    @Override
    public void onRegister() {
        // Order matters here. InitView must read lsid from the view data before CreateView sends
        // requests that carry it, and CreateView runs only if InitView returns true.
        super.registerView(viewComponent);
        super.OpenView(m_viewData, mediatorName, getActivity());
        if (InitView(getActivity())) {
            CreateView(getActivity());
        }
    }

    @Override
    public boolean InitView(Object activity) {
        // If there is no view data or no JSON, lsid stays empty. A JSON error is only printed and
        // does not stop initialisation.
        if (m_viewData != null && m_viewData.getData() != null) {
            JSONObject json = null;
            try {
                json = m_viewData.getData();
                if (json != null) {
                    lsid = json.has("lsid") ? json.getString("lsid") : "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return super.InitView(activity);
    }

    @Override
    public boolean CreateView(Object activity) {
        super.CreateView(activity);

        // Reset on every create so the play buttons wait for the new player to be ready, and so
        // the shared full-screen flag starts in portrait mode.
        isInitPlayerComplete = false;
        GlobalData.IS_FULL_SCREEN = false;
        // initComponent must run before initMediaPlayer because the player's menu button uses
        // ivClose, tvContentFontSize, tvPlaySpeed and mask, which initComponent looks up.
        initComponent();
        initMediaPlayer();
        // Starts the request chain: page data, then video token, then setVideoPath. The page reply
        // also creates the essay adapter that the progress loop highlights.
        getPageVideoLesson();


        // Plays short word audio separately from the lesson video. When the error listener returns
        // true, the error counts as handled and Android does not call the completion listener for
        // that error.
        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setLooping(false);
        _mediaPlayer.setOnErrorListener((mp, what, extra) -> true);
        // Stop and reset return the player to the idle state, which setDataSource needs for the
        // next word. The icon is reset on the UI thread, based on ivSpeakerType.
        _mediaPlayer.setOnCompletionListener(mp -> {
            _mediaPlayer.stop();
            _mediaPlayer.reset();

            getActivity().runOnUiThread(() -> {
                if (ivSpeakImage != null) {
                    switch (ivSpeakerType) {
                        case "black":
                            ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker));
                            break;
                        case "white":
                            ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing_white));
                            break;
                        case "green":
                            ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_green));
                            break;
                    }
                }
            });
        });

        postHistoryEventLessonList();

        return true;
    }

    @Override
    public boolean CloseView(Object obj, String mediatorName) {
        endActivity();
        UIFacade.GetInstance().removeMediator(mediatorName);
        return super.CloseView(obj, mediatorName);
    }

    @Override
    public boolean BackView(Object obj, String mediatorName, Activity activity) {
        if (!checkNetwork()) {
            ShowOfflineAlert();
        } else {
            if (m_viewData != null) {
                if (m_viewData.getData().has("backUrl") && m_viewData.getData().has("mode")) {
                    m_ViewManager.m_ViewData viewData = null;

                    try {
                        String mode = m_viewData.getData().getString("mode");
                        switch (mode) {
                            case "vue":
                                viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());
                                break;
                            case "web":
                                // The decoding order is URL-decode as UTF-8 first, then
                                // Base64-decode those bytes. The result is written back into the
                                // same JSON object that goes to the WebView.
                                byte[] decode = Base64.decode(URLDecoder.decode(m_viewData.getData().getString("backUrl"), "utf-8").getBytes());
                                String url = new String(decode);
                                m_viewData.getData().put("backUrl", url);
                                viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());
                                break;
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (viewData != null) {
                        sendNotification("a_ViewManager_open", viewData);
                    }
                }
            } else {
                try {
                    JSONObject data = new JSONObject()
                            .put("backUrl", "Home")
                            .put("mode", "vue");
                    sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_WebView", "none", data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    @Override
    public void onRemove() {
        endActivity();
    }

    /**
     * Returns the view component cast to Activity, or null if none is set. Most methods call it
     * without a null check.
     */
    public Activity getActivity() {
        if (viewComponent == null) {
            return null;
        }
        return (Activity) viewComponent;
    }

    /**
     * Clears every pending handler message first, so that no progress update runs against a
     * released player. The word player is then reset and released, ExoPlayer is released, both
     * fields are set to null and the activity is finished.
     */
    private void endActivity() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (_mediaPlayer != null) {
            // 釋放資源
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Refreshes the time labels and seek bar and checks the 80% completion mark. It then
     * reschedules itself while the player is neither idle nor ended. During normal playback it
     * aims at the next whole second: at 3400 ms the delay is 600 ms, and at 3850 ms the delay of
     * 150 is under 200, so it becomes 1150 and the update lands at 5000 ms. When paused or
     * buffering it polls every 200 ms.
     */
    private void updateProgressBar() {
        long position = player == null ? 0 : player.getCurrentPosition();
        if (nowDuration != null) {
            nowDuration.setText(ToMMSS(position));
        }
        long duration = player == null ? 0 : player.getDuration();
        if (duration > 0 && totalDuration != null) {
            totalDuration.setText(ToMMSS(duration));
        }

        if (!isComplete) {
            // Integer division means the percentage must reach 81. For a 300000 ms video, position
            // 240000 gives exactly 80 and does not count, while 243000 gives 81 and sends
            // completeTask.
            if (duration > 0 && (100 * position / duration) > 80) {
                isComplete = true;
                completeTask();
            }
        }
        essayFollowVideo(duration, position);

        if (largeSeekBar != null) {
            // The seek bar works in milliseconds, so its max is the duration and its progress is
            // the position. onStopTrackingTouch relies on this when it seeks to the progress
            // value.
            largeSeekBar.setMax((int) duration);
            largeSeekBar.setProgress((int) position);
        }

        // A null player counts as idle, so the loop stops after the player is released.
        int state = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        if (state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
            long delayMs;
            if (player.getPlayWhenReady() && state == Player.STATE_READY) {
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                delayMs = 200;
            }
            if (handler != null) {
                handler.postDelayed(updateProgressAction, delayMs);
            }
        }
    }

    /**
     * Essay move times already highlighted. Seeking, rewinding, fast-forwarding and reaching the
     * end replace it with an empty list, so lines can be highlighted again.
     */
    private ArrayList<Integer> jumpArray = new ArrayList<>();
    private void essayFollowVideo(long duration, long position) {
        if (isFirstInit) {
            return;
        }

        if (duration <=0 ) {
            return;
        }

        if (model == null ||  model.record == null || model.record.lessonEssayMoveTime == null){
            return;
        }

        for (int i=model.record.lessonEssayMoveTime.size() - 1; i >= 0; i--) {
            if (position >= (1000 * model.record.lessonEssayMoveTime.get(i))) {
                if (!jumpArray.contains(model.record.lessonEssayMoveTime.get(i))) {
                    if (apVideoLessonContent != null) {
                        apVideoLessonContent.essayChangeGreen(i);
                    }
                    View row = rvContent.getChildAt(i);
                    if (row != null) {
                        scrollView.scrollTo(0, (int) row.getY());
                    }
                    jumpArray.add(model.record.lessonEssayMoveTime.get(i));
                }
                // Stops at the first match, so only the latest reached line is ever handled on a
                // tick.
                break;
            }
        }
    }

    /**
     * Portrait height of the player view and top margin of the player block, saved by
     * extendedVideo and restored by resetVideoView.
     */
    private int defaultVideoHeight = 0;
    private int defaultTopMargin = 0;


    /**
     * Shows ExoPlayer's own controller and hides the page around the video. It switches to fit
     * scaling and landscape, then sets full-screen window flags. On Android P and later two extra
     * flags are added, and exitFullScreen clears the same flags.
     */
    private void enterFullScreen() {
        if (isFullScreen) {
            return;
        }
        playerView.setUseController(true);
        GlobalData.IS_FULL_SCREEN = true;
        hideView();
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        getActivity().getWindow().setAttributes(layoutParams);
        isFullScreen = true;
    }

    /**
     * Undoes enterFullScreen: it hides the controller, restores the saved layout sizes and hidden
     * views, and returns to fill scaling, portrait mode and the original window flags.
     */
    private void exitFullScreen() {
        if (!isFullScreen) {
            return;
        }
        playerView.setUseController(false);
        GlobalData.IS_FULL_SCREEN = false;
        resetVideoView();
        showView();
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        getActivity().getWindow().setAttributes(layoutParams);
        isFullScreen = false;
    }

    /**
     * Hides the header, title, mode tags, lesson content and the player's two control rows, and
     * paints the container black behind the video. showView reverses each step.
     */
    private void hideView() {
        getActivity().findViewById(R.id.header).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tvLessonName).setVisibility(View.GONE);
        getActivity().findViewById(R.id.lessonMode).setVisibility(View.GONE);
        getActivity().findViewById(R.id.lessonContent).setVisibility(View.GONE);
        VideoPlayer.findViewById(R.id.constraintLayout).setVisibility(View.GONE);
        VideoPlayer.findViewById(R.id.constraintLayout2).setVisibility(View.GONE);
        content.setBackgroundColor(Color.BLACK);
    }

    private void showView() {
        getActivity().findViewById(R.id.header).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.tvLessonName).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.lessonMode).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.lessonContent).setVisibility(View.VISIBLE);
        VideoPlayer.findViewById(R.id.constraintLayout).setVisibility(View.VISIBLE);
        VideoPlayer.findViewById(R.id.constraintLayout2).setVisibility(View.VISIBLE);
        content.setBackgroundColor(Color.WHITE);
    }

    /**
     * Converts milliseconds to "MM:SS", or to "HH:MM:SS" when there is at least one hour. For
     * example, 3725000 ms is 3725 s, which gives "01:02:05", and 65000 gives "01:05". Minutes are
     * taken modulo 60 because hours are shown separately.
     */
    private String ToMMSS(long duration) {
        long totalSeconds = duration / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return hours > 0 ? new Formatter().format("%02d:%02d:%02d", hours, minutes, seconds).toString() : new Formatter().format("%02d:%02d", minutes, seconds).toString();
    }

    private void initComponent() {
        content = getActivity().findViewById(R.id.content);
        scrollView = getActivity().findViewById(R.id.scrollView);
        btnShowContent = getActivity().findViewById(R.id.btnShowContent);
        btnCollect = getActivity().findViewById(R.id.btnCollect);
        // Uses the same offline check and routing as BackView: it opens a_WebView with the current
        // data, decodes backUrl in "web" mode, or goes to Home when there is no view data.
        getActivity().findViewById(R.id.btnBack).setOnClickListener(v -> {
            if (!checkNetwork()) {
                ShowOfflineAlert();
            } else {
                if (m_viewData != null) {
                    if (m_viewData.getData().has("backUrl") && m_viewData.getData().has("mode")) {
                        m_ViewManager.m_ViewData viewData = null;

                        try {
                            String mode = m_viewData.getData().getString("mode");
                            switch (mode) {
                                case "vue":
                                    viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());
                                    break;
                                case "web":
                                    byte[] decode = Base64.decode(URLDecoder.decode(m_viewData.getData().getString("backUrl"), "utf-8").getBytes());
                                    String url = new String(decode);
                                    m_viewData.getData().put("backUrl", url);
                                    viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (viewData != null) {
                            sendNotification("a_ViewManager_open", viewData);
                        }
                    }
                } else {
                    try {
                        JSONObject data = new JSONObject()
                                .put("backUrl", "Home")
                                .put("mode", "vue");
                        sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_WebView", "none", data));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnShowContent.setOnClickListener(v -> {
            if (isShowContent) {
                rvContent.setVisibility(View.GONE);
                btnShowContent.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_nav_t_no_24));
                isShowContent = false;
            } else {
                rvContent.setVisibility(View.VISIBLE);
                btnShowContent.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_nav_t_24));
                isShowContent = true;
            }
        });

        // The return after hiding is needed. Without it, the second block would see the flag as
        // false and show the Chinese text again in the same tap. If the adapter is not yet
        // created, the tap changes nothing.
        getActivity().findViewById(R.id.btnShowChineseContent).setOnClickListener(v -> {
            if (isShowChineseContent) {
                if (apVideoLessonContent != null) {
                    apVideoLessonContent.HideChinese();
                    isShowChineseContent = false;
                    return;
                }
            }

            if (!isShowChineseContent) {
                if (apVideoLessonContent != null) {
                    apVideoLessonContent.ShowChinese();
                    isShowChineseContent = true;
                }
            }
        });

        // Collect and uncollect are chosen by isCollect. The flag and icon change only when the
        // result handler gets a reply with no error.
        btnCollect.setOnClickListener(v -> {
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

        rvContent = getActivity().findViewById(R.id.lvContent);
        rvContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvLessonWordList = getActivity().findViewById(R.id.lvLessonWordList);
        rvLessonWordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvLessonSentence = getActivity().findViewById(R.id.rvLessonSentence);
        rvLessonSentence.setLayoutManager(new LinearLayoutManager(getActivity()));

        VideoPlayer = getActivity().findViewById(R.id.VideoPlayer);

        mask = getActivity().findViewById(R.id.mask);
        // The empty listener makes the mask consume taps, so touches do not reach the views
        // beneath it while the settings menu is open.
        mask.setOnClickListener(v -> {
        });

        ivClose = getActivity().findViewById(R.id.ivClose);
        tvContentFontSize = getActivity().findViewById(R.id.tvContentFontSize);
        tvPlaySpeed = getActivity().findViewById(R.id.tvPlaySpeed);

        // Closes the settings menu by hiding its close button, its two options and the mask
        // together, matching what ivMore shows.
        ivClose.setOnClickListener(v -> {
            ivClose.setVisibility(View.GONE);
            tvContentFontSize.setVisibility(View.GONE);
            tvPlaySpeed.setVisibility(View.GONE);
            mask.setVisibility(View.GONE);
        });

        // Cycles the shared font size 0 → 1 → 2 → 0 and shows the matching label (m, l, s), then
        // applies the size to the essay adapter. Because the value is global, it carries over to
        // later screens.
        tvContentFontSize.setOnClickListener(v -> {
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
            if (apVideoLessonContent != null) {
                apVideoLessonContent.changeFontSize(GlobalData.GLOBAL_FONT_SIZE);
            }
        });

        // Shows the label for the font size currently stored in GlobalData.
        if (GlobalData.GLOBAL_FONT_SIZE == 0) {
            tvContentFontSize.setText(getActivity().getString(R.string.font_size_m));
        } else if (GlobalData.GLOBAL_FONT_SIZE == 1) {
            tvContentFontSize.setText(getActivity().getString(R.string.font_size_l));
        } else {
            tvContentFontSize.setText(getActivity().getString(R.string.font_size_s));
        }

        // Cycles the shared speed 1 → 1.25 → 1.5 → 0.5 → 0.75 → 1, and any other value goes back
        // to 1. Exact float comparison works because these values are exact in binary. The new
        // speed is applied to the player at once.
        tvPlaySpeed.setOnClickListener(v -> {
            if (GlobalData.GLOBAL_PLAYER_SPEED == 1F) {
                GlobalData.GLOBAL_PLAYER_SPEED = 1.25F;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_25));
            } else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.25F) {
                GlobalData.GLOBAL_PLAYER_SPEED = 1.5F;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_50));
            } else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.5F) {
                GlobalData.GLOBAL_PLAYER_SPEED = 0.5F;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_50));
            } else if (GlobalData.GLOBAL_PLAYER_SPEED == 0.5F) {
                GlobalData.GLOBAL_PLAYER_SPEED = 0.75F;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_75));
            } else {
                GlobalData.GLOBAL_PLAYER_SPEED = 1F;
                tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_00));
            }
            player.setPlaybackSpeed(GlobalData.GLOBAL_PLAYER_SPEED);
        });

        if (GlobalData.GLOBAL_PLAYER_SPEED == 1F) {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_00));
        } else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.25F) {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_25));
        } else if (GlobalData.GLOBAL_PLAYER_SPEED == 1.5F) {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_1_50));
        } else if (GlobalData.GLOBAL_PLAYER_SPEED == 0.5F) {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_50));
        } else {
            tvPlaySpeed.setText(getActivity().getString(R.string.speed_0_75));
        }
    }

    /**
     * Creates the ExoPlayer, attaches it to the view and wires the custom controls and the player
     * listener. It then starts the progress labels and the seek bar handling.
     */
    private void initMediaPlayer() {
        playerView = VideoPlayer.findViewById(R.id.player_view);
        Drawable play = ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play);

        player = new ExoPlayer.Builder(getActivity()).build();
        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        // extendedVideo must run before enterFullScreen so the portrait height and margin are
        // saved before they are changed. exitFullScreen uses those saved values.
        VideoPlayer.findViewById(R.id.ivFullScreen).setOnClickListener(v -> {
            if (isFullScreen) {
                exitFullScreen();
            } else {
                extendedVideo();
                enterFullScreen();
            }
        });
        VideoPlayer.findViewById(R.id.ivRewind).setOnClickListener(v -> {
            // Jumps back 10 seconds. The highlight record is cleared so earlier essay lines can
            // turn green again.
            jumpArray = new ArrayList<>();
            player.seekTo(player.getCurrentPosition() - 10000);
        });
        ImageView ivPlay = VideoPlayer.findViewById(R.id.ivPlay);
        // Taps before the player reports ready are ignored.
        ivPlay.setOnClickListener(v -> {
            if (isInitPlayerComplete) {
                onClickPlay();
            }
        });
        VideoPlayer.findViewById(R.id.ivForward).setOnClickListener(v -> {
            jumpArray = new ArrayList<>();
            player.seekTo(player.getCurrentPosition() + 10000);
        });

        VideoPlayer.findViewById(R.id.ivMore).setOnClickListener(v -> {
            if (ivClose.getVisibility() == View.VISIBLE) {
                return;
            }
            ivClose.setVisibility(View.VISIBLE);
            tvContentFontSize.setVisibility(View.VISIBLE);
            tvPlaySpeed.setVisibility(View.VISIBLE);
            mask.setVisibility(View.VISIBLE);

            ivClose.bringToFront();
            tvContentFontSize.bringToFront();
            tvPlaySpeed.bringToFront();
        });

        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlaybackStateChanged(EventTime eventTime, int state) {
                if (state == Player.STATE_READY) {
                    isInitPlayerComplete = true;
                } else if (state == Player.STATE_ENDED) {
                    jumpArray = new ArrayList<>();
                    ivPlay.setImageDrawable(play);
                    apVideoLessonContent.essayChangeGreen(-1);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }

            @Override
            public void onPlayerError(EventTime eventTime, PlaybackException error) {
                // Only failures to start the audio track are shown to the user. Other playback
                // errors are not reported on screen.
                if (error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED) {
                    Toast.makeText(getActivity(), "ERROR_CODE_AUDIO_TRACK_INIT_FAILED", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The controller's play and pause buttons both go through onClickPlay, so the speaker
        // state and progress loop stay in sync in full screen.
        playerView.findViewById(R.id.exo_play).setOnClickListener(v -> {
            if (isInitPlayerComplete) {
                onClickPlay();
            }
        });
        playerView.findViewById(R.id.exo_pause).setOnClickListener(v -> {
            if (isInitPlayerComplete) {
                onClickPlay();
            }
        });
        // Unlike ivFullScreen, this button does not call extendedVideo before entering full
        // screen.
        playerView.findViewById(R.id.exo_fullscreen).setOnClickListener(v -> {
            if (isFullScreen) {
                exitFullScreen();
            } else {
                enterFullScreen();
            }
        });


        nowDuration = VideoPlayer.findViewById(R.id.nowDuration);
        totalDuration = VideoPlayer.findViewById(R.id.totalDuration);
        largeSeekBar = VideoPlayer.findViewById(R.id.largeSeekBar);
        // Runs once before any media is set. The player is idle, so the labels show 00:00 and
        // nothing is rescheduled.
        updateProgressBar();
        largeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            // Whether the video was paused is read before seeking, and a paused video is paused
            // again afterwards. The labels are refreshed at once instead of waiting for the next
            // progress tick. The seek target is the bar's progress in milliseconds.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                jumpArray = new ArrayList<>();
                boolean autoPause = !player.isPlaying();

                if (player != null) {
                    player.seekTo(seekBar.getProgress());
                }

                if (autoPause) {
                    if (player != null) {
                        player.pause();
                    }
                }

                long position = player == null ? 0 : player.getCurrentPosition();
                if (nowDuration != null) {
                    nowDuration.setText(ToMMSS(position));
                }
                long duration = player == null ? 0 : player.getDuration();
                if (duration > 0 && totalDuration != null) {
                    totalDuration.setText(ToMMSS(duration));
                }
            }
        });
    }

    /**
     * Height 0 in ConstraintLayout lets the player view take its size from its constraints, and
     * the top margin is removed so the video can fill the screen. Both previous values are saved
     * for resetVideoView.
     */
    private void extendedVideo() {
        if (playerView != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
            defaultVideoHeight = params.height;
            params.height = 0;
            playerView.setLayoutParams(params);
            isInitPlayerComplete = true;
        }
        if (VideoPlayer != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) VideoPlayer.getLayoutParams();
            defaultTopMargin = params.topMargin;
            params.topMargin = 0;
            VideoPlayer.setLayoutParams(params);
        }
    }

    /**
     * Restores the height and top margin saved by extendedVideo, so it is only meaningful after
     * extendedVideo has run.
     */
    private void resetVideoView() {
        if (playerView != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
            params.height = defaultVideoHeight;
            playerView.setLayoutParams(params);
        }
        if (VideoPlayer != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) VideoPlayer.getLayoutParams();
            params.topMargin = defaultTopMargin;
            VideoPlayer.setLayoutParams(params);
        }
    }

    /**
     * Prepares the item at the shared speed, plays briefly and pauses. The updateProgressBar call
     * in between sees a non-idle state, so the progress loop keeps polling at 200 ms while the
     * video is paused.
     */
    private void setVideoPath(String url) {
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlaybackSpeed(GlobalData.GLOBAL_PLAYER_SPEED);
        player.play();
        updateProgressBar();
        player.pause();
    }

    /**
     * Sends uid and lsid for the page request. The reply comes back as the
     * "a_VideoLesson_get_page_video_lesson_result" notification.
     */
    private void getPageVideoLesson() {
        JSONObject data = new JSONObject();
        try {
            data.put("uid", GlobalData.UID());
            data.put("lsid", lsid);
            sendNotification("a_VideoLesson_general_result", data, "a_VideoLesson_get_page_video_lesson");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the model from the reply, turns "<br>" in the title into line breaks and shows only
     * the level and mode tags that are not empty. It then asks for the video token and sets up the
     * essay, word and grammar lists, hiding a heading when its list is empty. Finally it sets the
     * collect state and icon.
     */
    private void getPageVideoLessonResult(Object obj) {
        if (obj instanceof RestApiModel) {
            RestApiModel response = (RestApiModel) obj;
            model = new m_VideoLesson(response);
            model.record.title = model.record.title.replace("<br>", "\n");
            tvLessonName.setText(model.record.title);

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

            getVideoToken(model.record.lessonM3u8);

            // The essay adapter is created after the token request is sent. Code that uses
            // apVideoLessonContent must allow for it still being null until this runs.
            apVideoLessonContent = new ap_VideoLessonContent(getActivity(), model.record.lessonEssay);
            apVideoLessonContent.changeFontSize(GlobalData.GLOBAL_FONT_SIZE);
            rvContent.setAdapter(apVideoLessonContent);

            if (model.record.lessonWord.length() > 0) {
                ap_VideoLessonWord wordAdapter = new ap_VideoLessonWord(getActivity(), model.record.lessonWord);
                rvLessonWordList.setAdapter(wordAdapter);
            } else {
                getActivity().findViewById(R.id.tvWordNote).setVisibility(View.GONE);
            }

            if (model.record.lessonSentence.length() > 0) {
                ap_VideoLessonGrammar grammerAdapter = new ap_VideoLessonGrammar(getActivity(), model.record.lessonSentence);
                rvLessonSentence.setAdapter(grammerAdapter);
            } else {
                getActivity().findViewById(R.id.tvGrammar).setVisibility(View.GONE);
            }

            isCollect = model.record.isCollect;
            if (btnCollect != null) {
                if (model.record.isCollect) {
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
                } else {
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023));
                }
            }
        }
    }

    private void getVideoToken(String src) {
        JSONObject data = new JSONObject();
        try {
            data.put("src", src);
            sendNotification("a_VideoLesson_general_result", data, "a_VideoLesson_get_video_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the token from data.get_video_token.data.token and adds it as a query parameter. A
     * source of "lesson.m3u8" with token "t1" becomes "lesson.m3u8?token=t1", which is then
     * loaded. Replies with an error code, or without these keys, leave the video unloaded.
     */
    private void getVideoTokenResult(Object obj) {
        if (obj instanceof RestApiModel) {
            RestApiModel response = (RestApiModel) obj;
            if (response.error_code.isEmpty()) {
                if (response.data != null) {
                    try {
                        boolean hasGetVideoToken = response.data.has("get_video_token");
                        JSONObject getVideoToken = hasGetVideoToken ? (JSONObject) response.data.get("get_video_token") : null;

                        if (getVideoToken != null) {
                            boolean hasData = getVideoToken.has("data");
                            JSONObject data = hasData ? (JSONObject) getVideoToken.get("data") : null;

                            if (data != null) {
                                String token = data.has("token") ? data.getString("token") : "";
                                // This appends to the model's own URL, so each successful reply
                                // adds another token suffix to the stored value.
                                model.record.lessonM3u8 += "?token=" + token;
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
     * Puts the idle icon back on the previous speaker before taking the new view, source and type
     * from the body. It then forwards the same JSON as the token request for the word audio.
     */
    private void getToken(Object obj) {
        if (ivSpeakImage != null) {
            switch (ivSpeakerType) {
                case "black":
                    ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker));
                    break;
                case "white":
                    ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing_white));
                    break;
                case "green":
                    ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_green));
                    break;
            }
        }

        if (obj instanceof JSONObject) {
            try {
                JSONObject data = (JSONObject) obj;
                if (data.has("src")) {
                    tempWordM3u8 = data.getString("src");
                }
                if (data.has("view")) {
                    ivSpeakImage = (ImageView) data.get("view");
                }
                if (data.has("type")) {
                    ivSpeakerType = data.getString("type");
                }
                sendNotification("a_VideoLesson_general_result", data, "a_VideoLesson_get_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the token from the same nested path as the video token reply and adds it to the word
     * source. It pauses the lesson video, stops any word audio that is playing and plays the new
     * source. prepare() is synchronous and waits until the source is ready. The speaker shows the
     * playing icon until the completion listener restores it.
     */
    private void getTokenResult(Object obj) {
        if (obj instanceof RestApiModel) {
            RestApiModel response = (RestApiModel) obj;
            if (response.error_code.isEmpty()) {
                if (response.data != null) {
                    try {
                        boolean hasGetVideoToken = response.data.has("get_video_token");
                        JSONObject getVideoToken = hasGetVideoToken ? (JSONObject) response.data.get("get_video_token") : null;

                        if (getVideoToken != null) {
                            boolean hasData = getVideoToken.has("data");
                            JSONObject data = hasData ? (JSONObject) getVideoToken.get("data") : null;

                            if (data != null) {
                                String token = data.has("token") ? data.getString("token") : "";
                                tempWordM3u8 += "?token=" + token;

                                if (player.isPlaying()) {
                                    player.pause();
                                }
                                try {
                                    if (_mediaPlayer.isPlaying()) {
                                        _mediaPlayer.stop();
                                    }
                                    _mediaPlayer.reset();
                                    _mediaPlayer.setDataSource(tempWordM3u8);
                                    _mediaPlayer.prepare();
                                    _mediaPlayer.start();
                                    getActivity().runOnUiThread(() -> {
                                        if (ivSpeakImage != null) {
                                            ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing));
                                        }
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

    /**
     * Keeps the raw word for the dialog's dismiss listener. It cleans the word with
     * CustomText.Replace and sends no request when the result is empty.
     */
    private void postGoogleTranslate(Object obj) {
        if (obj instanceof String) {
            try {
                clickWord = (String) obj;
                String word = CustomText.Replace(clickWord);
                if (word.length() < 1) {
                    return;
                }

                JSONObject data = new JSONObject()
                        .put("text", word);
                sendNotification("a_VideoLesson_general_result", data, "a_VideoLesson_google_translate");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the translation in a dialog that closes when touched outside. Dismissing it resets the
     * word's highlight in the essay adapter. The speaker creates a new text-to-speech engine on
     * every tap, which speaks in US English once ready and calls resetSpeakImage as its callback.
     * The tap also pauses the word audio and shows the playing icon.
     */
    private void postGoogleTranslateResult(Object obj) {
        if (obj instanceof RestApiModel) {
            RestApiModel response = (RestApiModel) obj;
            if (response.error_code.isEmpty()) {
                try {
                    String input = response.data.has("input") ? response.data.getString("input") : "";
                    String text = response.data.has("text") ? response.data.getString("text") : "";

                    Dialog alertDialog = new Dialog(getActivity(), R.style.alert_dialog_light);


                    String finalInput = input;
                    alertDialog.setOnDismissListener(dialog -> {
                        if (apVideoLessonContent != null) {
                            apVideoLessonContent.resetClickWord(clickWord, finalInput);
                        }
                    });

                    View view = getActivity().getLayoutInflater().inflate(R.layout.modal_google_translate, null);
                    alertDialog.setContentView(view);
                    ((TextView) view.findViewById(R.id.tvEnglish)).setText(input);
                    ((TextView) view.findViewById(R.id.tvChinese)).setText(text);
                    ((ImageView) view.findViewById(R.id.ivSpeaker)).setOnClickListener(v -> {
                        String textToSpeech = finalInput;

                        mCustomTextToSpeech = new CustomTextToSpeech(getActivity().getApplicationContext(), status -> {
                            if (status == TextToSpeech.SUCCESS) {
                                mCustomTextToSpeech.setLanguage(Locale.US);
                                mCustomTextToSpeech.speak(textToSpeech, TextToSpeech.QUEUE_ADD, null, "zen");
                            }
                        }, this::resetSpeakImage);


                        ImageView openSpeakView = (ImageView) v;
                        ivSpeakImage = openSpeakView;
                        if (_mediaPlayer.isPlaying()) {
                            _mediaPlayer.pause();
                        }
                        openSpeakView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing));
                    });

                    alertDialog.show();
                    alertDialog.setCanceledOnTouchOutside(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends lsid and uid. The reply is handled in collectResult, which changes the icon and flag
     * only on success.
     */
    private void collect() {
        JSONObject data = new JSONObject();
        try {
            data.put("lsid", lsid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_VideoLesson_general_result", data, "a_VideoLesson_collect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Success is an empty error code. On failure the icon, isCollect and isSendAPI are left as
     * they were.
     */
    private void collectResult(Object obj) {
        if (obj instanceof RestApiModel) {
            RestApiModel response = (RestApiModel) obj;
            if (response.error_code.isEmpty()) {
                if (btnCollect != null) {
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023_1));
                }
                isCollect = true;
                isSendAPI = false;
            }
        }
    }

    private void unCollect() {
        JSONObject data = new JSONObject();
        try {
            data.put("lsid", lsid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_VideoLesson_general_result", data, "a_VideoLesson_uncollect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success it shows the uncollected icon and clears isCollect and isSendAPI. On failure
     * nothing changes.
     */
    private void unCollectResult(Object obj) {
        if (obj instanceof RestApiModel) {
            RestApiModel response = (RestApiModel) obj;
            if (response.error_code.isEmpty()) {
                if (btnCollect != null) {
                    btnCollect.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img023));
                }
                isCollect = false;
                isSendAPI = false;
            }
        }
    }

    /**
     * Called from updateProgressBar after isComplete is already set, so the request is sent once
     * even if it fails.
     */
    private void completeTask() {
        try {
            JSONObject data = new JSONObject();
            data.put("lsid", lsid);
            data.put("uid", GlobalData.UID());
            sendNotification("a_VideoLesson_general_result", data, "a_VideoLesson_complete_task");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void completeTaskResult(Object obj) {
        if (obj instanceof RestApiModel) {
            RestApiModel response = (RestApiModel) obj;

            if (response.error_code.isEmpty()) {
                isComplete = true;
            }
        }
    }

    /**
     * Runs on the UI thread so the callback can come from any thread. It always shows the white
     * idle icon, whatever ivSpeakerType holds.
     */
    private void resetSpeakImage() {
        getActivity().runOnUiThread(() -> {
            if (ivSpeakImage != null) {
                ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing_white));
            }
        });
    }

    /**
     * Before toggling playback it stops the word audio, restores the speaker's idle icon and
     * clears ivSpeakImage. After the end, playback restarts from 0. Pausing cancels the pending
     * progress update. Playing starts a new progress loop on a new Handler and clears isFirstInit,
     * so the essay follows the video from then on.
     */
    private void onClickPlay() {
        if (_mediaPlayer.isPlaying()) {
            _mediaPlayer.stop();
            _mediaPlayer.reset();
        }
        if (ivSpeakImage != null) {
            switch (ivSpeakerType) {
                case "black":
                    ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker));
                    break;
                case "white":
                    ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_playing_white));
                    break;
                case "green":
                    ivSpeakImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_loudspeaker_green));
                    break;
            }
            ivSpeakImage = null;
        }
        ImageView ivPlay = (ImageView) VideoPlayer.findViewById(R.id.ivPlay);
        if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
            player.seekTo(0);
        }
        if (player.isPlaying()) {
            if (handler != null && updateProgressAction != null) {
                handler.removeCallbacks(updateProgressAction);
            }
            player.pause();
            ivPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_play));
        } else {
            handler = new Handler();
            handler.post(updateProgressAction);
            player.play();
            isFirstInit = false;
            ivPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_player_pause));
        }
    }

    /**
     * Sends uid, lsid, fixed "android"/"phone" values and the app's version name. If the package
     * lookup fails, nothing is sent.
     */
    private void postHistoryEventLessonList() {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            JSONObject data = new JSONObject()
                    .put("uid", GlobalData.UID())
                    .put("lsid", lsid)
                    .put("device", "android")
                    .put("model", "phone")
                    .put("version", pInfo.versionName);
            sendNotification("a_VideoLesson_general_result", data, "a_VideoLesson_post_history_event_lesson_list");
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void postHistoryEventLessonListResult(Object obj) {
    }

    /**
     * Returns true only when there is an active network that is both available and connected.
     */
    protected boolean checkNetwork() {
        ConnectivityManager conn = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The offline alert has two actions. One ends the app by killing its own process. The other
     * clears GlobalData.OFFLINE_IS_EDITED and opens the a_OfflineListen view.
     */
    private void ShowOfflineAlert() {
        CocoaDialog alert = new CocoaDialog.Builder(getActivity(), CocoaDialogStyle.alert)
                .setTitle("離線狀態")
                .setMessage("目前為離線狀態，無法使用此功能")
                .addAction(
                        new CocoaDialogAction(
                                "離開app",
                                CocoaDialogActionStyle.cancel,
                                Color.rgb(75, 200, 174),
                                dialog -> {
                                    // 離開程式
                                    dialog.dismiss();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                }
                        ))
                .addAction(
                        new CocoaDialogAction(
                                "前往離線收聽",
                                CocoaDialogActionStyle.normal,
                                Color.rgb(75, 200, 174),
                                dialog -> {
                                    dialog.dismiss();
                                    GlobalData.OFFLINE_IS_EDITED = false;
                                    sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_OfflineListen", "none", null));
                                }
                        ))
                .build();
        alert.show();
    }
}
