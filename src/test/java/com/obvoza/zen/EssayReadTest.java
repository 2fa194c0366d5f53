/*
 * Tests the essay reading screen that the home bridge's openEssayRead opens for lesson L003. It
 * reuses TeacherExplainTest's helpers to open the lesson, advance playback time, read paragraph
 * lines, tap words and query kept user data. The cid constants LEVEL1 and LEVEL3 choose the user's
 * level. Level 1 stops at a 20-second trial and has no offline download, while level 3 plays to
 * completion and can collect and download. Playback is observed through GlobalData.MUSIC_BINDER.
 * Data kept for U001 lasts across tests in the JVM, so tests that add completions or downloads
 * remove them.
 */
package com.obvoza.zen;

import static com.obvoza.zen.TeacherExplainTest.LEVEL1;
import static com.obvoza.zen.TeacherExplainTest.LEVEL3;
import static com.obvoza.zen.TeacherExplainTest.has;
import static com.obvoza.zen.TeacherExplainTest.kept;
import static com.obvoza.zen.TeacherExplainTest.line;
import static com.obvoza.zen.TeacherExplainTest.play;
import static com.obvoza.zen.TeacherExplainTest.tapWord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvoza.backend.BackendServer;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.activity.a_EssayRead;
import com.obvoza.zen.ui.expansion.ReadingClick;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** a_EssayRead from the home bridge's openEssayRead against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EssayReadTest {
    /**
     * Set by open or by openScreen; the shared helpers are handed it for their waits.
     */
    Phone phone;

    Activity open(String cid) throws Exception {
        // The screen is opened for lesson L003 as the given cid's user, and open returns the
        // activity current afterwards.
        phone = TeacherExplainTest.openLesson(cid, "openEssayRead", a_EssayRead.class, "L003");
        return phone.current();
    }

    @Test
    public void pageFillsAndTheAudioLoads() throws Exception {
        Activity screen = open(LEVEL3);
        assertEquals("旅行計畫", ((TextView) screen.findViewById(R.id.tvLessonName)).getText().toString());
        assertEquals("中級", ((TextView) screen.findViewById(R.id.tvEnglishLevel)).getText().toString());
        assertEquals("We will travel to Tokyo next month.", line(screen, 0).getText().toString());
        assertEquals("原文出處", ((TextView) screen.findViewById(R.id.tvOriginalSource)).getText().toString());
        // The 60-second audio is loaded but does not start until play is tapped.
        assertEquals(60000, GlobalData.MUSIC_BINDER.getDuration());
        assertFalse(GlobalData.MUSIC_BINDER.isPlaying());
    }

    @Test
    public void theLoopHighlightsTheParagraphForThePositionAndCompletes() throws Exception {
        Activity screen = open(LEVEL3);
        screen.findViewById(R.id.ivPlay).performClick();
        play(Duration.ofMillis(7500));
        // 7500 ms shows as 00:07 because the partial second is dropped; the seek bar counts
        // milliseconds.
        assertEquals("00:07", ((TextView) screen.findViewById(R.id.nowDuration)).getText().toString());
        assertTrue(((SeekBar) screen.findViewById(R.id.largeSeekBar)).getProgress() >= 7000);
        Spanned second = (Spanned) line(screen, 1).getText();
        // At 7.5 s the second paragraph carries ReadingClick spans, which mark it as the
        // highlighted one.
        assertTrue(second.getSpans(0, second.length(), ReadingClick.class).length > 0);
        // Forward moves the position on, so half a second later the third paragraph is the
        // highlighted one.
        screen.findViewById(R.id.ivForward).performClick();
        play(Duration.ofMillis(500));
        Spanned third = (Spanned) line(screen, 2).getText();
        assertTrue(third.getSpans(0, third.length(), ReadingClick.class).length > 0);
        // After enough further time the lesson is recorded as completed in U001's kept data.
        play(Duration.ofSeconds(32));
        phone.waitFor(() -> has(kept("U001", "completed_lessons"), "L003"));
        // The stand-in's data outlives this test in the JVM; other screens' tests count on no completion.
        BackendServer.data().user("U001").remove("completed_lessons");
    }

    @Test
    public void aLevel1UserStopsAtTheTrialLimit() throws Exception {
        Activity screen = open(LEVEL1);
        assertEquals(View.GONE, screen.findViewById(R.id.tvOfflineDownload).getVisibility());
        screen.findViewById(R.id.ivPlay).performClick();
        play(Duration.ofSeconds(21));
        assertFalse(GlobalData.MUSIC_BINDER.isPlaying());
        // Playback stops at exactly 20000 ms even though 21 s were played: that is the trial
        // limit.
        assertEquals(20000, GlobalData.MUSIC_BINDER.getPlayPosition());
        // Pressing play again at the limit does not resume playback.
        screen.findViewById(R.id.ivPlay).performClick();
        play(Duration.ofSeconds(1));
        assertFalse(GlobalData.MUSIC_BINDER.isPlaying());
    }

    @Test
    public void twoWordTapsInARowBothReachATranslation() throws Exception {
        Activity screen = open(LEVEL3);
        tapWord(line(screen, 2), "guide");
        phone.waitFor(() -> !Phone.dialogViews("指南").isEmpty());
        // The first dialog is dismissed and the looper stepped before the second tap, so the
        // second translation comes from a new tap.
        ShadowDialog.getLatestDialog().dismiss();
        phone.step();
        tapWord(line(screen, 0), "month");
        phone.waitFor(() -> !Phone.dialogViews("月").isEmpty());
    }

    @Test
    public void earlyTapsAndAPauseLeaveTheScreenWorking() throws Exception {
        // openScreen is used instead of open, and the screen is passed to the shared helper that
        // taps early, then pauses and resumes.
        phone = TeacherExplainTest.openScreen(LEVEL3, "openEssayRead", a_EssayRead.class, "L003");
        TeacherExplainTest.earlyTapsThenPauseAndResume(phone, phone.current());
    }

    @Test
    public void aWordCardPlaysItsWordAndTheSentencePageLinksBackHere() throws Exception {
        Activity screen = open(LEVEL3);
        tapWord(line(screen, 0), "travel");
        phone.waitFor(() -> !Phone.dialogViews("/ˈtræv.əl/").isEmpty());
        View card = Phone.dialogViews("/ˈtræv.əl/").get(0).getRootView();
        // The helper taps the card's speaker twice before any reply arrives, checking the
        // activity's field named "mediaPlayer".
        TeacherExplainTest.twoSpeakerTapsBeforeTheReplies(phone, "a_EssayRead", "mediaPlayer", card.findViewById(R.id.ivSpeaker));
        ShadowDialog.getLatestDialog().dismiss();
        // As the sentence icon of a line does.
        com.obvoza.zen.ui.UIFacade.getInstance().sendNotification("a_EssayRead_open_sentence_popup", "S003");
        phone.waitFor(() -> phone.current() instanceof com.obvoza.zen.ui.activity.a_WebView);
        assertTrue(com.obvoza.zen.ui.view.v_ViewManager.GetViewData("a_WebView").getData().getString("backUrl")
                .contains("&native=essay_read?lsid=L003&"));
    }

    @Test
    public void collectIsKept() throws Exception {
        Activity screen = open(LEVEL3);
        screen.findViewById(R.id.btnCollect).performClick();
        // Collect counts only when the kept list holds L003 and the button shows the img023_1
        // drawable.
        phone.waitFor(() -> has(kept("U001", "collect_lessons"), "L003")
                && shadowOf(((ImageView) screen.findViewById(R.id.btnCollect)).getDrawable()).getCreatedFromResId() == R.drawable.img023_1);
        // A second tap removes the lesson from the kept list again.
        screen.findViewById(R.id.btnCollect).performClick();
        phone.waitFor(() -> !has(kept("U001", "collect_lessons"), "L003"));
    }

    @Test
    public void aLevel3DownloadLeavesAPackageThatOfflineListeningDecodes() throws Exception {
        Activity screen = open(LEVEL3);
        // The stand-in keeps the downloads of earlier tests in this JVM.
        BackendServer.data().user("U001").remove("downloads");
        screen.findViewById(R.id.ivMore).performClick();
        screen.findViewById(R.id.tvOfflineDownload).performClick();
        DownloadManager manager = screen.getSystemService(DownloadManager.class);
        // Exactly one download request must reach DownloadManager.
        phone.waitFor(() -> shadowOf(manager).getRequestCount() == 1);
        // The downloads are finished and the looper stepped, so the package is in place before
        // offline play.
        Phone.completeDownloads();
        phone.step();
        byte[] audio = TeacherExplainTest.playOffline(phone, screen, 0, "essay-L003");
        // Offline play decodes the first item of the "essay-L003" package, and the result must
        // begin with the RIFF header.
        assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
    }
}
