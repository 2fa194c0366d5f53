/*
 * Drives a_TeacherExplain the way a user reaches it. A saved cid signs a member in, and the home
 * WebView's bridge object, registered as android, is called by reflection with a lesson id. The
 * test then waits until the screen shows the lesson's one-minute audio as loaded. The static
 * helpers take the bridge method name, the screen class and the lesson id, so they are not tied to
 * this screen. Audio time moves only when play idles the main looper, so every timed check follows
 * a play call. BackendServer.data() lives as long as the JVM, so tests that add completions or
 * downloads remove them.
 */
package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.obvoza.backend.BackendServer;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.activity.a_Login;
import com.obvoza.zen.ui.activity.a_OfflineListen;
import com.obvoza.zen.ui.activity.a_TeacherExplain;
import com.obvoza.zen.ui.activity.a_WebView;
import com.obvoza.zen.ui.expansion.ReadingClick;
import com.obvoza.zen.ui.view.v_ViewManager;
import com.obvoza.zen.ui.view.v_WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.ApplicationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** a_TeacherExplain from the home bridge's openTeacherExplain against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TeacherExplainTest {
    /**
     * LEVEL3 signs in as U001, the user whose lists are checked below, and plays without the trial
     * limit; LEVEL1 is stopped at 30 seconds.
     */
    static final String LEVEL3 = "cid-7f3a91c2e4", LEVEL1 = "cid-5b82d0a7f1";

    /**
     * Set by open or openScreen at the start of each test; the instance methods read it
     * afterwards.
     */
    Phone phone;

    Activity open(String cid) throws Exception {
        // Every test that goes through open uses lesson L002 via openTeacherExplain.
        phone = openLesson(cid, "openTeacherExplain", a_TeacherExplain.class, "L002");
        return phone.current();
    }

    /** Starts the app signed in with cid (null: a guest), opens the lesson from the bridge and waits until its audio is loaded. */
    static Phone openLesson(String cid, String method, Class<? extends Activity> screen, String lsid) throws Exception {
        Phone phone = openScreen(cid, method, screen, lsid);
        waitForAudio(phone, phone.current());
        return phone;
    }

    static void waitForAudio(Phone phone, Activity activity) {
        phone.waitFor(() -> {
            play(Duration.ofMillis(100));
            // The total duration reads 01:00 only once the lesson's audio is loaded; each check
            // first lets 100 ms of clock run, so the loading steps get to run.
            return ((TextView) activity.findViewById(R.id.totalDuration)).getText().toString().equals("01:00");
        });
    }

    /** As openLesson, but returns as soon as the screen shows, before the page's reply is handled. */
    static Phone openScreen(String cid, String method, Class<? extends Activity> screen, String lsid) throws Exception {
        // A null cid saves nothing, so the app starts as a guest; with a cid, the wait for a
        // non-empty UID makes sign-in finish before the lesson is opened.
        if (cid != null)
            ApplicationState.getInstance(RuntimeEnvironment.getApplication()).saveData("cid", cid);
        Phone phone = Phone.start();
        a_WebView home = phone.waitForScreen(a_WebView.class);
        if (cid != null)
            phone.waitFor(() -> !GlobalData.UID().isEmpty());
        // The bridge is taken from the WebView's shadow under the name android, and the method is
        // found by name. Any bridge method taking (String, String) can be driven this way: the
        // first argument is a JSON body holding lsid, the second is empty.
        v_WebView bridge = (v_WebView) shadowOf((WebView) home.findViewById(R.id.vue_webView)).getJavascriptInterface("android");
        v_WebView.class.getMethod(method, String.class, String.class).invoke(bridge, "{\"lsid\":\"" + lsid + "\"}", "");
        phone.waitForScreen(screen);
        return phone;
    }

    /**
     * Taps rewind and forward before the page's reply is handled, lets the page fill, then pauses and
     * resumes the screen: the download receiver is let go while it is paused and taken back once.
     */
    static void earlyTapsThenPauseAndResume(Phone phone, Activity screen) {
        // These taps come before the lesson's reply is handled, while the player has nothing
        // loaded yet.
        screen.findViewById(R.id.ivRewind).performClick();
        screen.findViewById(R.id.ivForward).performClick();
        waitForAudio(phone, screen);
        // The controller is matched to the screen by identity, so pause and resume reach the same
        // instance the test holds.
        org.robolectric.android.controller.ActivityController<?> controller = phone.activities.stream()
                .filter(c -> c.get() == screen).findFirst().get();
        // Counting keeps other download receivers out of the check: with 2 registered, pausing
        // must leave 1 and resuming must bring 2 back.
        int registered = downloadReceivers();
        controller.pause();
        assertEquals(registered - 1, downloadReceivers());
        controller.resume();
        assertEquals(registered, downloadReceivers());
    }

    static int downloadReceivers() {
        // Counts the application's registered receivers whose filter includes
        // ACTION_DOWNLOAD_COMPLETE.
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
    }

    /**
     * Taps a word card's speaker twice, the second time after the first request was answered but
     * before its reply is handled; the word player gets both replies and plays the last one. Like a
     * phone's player, it refuses a source set out of order.
     */
    static void twoSpeakerTapsBeforeTheReplies(Phone phone, String screen, String field, View speaker) {
        // The mediator registered under the screen's name holds the word player in the named
        // field. EMULATE makes the shadow player react to calls made in a wrong state as a
        // device's player does, instead of accepting them.
        Object mediator = com.obvoza.zen.ui.UIFacade.getInstance().retrieveMediator(screen);
        android.media.MediaPlayer player = ReflectionHelpers.getField(mediator, field);
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        speaker.performClick();
        // Draining the REST queue after the first tap makes the second request go out only after
        // the first was answered; phone.step then lets both replies be handled.
        Backend.waitFor(TeacherExplainTest::restIdle);
        speaker.performClick();
        Backend.waitFor(TeacherExplainTest::restIdle);
        phone.step();
        // The test passes only if the last reply wins: the speaker shows the playing icon, the
        // player plays, and its source equals the mediator's final tempWordM3u8.
        assertEquals(R.drawable.ic_loudspeaker_playing, shadowOf(((ImageView) speaker).getDrawable()).getCreatedFromResId());
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource((String) ReflectionHelpers.getField(mediator, "tempWordM3u8")), shadowOf(player).getDataSource());
    }

    /** No REST request waits to be sent or answered. */
    static boolean restIdle() {
        Object rest = com.obvoza.restapisdk.RestApiUtil.GetInstance();
        // Reads RestApiUtil's private send list and write flag by reflection; the client is idle
        // when the list is empty and no write is pending.
        return ((java.util.List<?>) ReflectionHelpers.getField(rest, "_sendDataList")).isEmpty()
                && !(boolean) ReflectionHelpers.getField(rest, "_isWaitWrite");
    }

    /** Lets the phone's clock run, so the audio plays on. */
    static void play(Duration time) {
        // Idling the main looper moves Robolectric's clock forward, so player callbacks and UI
        // updates due in that span run.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static TextView line(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.lvContent);
        // The index counts the RecyclerView's attached child views, so only lines that are laid
        // out can be reached.
        return list.getChildAt(index).findViewById(R.id.tvContentName);
    }

    /** Taps the clickable text that covers word (punctuation around it aside) in a line, as a finger on it would. */
    static void tapWord(TextView line, String word) {
        // When no span covers the word, the error carries the line's text, showing what was there
        // instead.
        ClickableSpan span = Phone.wordSpan(line, word);
        if (span == null)
            throw new AssertionError("no tap target " + word + " in " + line.getText());
        span.onClick(line);
    }

    /** A list the stand-in keeps in a user's entry; empty when it has none yet. */
    static JSONArray kept(String uid, String list) {
        try {
            JSONArray found = BackendServer.data().user(uid).optJSONArray(list);
            // optJSONArray gives null for a missing list; an empty array is returned in its place,
            // so callers can test contents without a null check.
            return found == null ? new JSONArray() : found;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    static boolean has(JSONArray list, String value) {
        // Matches the quoted value anywhere in the array's JSON text: L002 matches ["L002"] but
        // not ["L0021"], and it also matches a string value inside a nested object.
        return list.toString().contains("\"" + value + "\"");
    }

    /** The view with this id that shows on screen. */
    static View visible(View root, int id) {
        // Depth-first search. A view counts only if its id matches and getGlobalVisibleRect
        // reports part of it on screen, so among several views sharing an id, the one showing is
        // returned.
        if (root.getId() == id && root.getGlobalVisibleRect(new android.graphics.Rect()))
            return root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = visible(((android.view.ViewGroup) root).getChildAt(i), id);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Goes back home, opens offline listening from the page's link and plays the package on a tab; returns the audio it decoded. */
    static byte[] playOffline(Phone phone, Activity screen, int tab, String name) throws Exception {
        // Waiting for isFinishing makes home the current screen before its bridge opens offline
        // listening.
        screen.onBackPressed();
        phone.waitFor(screen::isFinishing);
        a_WebView home = phone.waitForScreen(a_WebView.class);
        ((v_WebView) shadowOf((WebView) home.findViewById(R.id.vue_webView)).getJavascriptInterface("android")).openOfflineListen("{}", "");
        a_OfflineListen listen = phone.waitForScreen(a_OfflineListen.class);
        ((androidx.viewpager.widget.ViewPager) listen.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        play(Duration.ofSeconds(1));
        visible(listen.getWindow().getDecorView(), R.id.ivPlayerPlay).performClick();
        // The play tap leaves the decoded audio in the cache dir under a name starting with the
        // given prefix; exactly one such file must exist.
        File[] decoded = listen.getCacheDir().listFiles((dir, file) -> file.startsWith(name));
        assertEquals(1, decoded.length);
        return Files.readAllBytes(decoded[0].toPath());
    }

    @Test
    public void pageFillsWithEssayMarkupAndGuideShowsOnce() throws Exception {
        Activity screen = open(LEVEL3);
        assertEquals("晨間會議", ((TextView) screen.findViewById(R.id.tvLessonName)).getText().toString());
        assertEquals("聽力", ((TextView) screen.findViewById(R.id.tvLessonMode1)).getText().toString());
        assertEquals("原文出處", ((TextView) screen.findViewById(R.id.tvOriginalSource)).getText().toString());
        assertEquals("Let's start the meeting this morning.", line(screen, 0).getText().toString().replace("A", "").trim());
        assertEquals(View.GONE, screen.findViewById(R.id.tvTrialTimeBanner).getVisibility());
        View guide = screen.findViewById(R.id.vIntroMask);
        // The guide mask shows on this first open; tapping it hides it and stores Y under
        // intro_teacher_explain.
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals("Y", ApplicationState.getInstance(screen).loadData("intro_teacher_explain"));
    }

    @Test
    public void audioPlaysThroughTheBinderAndTheEssayFollows() throws Exception {
        Activity screen = open(LEVEL3);
        screen.findViewById(R.id.ivPlay).performClick();
        // 7.5 s of clock puts the position past 7000 ms and the label at 00:07. By then
        // ReadingClick spans sit on the second line and the first line has none.
        play(Duration.ofMillis(7500));
        assertTrue(GlobalData.MUSIC_BINDER.isPlaying());
        assertTrue(GlobalData.MUSIC_BINDER.getPlayPosition() >= 7000);
        assertEquals("00:07", ((TextView) screen.findViewById(R.id.nowDuration)).getText().toString());
        Spanned second = (Spanned) line(screen, 1).getText();
        assertTrue(second.getSpans(0, second.length(), ReadingClick.class).length > 0);
        Spanned first = (Spanned) line(screen, 0).getText();
        assertEquals(0, first.getSpans(0, first.length(), ReadingClick.class).length);
        screen.findViewById(R.id.ivRewind).performClick();
        play(Duration.ofMillis(100));
        // Rewinding from about 7.5 s lands under 1 s.
        assertTrue(GlobalData.MUSIC_BINDER.getPlayPosition() < 1000);
        screen.findViewById(R.id.tvPlaySpeed).performClick();
        assertEquals(1.25f, GlobalData.GLOBAL_PLAYER_SPEED, 0);
        screen.findViewById(R.id.tvContentFontSize).performClick();
        screen.findViewById(R.id.btnShowChineseContent).performClick();
        play(Duration.ofMillis(100));
        // The size is divided by scaledDensity to compare in sp: after one font-size tap the first
        // line is 24 sp, and its description is hidden.
        assertEquals(24, line(screen, 0).getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.1);
        assertEquals(View.GONE, ((View) line(screen, 0).getParent()).findViewById(R.id.tvContentDescription).getVisibility());
        screen.findViewById(R.id.ivPlay).performClick();
        assertFalse(GlobalData.MUSIC_BINDER.isPlaying());
    }

    @Test
    public void backReturnsToTheWebPageAndLeavesTheLesson() throws Exception {
        Activity screen = open(LEVEL3);
        screen.findViewById(R.id.ivPlay).performClick();
        play(Duration.ofSeconds(1));
        screen.onBackPressed();
        // Back finishes the lesson: home is current again, the audio has stopped, and TEACHER_LSID
        // is cleared to an empty string.
        phone.waitFor(screen::isFinishing);
        assertTrue(phone.current() instanceof a_WebView);
        assertFalse(GlobalData.MUSIC_BINDER.isPlaying());
        assertEquals("", GlobalData.TEACHER_LSID);
    }

    @Test
    public void aLevel1UserStopsAtTheTrialLimit() throws Exception {
        Activity screen = open(LEVEL1);
        screen.findViewById(R.id.ivPlay).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvTrialTimeBanner).getVisibility());
        // The trial stops playback at exactly 30000 ms even after 31 s of clock. Pressing play
        // again and letting another second pass does not resume it.
        play(Duration.ofSeconds(31));
        assertFalse(GlobalData.MUSIC_BINDER.isPlaying());
        assertEquals(30000, GlobalData.MUSIC_BINDER.getPlayPosition());
        screen.findViewById(R.id.ivPlay).performClick();
        play(Duration.ofSeconds(1));
        assertFalse(GlobalData.MUSIC_BINDER.isPlaying());
    }

    @Test
    public void aLevel3UserPlaysPastTheLimitAndCompletesTheLesson() throws Exception {
        Activity screen = open(LEVEL3);
        screen.findViewById(R.id.ivPlay).performClick();
        // At 50 of the 60 seconds the LEVEL3 member still plays; completion of L002 must reach
        // U001's completed_lessons.
        play(Duration.ofSeconds(50));
        assertTrue(GlobalData.MUSIC_BINDER.isPlaying());
        phone.waitFor(() -> has(kept("U001", "completed_lessons"), "L002"));
        // The stand-in's data outlives this test in the JVM; other screens' tests count on no completion.
        BackendServer.data().user("U001").remove("completed_lessons");
    }

    @Test
    public void aWordCardCollectsTheWord() throws Exception {
        Activity screen = open(LEVEL3);
        // The word card is found by the text it shows. Collecting must add W003 to U001's
        // collect_words before the two-tap speaker check runs on the same card.
        tapWord(line(screen, 0), "meeting");
        phone.waitFor(() -> !Phone.dialogViews("/ˈmiː.tɪŋ/").isEmpty());
        View card = Phone.dialogViews("/ˈmiː.tɪŋ/").get(0).getRootView();
        card.findViewById(R.id.ivCollect).performClick();
        phone.waitFor(() -> has(kept("U001", "collect_words"), "W003"));
        ImageView speaker = card.findViewById(R.id.ivSpeaker);
        twoSpeakerTapsBeforeTheReplies(phone, "a_TeacherExplain", "_mediaPlayer", speaker);
        card.findViewById(R.id.tvLearnMore).performClick();
        phone.waitForScreen(com.obvoza.zen.ui.activity.a_AllExplanation.class);
    }

    @Test
    public void earlyTapsAndAPauseLeaveTheScreenWorking() throws Exception {
        // openScreen, not open, so the early taps happen before the lesson's reply is handled.
        phone = openScreen(LEVEL3, "openTeacherExplain", a_TeacherExplain.class, "L002");
        earlyTapsThenPauseAndResume(phone, phone.current());
    }

    @Test
    public void aPlainWordShowsItsTranslation() throws Exception {
        Activity screen = open(LEVEL3);
        tapWord(line(screen, 1), "coffee");
        phone.waitFor(() -> !Phone.dialogViews("咖啡").isEmpty());
    }

    @Test
    public void theQuestionWithAPickedImageIsStored() throws Exception {
        Activity screen = open(LEVEL3);
        screen.findViewById(R.id.tvQuestion).performClick();
        ((EditText) screen.findViewById(R.id.etQuestionContent)).setText("What does let's mean?");
        screen.findViewById(R.id.ivUploadImage).performClick();
        // The picker's screen: the person picks a photo from the phone.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File photo = new File(screen.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(photo.getAbsolutePath());
        media.setMimeType("image/png");
        media.setWidth(40);
        media.setHeight(30);
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        // The step lets the picked image show in the first question slot before submitting.
        phone.step();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivQuestion1).getVisibility());
        screen.findViewById(R.id.tvSubmit).performClick();
        // After submit the confirmation dialog shows; the newest entry of U001's questions must
        // hold the text and an image count of 1.
        phone.waitFor(() -> !Phone.dialogViews("已收到您的提問，老師將盡快回覆。").isEmpty());
        JSONArray questions = kept("U001", "questions");
        org.json.JSONObject question = questions.getJSONObject(questions.length() - 1);
        assertEquals("What does let's mean?", question.getString("text"));
        assertEquals(1, question.getInt("images"));
    }

    @Test
    public void aDownloadLeavesAPackageThatTheOfflinePlayerDecodes() throws Exception {
        Activity screen = open(LEVEL3);
        // The stand-in keeps the downloads of earlier tests in this JVM.
        BackendServer.data().user("U001").remove("downloads");
        screen.findViewById(R.id.ivMore).performClick();
        screen.findViewById(R.id.tvOfflineDownload).performClick();
        DownloadManager manager = screen.getSystemService(DownloadManager.class);
        // Exactly one DownloadManager request is expected. completeDownloads finishes it, and the
        // step lets the app unpack it into lesson/explanation/L002/data/data.
        phone.waitFor(() -> shadowOf(manager).getRequestCount() == 1);
        Phone.completeDownloads();
        phone.step();
        File lesson = new File(screen.getExternalFilesDir(null), "lesson/explanation/L002");
        assertTrue(new File(lesson, "data/data").isFile());
        // Tapping download again for the same lesson shows the already-downloaded dialog instead
        // of a new request.
        screen.findViewById(R.id.tvOfflineDownload).performClick();
        assertFalse(Phone.dialogViews("已經下載過這則囉!可於「我的」裡面的「離線收聽」查看現有紀錄。").isEmpty());
        byte[] audio = playOffline(phone, screen, 1, "explanation-L002");
        // Offline listening plays the package on tab 1; the decoded file must start with RIFF, the
        // WAV header.
        assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void aFourthPackageIsRefused() throws Exception {
        Activity screen = open(LEVEL3);
        // Three packages are written to disk as data files holding their lsid, so a fourth
        // download is refused with a dialog and no DownloadManager request.
        for (String lsid : new String[]{"L001", "L003", "L004"}) {
            File data = new File(screen.getExternalFilesDir(null), "lesson/explanation/" + lsid + "/data/data");
            data.getParentFile().mkdirs();
            Files.write(data.toPath(), ("{\"lsid\":\"" + lsid + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        screen.findViewById(R.id.ivMore).performClick();
        screen.findViewById(R.id.tvOfflineDownload).performClick();
        assertFalse(Phone.dialogViews("已經下載滿三則囉!請於「我的」裡面的「離線收聽」刪除現有紀錄才能下載喔。").isEmpty());
        phone.step();
        assertEquals(0, shadowOf(screen.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void aMembersUpgradeOpensTheUpgradePage() throws Exception {
        Activity screen = open(LEVEL1);
        // For the LEVEL1 member, word review asks for an upgrade; confirming reopens a_WebView
        // with a backUrl starting UpgradeVip?lsid=L002.
        screen.findViewById(R.id.tvWordReview).performClick();
        phone.tapDialogButton(screen.getString(R.string.modal_upgrade_confirm));
        phone.waitFor(() -> phone.current() instanceof a_WebView);
        assertTrue(v_ViewManager.GetViewData("a_WebView").getData().getString("backUrl").startsWith("UpgradeVip?lsid=L002"));
    }

    @Test
    public void aGuestsUpgradeGoesToSignIn() throws Exception {
        // A guest who taps the trial banner and register lands on a_Login, with a_TeacherExplain
        // recorded as the sbid of NATIVE_VIEW_DATA.
        Activity screen = open(null);
        screen.findViewById(R.id.tvTrialTimeBanner).performClick();
        phone.tapDialogButton(screen.getString(R.string.register_now));
        phone.waitForScreen(a_Login.class);
        assertEquals("a_TeacherExplain", GlobalData.NATIVE_VIEW_DATA.getSbid());
    }
}
