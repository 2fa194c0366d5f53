/*
 * Tests a_VideoLesson opened from home. home signs U001 in through a saved cid and returns the
 * page's bridge object. open calls openVideoLesson with a JSON body, then waits until the essay
 * list has laid out every item and the ExoPlayer holds a media item. Clock time moves only in
 * phone.waitFor or in runUntil, which idles the main looper in 250 ms steps. Effects on the
 * backend are read back from U001's entry in BackendServer.data(); players and mediators are
 * reached through views or by reflection.
 */
package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obvoza.backend.BackendServer;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.activity.a_OfflineListen;
import com.obvoza.zen.ui.activity.a_VideoLesson;
import com.obvoza.zen.ui.activity.a_WebView;
import com.obvoza.zen.ui.view.v_ViewManager;
import com.obvoza.zen.ui.view.v_WebView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.ApplicationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** The video lesson, opened from home through the bridge's openVideoLesson. */
@RunWith(RobolectricTestRunner.class)
public class VideoLessonTest {
    /**
     * Set by open, or by a test that calls home itself; open(home, body) needs it set before it
     * runs.
     */
    private Phone phone;

    /** Signed in as the stand-in's U001 (auto-login with its saved cid), at home. */
    static v_WebView home(Phone[] started) {
        ApplicationState.getInstance(RuntimeEnvironment.getApplication()).saveData("cid", "cid-7f3a91c2e4");
        // The started Phone goes back through the one-element array because the method's return
        // value is the bridge.
        Phone phone = started[0] = Phone.start();
        a_WebView home = phone.waitForScreen(a_WebView.class);
        // Waiting for UID U001 makes sign-in finish before any lesson is opened.
        phone.waitFor(() -> GlobalData.UID().equals("U001"));
        WebView page = home.findViewById(R.id.vue_webView);
        return (v_WebView) shadowOf(page).getJavascriptInterface("android");
    }

    private a_VideoLesson open(String body) {
        Phone[] started = new Phone[1];
        v_WebView home = home(started);
        phone = started[0];
        return open(home, body);
    }

    private a_VideoLesson open(v_WebView home, String body) {
        home.openVideoLesson(body, "");
        a_VideoLesson lesson = phone.waitForScreen(a_VideoLesson.class);
        RecyclerView essay = lesson.findViewById(R.id.lvContent);
        // Once the child count equals the adapter's item count, every line is laid out, so
        // essayLine can reach any index.
        phone.waitFor(() -> essay.getAdapter() != null && essay.getChildCount() == essay.getAdapter().getItemCount());
        // The last call of the opening (video_get_token) has been answered.
        phone.waitFor(() -> player(lesson).getCurrentMediaItem() != null);
        return lesson;
    }

    private static ExoPlayer player(a_VideoLesson lesson) {
        // The player is taken from the PlayerView and cast to ExoPlayer.
        return (ExoPlayer) ((PlayerView) lesson.findViewById(R.id.player_view)).getPlayer();
    }

    /** The word views of essay line i. */
    private static ViewGroup essayLine(a_VideoLesson lesson, int i) {
        // Each line's words are separate views inside wordWrapView, so child n is the nth word as
        // the line splits it.
        return lesson.<RecyclerView>findViewById(R.id.lvContent).getChildAt(i).findViewById(R.id.wordWrapView);
    }

    /** A list the stand-in keeps in U001's entry; null while it has none. */
    static JSONArray userList(String name) {
        try {
            // Returns null while the list is missing, unlike kept in TeacherExplainTest, so
            // callers check for null first.
            return BackendServer.data().user("U001").optJSONArray(name);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pageFillsTheListsAndHandsThePlayerTheTokenizedStream() throws Exception {
        Phone[] started = new Phone[1];
        v_WebView home = home(started);
        phone = started[0];
        // Counting before opening keeps earlier tests' events out of the check: with 3 earlier
        // events the open must make 4, and the new one sits at index 3.
        int views = userList("lesson_events") == null ? 0 : userList("lesson_events").length();
        a_VideoLesson lesson = open(home, "{\"lsid\":\"L001\"}");
        assertEquals("咖啡店點餐\nOrdering Coffee", ((TextView) lesson.findViewById(R.id.tvLessonName)).getText().toString());
        assertEquals("初級", ((TextView) lesson.findViewById(R.id.tvEnglishLevel)).getText().toString());
        assertEquals("口說", ((TextView) lesson.findViewById(R.id.tvLessonMode2)).getText().toString());
        assertEquals(View.GONE, lesson.findViewById(R.id.tvLessonMode3).getVisibility());
        assertEquals("Good", ((TextView) essayLine(lesson, 0).getChildAt(0)).getText().toString());
        assertEquals(2, lesson.<RecyclerView>findViewById(R.id.lvLessonWordList).getAdapter().getItemCount());
        assertEquals(1, lesson.<RecyclerView>findViewById(R.id.rvLessonSentence).getAdapter().getItemCount());
        // history_event_lesson_list on open
        phone.waitFor(() -> userList("lesson_events") != null && userList("lesson_events").length() == views + 1);
        assertEquals("L001", userList("lesson_events").getJSONObject(views).getString("lsid"));

        ExoPlayer player = player(lesson);
        // The duration becomes 30000 once the stream is read. The URL must hold the domain
        // resource, v_L001.m3u8 and a token of word characters, and playback must not start on its
        // own.
        phone.waitFor(() -> player.getDuration() == 30000);
        String url = player.getCurrentMediaItem().localConfiguration.uri.toString();
        assertTrue(url, url.matches("http://" + lesson.getString(R.string.domain) + "/media/hls/v_L001\\.m3u8\\?token=\\w+"));
        assertFalse(player.getPlayWhenReady());
    }

    /** Lets the main looper's clock run, a quarter second a step, until done holds. */
    private void runUntil(BooleanSupplier done) {
        phone.waitFor(() -> {
            // Each check first advances 250 ms, so reaching a position past 1 s takes at least
            // five checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return done.getAsBoolean();
        });
    }

    /** The lesson with its player ready (the placeholder stream carries only timed metadata). */
    private a_VideoLesson openReady() {
        a_VideoLesson lesson = open("{\"lsid\":\"L001\"}");
        // Taps on the controls are meaningful only once the player is ready, so tests that tap
        // them open through here.
        runUntil(() -> player(lesson).getPlaybackState() == Player.STATE_READY);
        return lesson;
    }

    @Test
    public void controlsChangeThePlayerAndTheEssay() {
        a_VideoLesson lesson = openReady();
        ExoPlayer player = player(lesson);
        lesson.findViewById(R.id.ivPlay).performClick();
        runUntil(() -> player.getCurrentPosition() > 1000);
        lesson.findViewById(R.id.ivPlay).performClick();
        assertFalse(player.getPlayWhenReady());

        lesson.findViewById(R.id.tvPlaySpeed).performClick();
        assertEquals(1.25f, player.getPlaybackParameters().speed, 0f);
        assertEquals(lesson.getString(R.string.speed_1_25), ((TextView) lesson.findViewById(R.id.tvPlaySpeed)).getText().toString());

        // From this paused position, two forwards and one rewind must net exactly +10000 ms.
        long position = player.getCurrentPosition();
        lesson.findViewById(R.id.ivForward).performClick();
        lesson.findViewById(R.id.ivForward).performClick();
        lesson.findViewById(R.id.ivRewind).performClick();
        assertEquals(position + 10000, player.getCurrentPosition());
        SeekBar bar = lesson.findViewById(R.id.largeSeekBar);
        bar.setProgress(20000);
        // The listener's stop-tracking call ends the drag, and the player seeks to the progress in
        // milliseconds: 20000 gives 00:20, still paused.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(20000, player.getCurrentPosition());
        assertEquals("00:20", ((TextView) lesson.findViewById(R.id.nowDuration)).getText().toString());
        assertFalse(player.getPlayWhenReady());

        lesson.findViewById(R.id.tvContentFontSize).performClick();
        phone.step();
        // One font-size tap makes the first word 24 sp, compared in pixels by multiplying by
        // scaledDensity.
        assertEquals(24 * lesson.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) essayLine(lesson, 0).getChildAt(0)).getTextSize(), 0.1f);

        lesson.findViewById(R.id.btnShowChineseContent).performClick();
        phone.step();
        assertEquals(View.GONE, lesson.<RecyclerView>findViewById(R.id.lvContent).getChildAt(0).findViewById(R.id.tvContentDescription).getVisibility());
        lesson.findViewById(R.id.btnShowContent).performClick();
        assertEquals(View.GONE, lesson.findViewById(R.id.lvContent).getVisibility());

        // Full screen turns the screen landscape and hides the header; back then returns to
        // portrait with the header shown, and the lesson stays current.
        lesson.findViewById(R.id.ivFullScreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lesson.getRequestedOrientation());
        assertEquals(View.GONE, lesson.findViewById(R.id.header).getVisibility());
        lesson.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lesson.getRequestedOrientation());
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.header).getVisibility());
        assertTrue(lesson == phone.current());
    }

    /** Playing, the essay line whose time is reached turns green and is scrolled to; past 80 % the lesson is completed. */
    @Test
    public void essayFollowsThePlayerAndCompletionIsSentPast80Percent() {
        a_VideoLesson lesson = openReady();
        ExoPlayer player = player(lesson);
        int green = lesson.getColor(R.color.current_read_essay);
        lesson.findViewById(R.id.ivPlay).performClick();
        runUntil(() -> ((TextView) essayLine(lesson, 1).getChildAt(0)).getCurrentTextColor() == green);
        assertTrue(player.getCurrentPosition() >= 5000);
        assertFalse(((TextView) essayLine(lesson, 0).getChildAt(0)).getCurrentTextColor() == green);
        assertEquals((int) lesson.<RecyclerView>findViewById(R.id.lvContent).getChildAt(1).getY(),
                lesson.findViewById(R.id.scrollView).getScrollY());

        // The completion appears only past 24000 ms, which is 80 % of the 30000 ms duration.
        runUntil(() -> userList("completed_lessons") != null);
        assertTrue(player.getCurrentPosition() > 24000);
        assertEquals("L001", userList("completed_lessons").optString(0));
    }

    @Test
    public void wordTapShowsTheStandInsTranslationWithASpeaker() {
        a_VideoLesson lesson = open("{\"lsid\":\"L001\"}");
        TextView coffee = (TextView) essayLine(lesson, 1).getChildAt(6);
        assertEquals("coffee,", coffee.getText().toString());
        coffee.performClick();
        phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvEnglish) != null);
        Dialog modal = ShadowDialog.getLatestDialog();
        assertEquals("coffee", ((TextView) modal.findViewById(R.id.tvEnglish)).getText().toString());
        assertEquals("咖啡", ((TextView) modal.findViewById(R.id.tvChinese)).getText().toString());

        modal.findViewById(R.id.ivSpeaker).performClick();
        // The device's speech engine reports that it is ready.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("coffee", speech.getLastSpokenText());
        assertEquals(Locale.US, speech.getCurrentLanguage());
    }

    @Test
    public void wordAndSentenceSpeakersPlayTheirTokenizedClips() throws Exception {
        a_VideoLesson lesson = open("{\"lsid\":\"L001\"}");
        RecyclerView words = lesson.findViewById(R.id.lvLessonWordList);
        phone.waitFor(() -> words.getChildCount() == 2);
        MediaPlayer clips = clipPlayer();

        words.getChildAt(1).findViewById(R.id.ivWordAudio1).performClick();
        phone.waitFor(() -> shadowOf(clips).getState() == ShadowMediaPlayer.State.STARTED);
        // Both clips play through the mediator's _mediaPlayer: apple's word clip starts first,
        // then coffee's sentence clip replaces the source and the player ends up STARTED.
        assertTrue(source(clips), source(clips).matches(".*/media/hls/w_apple\\.m3u8\\?token=\\w+"));

        words.getChildAt(0).findViewById(R.id.ivWordSpeechAudio1_1).performClick();
        phone.waitFor(() -> source(clips).contains("/media/hls/s_coffee.m3u8?token="));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(clips).getState());
    }

    /** The URL a MediaPlayer was given. */
    static String source(MediaPlayer player) {
        try {
            // DataSource keeps the string given to setDataSource in its private dataSource field,
            // which is read by reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(shadowOf(player).getDataSource());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static MediaPlayer clipPlayer() throws Exception {
        // The mediator is looked up by the screen's name, and its private _mediaPlayer is read by
        // reflection.
        Object mediator = UIFacade.GetInstance().retrieveMediator("a_VideoLesson");
        Field field = mediator.getClass().getDeclaredField("_mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(mediator);
    }

    @Test
    public void collectAndUncollectAreKeptInTheStandIn() throws Exception {
        a_VideoLesson lesson = open("{\"lsid\":\"L001\"}");
        lesson.findViewById(R.id.btnCollect).performClick();
        // The first tap adds L001 to collect_lessons and the button's icon must become img023_1; a
        // second tap must leave the list empty.
        phone.waitFor(() -> userList("collect_lessons") != null && userList("collect_lessons").length() == 1);
        assertEquals("L001", userList("collect_lessons").getString(0));
        waitForIcon(phone, lesson.findViewById(R.id.btnCollect), R.drawable.img023_1);

        lesson.findViewById(R.id.btnCollect).performClick();
        phone.waitFor(() -> userList("collect_lessons").length() == 0);
    }

    @Test
    public void backReturnsHomeWithTheSameData() throws Exception {
        // In vue mode the backUrl reaches home's view data unchanged.
        a_VideoLesson lesson = open("{\"lsid\":\"L001\",\"backUrl\":\"Course\",\"mode\":\"vue\"}");
        lesson.findViewById(R.id.btnBack).performClick();
        phone.waitForScreen(a_WebView.class);
        assertTrue(lesson.isFinishing());
        assertEquals("Course", v_ViewManager.GetViewData("a_WebView").getData().getString("backUrl"));
    }

    @Test
    public void backInWebModeDecodesTheBackUrl() throws Exception {
        // In web mode the backUrl is Base64 and then URL-encoded, and back must undo both, so home
        // gets the plain address.
        String backUrl = URLEncoder.encode(Base64.encodeToString("http://127.0.0.1/course?ptid=P001".getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP), "utf-8");
        a_VideoLesson lesson = open("{\"lsid\":\"L001\",\"backUrl\":\"" + backUrl + "\",\"mode\":\"web\"}");
        lesson.onBackPressed();
        phone.waitForScreen(a_WebView.class);
        assertEquals("http://127.0.0.1/course?ptid=P001", v_ViewManager.GetViewData("a_WebView").getData().getString("backUrl"));
    }

    @Test
    public void backOfflineOffersOfflineListening() {
        a_VideoLesson lesson = open("{\"lsid\":\"L001\"}");
        ConnectivityManager connectivity = (ConnectivityManager) lesson.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline after the lesson is open makes back show an alert instead of returning
        // home; its button is found by its text in the dialog's decor view.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        lesson.findViewById(R.id.btnBack).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        Button offline = findButton(alert.getWindow().getDecorView(), "前往離線收聽");
        offline.performClick();
        phone.waitForScreen(a_OfflineListen.class);
    }

    /** Waits until the app has shown its reply on the image view (collected or not). */
    static void waitForIcon(Phone phone, View image, int drawable) {
        // The drawable may still be null before the reply, so it is checked before its resource id
        // is compared.
        phone.waitFor(() -> ((ImageView) image).getDrawable() != null
                && shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId() == drawable);
    }

    static Button findButton(View view, String text) {
        // Depth-first search for the first Button whose text equals text exactly; returns null
        // when none matches.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
