package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.activity.a_AllExplanation;
import com.obvoza.zen.ui.activity.a_WebView;
import com.obvoza.zen.ui.view.v_WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The word and sentence explanation pages, opened from home through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AllExplanationTest {
    /**
     * The running app; it is set by openWord or by the test itself before openSentence is called.
     */
    private Phone phone;

    private a_AllExplanation openWord(String lwid) {
        Phone[] started = new Phone[1];
        // VideoLessonTest.home starts the app, puts its Phone in started[0] and returns the
        // bridge, which gets a JSON payload such as {"lwid":"W003"}.
        VideoLessonTest.home(started).openAllExplanationWord("{\"lwid\":\"" + lwid + "\"}", "");
        phone = started[0];
        a_AllExplanation page = phone.waitForScreen(a_AllExplanation.class);
        // The screen appears before its data, so waiting only for the screen could read empty text
        // views.
        phone.waitFor(() -> text(page, R.id.tvName).length() > 0);
        return page;
    }

    /**
     * Uses the phone field, so phone must already hold the Phone that home belongs to.
     */
    private a_AllExplanation openSentence(v_WebView home, String lssid) {
        home.openAllExplanationSentence("{\"lssid\":\"" + lssid + "\"}", "");
        a_AllExplanation page = phone.waitForScreen(a_AllExplanation.class);
        phone.waitFor(() -> text(page, R.id.tvName).length() > 0);
        return page;
    }

    private static String text(a_AllExplanation page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The keyword colour's spans of a text view. */
    private static ForegroundColorSpan[] keywords(a_AllExplanation page, int id) {
        // The cast assumes the page set styled text; getSpans then collects every
        // foreground-colour span over the whole text.
        Spanned text = (Spanned) ((TextView) page.findViewById(id)).getText();
        return text.getSpans(0, text.length(), ForegroundColorSpan.class);
    }

    @Test
    public void wordPageFillsFromTheStandIn() {
        a_AllExplanation page = openWord("W003");
        assertEquals("meeting", text(page, R.id.tvName));
        assertEquals("/ˈmiː.tɪŋ/", text(page, R.id.tvPhonetic));
        assertEquals("n.", text(page, R.id.tvCode1));
        assertEquals("名詞", text(page, R.id.tvCodeName1));
        assertEquals("The meeting starts at nine.", text(page, R.id.tvSentenceName1));
        // The sentence has exactly one coloured keyword span.
        assertEquals(1, keywords(page, R.id.tvSentenceName1).length);
        assertEquals("會議九點開始。", text(page, R.id.tvSentenceDescription1));
        assertEquals("動詞", text(page, R.id.tvCodeName2));
        assertEquals("We are meeting a client today.", text(page, R.id.tvSentenceName2));
        // The second sentence has a clip, so its speaker is shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivSpeakerSentence2).getVisibility());
    }

    @Test
    public void sentencePageFillsFromTheStandIn() {
        Phone[] started = new Phone[1];
        v_WebView home = VideoLessonTest.home(started);
        phone = started[0];
        // Here the bridge is kept, so openSentence is used on it directly after phone is set.
        a_AllExplanation page = openSentence(home, "S001");
        assertEquals("I would like a cup of coffee, please.", text(page, R.id.tvName));
        assertEquals("我想要一杯咖啡，謝謝。", text(page, R.id.tvDescription));
        assertEquals("would like 比 want 更有禮貌，點餐時常用。", text(page, R.id.tvExplanation));
        // The explanation's <span class="dic_gcolor"> goes through HtmlTagHandler and SpanTag.
        ForegroundColorSpan keyword = keywords(page, R.id.tvExplanation)[0];
        assertEquals(page.getColor(R.color.span_tag_dic_gcolor), keyword.getForegroundColor());
        Spanned explanation = (Spanned) ((TextView) page.findViewById(R.id.tvExplanation)).getText();
        // The span's start and end cover exactly the words inside the span tag, "would like".
        assertEquals("would like", explanation.subSequence(explanation.getSpanStart(keyword), explanation.getSpanEnd(keyword)).toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnCollect).getVisibility());
    }

    @Test
    public void speakersPlayTheTokenizedClips() throws Exception {
        a_AllExplanation page = openWord("W003");
        // Fetched before the click so the same player object can be watched as clips change.
        MediaPlayer clips = clipPlayer();
        page.findViewById(R.id.ivSpeakerName).performClick();
        phone.waitFor(() -> shadowOf(clips).getState() == ShadowMediaPlayer.State.STARTED);
        // The source must end in w_meeting.m3u8 with a token query of word characters; on failure,
        // the message shows the actual source.
        assertTrue(VideoLessonTest.source(clips), VideoLessonTest.source(clips).matches(".*/media/hls/w_meeting\\.m3u8\\?token=\\w+"));

        page.findViewById(R.id.ivSpeakerSentence2).performClick();
        // The same player is reused for the sentence clip, so the test waits for its source to
        // change rather than for a new player.
        phone.waitFor(() -> VideoLessonTest.source(clips).contains("/media/hls/s_meeting2.m3u8?token="));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(clips).getState());
    }

    private static MediaPlayer clipPlayer() throws Exception {
        // Reads the mediator's private player field through reflection; the mediator is looked up
        // under the screen's name in UIFacade.
        Object mediator = UIFacade.GetInstance().retrieveMediator("a_AllExplanation");
        Field field = mediator.getClass().getDeclaredField("_mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(mediator);
    }

    @Test
    public void collectAndUncollectAreKeptInTheStandIn() {
        a_AllExplanation word = openWord("W003");
        word.findViewById(R.id.btnCollect).performClick();
        // The list can be absent before the first collect, so null is checked before its length.
        phone.waitFor(() -> VideoLessonTest.userList("collect_words") != null && VideoLessonTest.userList("collect_words").length() == 1);
        assertEquals("W003", VideoLessonTest.userList("collect_words").optString(0));
        VideoLessonTest.waitForIcon(phone, word.findViewById(R.id.btnCollect), R.drawable.img023_1);
        word.findViewById(R.id.btnCollect).performClick();
        phone.waitFor(() -> VideoLessonTest.userList("collect_words").length() == 0);

        // Back from the word page returns to a_WebView. Its bridge is then taken from the web
        // view's JavaScript interface named "android", since the first home reference was not
        // kept.
        word.onBackPressed();
        v_WebView home = (v_WebView) shadowOf((WebView) phone.waitForScreen(a_WebView.class).findViewById(R.id.vue_webView))
                .getJavascriptInterface("android");
        a_AllExplanation sentence = openSentence(home, "S002");
        sentence.findViewById(R.id.btnCollect).performClick();
        phone.waitFor(() -> VideoLessonTest.userList("collect_sentences") != null && VideoLessonTest.userList("collect_sentences").length() == 1);
        assertEquals("S002", VideoLessonTest.userList("collect_sentences").optString(0));
        VideoLessonTest.waitForIcon(phone, sentence.findViewById(R.id.btnCollect), R.drawable.img023_1);
        sentence.findViewById(R.id.btnCollect).performClick();
        phone.waitFor(() -> VideoLessonTest.userList("collect_sentences").length() == 0);
    }

    @Test
    public void backReturnsHome() {
        a_AllExplanation page = openWord("W001");
        page.findViewById(R.id.btnBack).performClick();
        phone.waitForScreen(a_WebView.class);
        // The explanation page is finishing, not just hidden under home.
        assertTrue(page.isFinishing());
    }

    /** A guest (no saved account) sees the sentence page without its collect button. */
    @Test
    public void guestsSeeNoSentenceCollect() {
        // The Phone is started directly rather than through VideoLessonTest.home.
        phone = Phone.start();
        WebView webView = phone.waitForScreen(a_WebView.class).findViewById(R.id.vue_webView);
        a_AllExplanation page = openSentence((v_WebView) shadowOf(webView).getJavascriptInterface("android"), "S001");
        assertEquals(View.GONE, page.findViewById(R.id.btnCollect).getVisibility());
    }
}
