/*
 * Tests the offline-listening screen a_OfflineListen. Each test signs in U001 through
 * WebViewTest.signedInBuyer, boots the app with Phone, and calls the home bridge's downloadPackage
 * for each package. Phone.completeDownloads then fetches the files into external storage. Tests
 * open the screen from the bridge or, with the network off, from the dialog shown at start. They
 * read only views that are visible on screen, reach the player by reflection through UIFacade, and
 * decrypt the served audio with the app's AES key and IV to compare with the decoded file.
 */
package com.obvoza.zen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obvoza.backend.BackendServer;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.activity.a_OfflineListen;
import com.obvoza.zen.ui.activity.a_WebView;
import com.obvoza.zen.ui.view.v_WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.ApplicationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Offline listening over packages the home bridge downloaded, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OfflineListenTest {
    /**
     * Set by startAndDownload; the offline test replaces it with a second Phone.start.
     */
    private Phone phone;
    /**
     * The home page's JavaScript interface, kept so later steps can call it as the page would.
     */
    private v_WebView bridge;

    @After
    public void restoreBuyer() throws Exception {
        // Teardown is delegated to WebViewTest, whose signedInBuyer setup these tests reuse.
        new WebViewTest().restoreBuyer();
    }

    /** Starts the app signed in as U001 and downloads the packages through the home bridge. */
    private a_WebView startAndDownload(String... packages) throws Exception {
        WebViewTest.signedInBuyer();
        phone = Phone.start();
        a_WebView home = phone.waitForScreen(a_WebView.class);
        WebView page = home.findViewById(R.id.vue_webView);
        bridge = (v_WebView) shadowOf(page).getJavascriptInterface("android");
        // Arguments come in (lsid, type) pairs. For example, ("L003", "essay", "L001", "preview")
        // downloads two packages, and with no arguments nothing is downloaded.
        for (int i = 0; i < packages.length; i += 2) {
            bridge.downloadPackage(WebViewTest.offlinePackage(packages[i], packages[i + 1]));
            // Each package is completed before the next is requested, so files land in argument
            // order.
            Phone.completeDownloads();
        }
        return home;
    }

    /** The page's "offline listening" link. */
    private a_OfflineListen openFromHome() {
        // Opens the screen with an empty JSON object and an empty second argument.
        bridge.openOfflineListen("{}", "");
        return shown(phone.waitForScreen(a_OfflineListen.class));
    }

    private static a_OfflineListen shown(a_OfflineListen listen) {
        // Runs the main looper one simulated second, so posted layout and list binding finish
        // before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return listen;
    }

    /** The person swipes the pager to a tab's page. */
    private static void swipeTo(a_OfflineListen listen, int tab) {
        ((ViewPager) listen.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        shown(listen);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View root, int id) {
        // Collects, depth first, every view with this id that has a visible on-screen rectangle,
        // so views outside the shown rectangle are left out. Index 0 is the first match in tree
        // order.
        List<T> found = new ArrayList<>();
        if (root.getId() == id && root.getGlobalVisibleRect(new Rect()))
            found.add((T) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(views(((ViewGroup) root).getChildAt(i), id));
        return found;
    }

    private static String text(a_OfflineListen listen, int id, int index) {
        // get(index) throws IndexOutOfBoundsException when fewer views show, which fails the test.
        return ((TextView) views(listen.getWindow().getDecorView(), id).get(index)).getText().toString();
    }

    private static MediaPlayer player() throws ReflectiveOperationException {
        // The screen's mediator is registered under the name a_OfflineListen. Its private
        // _mediaPlayer gives tests the playing state and position.
        Object screen = UIFacade.GetInstance().retrieveMediator("a_OfflineListen");
        Field field = screen.getClass().getDeclaredField("_mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(screen);
    }

    /** The audio the backend stand-in serves for a package, decrypted as its format says. */
    private static byte[] served(String lsid, String type) throws Exception {
        // The URL of the first audio entry of the first record in the package description.
        String url = new JSONObject(WebViewTest.offlinePackage(lsid, type)).getJSONArray("record").getJSONObject(0)
                .getJSONArray("audio_url").getJSONObject(0).getString("url");
        // AES in CBC mode with PKCS5 padding. The key and IV are the UTF-8 bytes of app string
        // resources, so they must have valid AES lengths: 16, 24 or 32 bytes for the key and 16
        // for the IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        String key = RuntimeEnvironment.getApplication().getString(R.string.audio_aes_key);
        String iv = RuntimeEnvironment.getApplication().getString(R.string.audio_aes_iv);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // The fetched body is Base64 text that decodes to the ciphertext.
        return cipher.doFinal(Base64.getDecoder().decode(WebViewTest.fetch(url)));
    }

    @Test
    public void offlineStartListsDownloadedPackagesNewestFirst() throws Exception {
        a_WebView home = startAndDownload("L003", "essay", "L004", "explanation", "L002", "explanation", "L001", "preview");
        File older = new File(home.getExternalFilesDir(null), "lesson/explanation/L002");
        // L002 was downloaded after L004, so setting it back a day (86400000 ms) makes the
        // explanation tab's order depend on modification time, not download order.
        older.setLastModified(older.lastModified() - 86400000L);

        WebViewTest.goOffline();
        phone = Phone.start();
        // With the network off, the app starts into a dialog, and its button is found by its text.
        WebViewTest.click(ShadowDialog.getLatestDialog(), "前往離線收聽");
        a_OfflineListen listen = shown(phone.waitForScreen(a_OfflineListen.class));

        TabLayout tabs = listen.findViewById(R.id.tabLayout);
        assertEquals("文章朗讀", tabs.getTabAt(0).getText().toString());
        assertEquals("單字與例句", tabs.getTabAt(3).getText().toString());
        assertEquals("旅行計畫", text(listen, R.id.tvTitle, 0));
        assertEquals("一篇短文，讀懂旅行安排。", text(listen, R.id.tvText, 0));
        // Today's date, from LocalDate's ISO text with dashes turned into slashes.
        assertEquals(java.time.LocalDate.now().toString().replace('-', '/'), text(listen, R.id.tvDate, 0));
        ImageView image = OfflineListenTest.<ImageView>views(listen.getWindow().getDecorView(), R.id.ivLesson).get(0);
        // The image loads asynchronously, so the test waits for a bitmap.
        phone.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        swipeTo(listen, 1);
        assertEquals("商務簡報", text(listen, R.id.tvTitle, 0));
        assertEquals("晨間會議", text(listen, R.id.tvTitle, 1));
        swipeTo(listen, 2);
        // The title wraps onto two lines; removing the newlines compares the joined text.
        assertEquals("咖啡店點餐Ordering Coffee", text(listen, R.id.tvTitle, 0).replace("\n", ""));
        // Reads as the first of the preview's two files.
        assertEquals("1/2", text(listen, R.id.tvDuration, 0));

        // Offline: no edit, and back stays here.
        assertEquals(View.INVISIBLE, listen.findViewById(R.id.tvEdit).getVisibility());
        listen.onBackPressed();
        // step runs whatever the back press posted.
        phone.step();
        assertSame(listen, phone.current());
    }

    @Test
    public void emptyTabShowsTheEmptyPage() throws Exception {
        startAndDownload("L003", "essay");
        a_OfflineListen listen = openFromHome();
        swipeTo(listen, 1);
        ArrayList<View> empty = new ArrayList<>();
        listen.getWindow().getDecorView().findViewsWithText(empty, "目前沒有下載的音檔", View.FIND_VIEWS_WITH_TEXT);
        empty.removeIf(view -> !view.getGlobalVisibleRect(new Rect()));
        assertEquals(1, empty.size());
        assertTrue(views(listen.getWindow().getDecorView(), R.id.tvTitle).isEmpty());
    }

    @Test
    public void essayPlaysTheDecodedAudioAndResumes() throws Exception {
        a_WebView home = startAndDownload("L003", "essay");
        a_OfflineListen listen = openFromHome();
        View play = views(listen.getWindow().getDecorView(), R.id.ivPlayerPlay).get(0);
        play.performClick();
        assertTrue(player().isPlaying());
        // Decoding writes the audio to the cache directory under a name starting essay-L003.
        // Exactly one such file must exist, and it must equal the decrypted served bytes.
        File[] decoded = listen.getCacheDir().listFiles((dir, name) -> name.startsWith("essay-L003"));
        assertEquals(1, decoded.length);
        assertArrayEquals(served("L003", "essay"), Files.readAllBytes(decoded[0].toPath()));

        // Five simulated seconds of play; the shadow player's position advances with the looper
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        play.performClick();
        assertFalse(player().isPlaying());
        int stopped = player().getCurrentPosition();
        // At least 5000 ms, after the five seconds played.
        assertTrue(stopped >= 5000);
        play.performClick();
        assertTrue(player().isPlaying());
        // Resuming continues from the paused position instead of starting over.
        assertEquals(stopped, player().getCurrentPosition());
    }

    @Test
    public void previewPlaysItsFilesInOrder() throws Exception {
        startAndDownload("L001", "preview");
        a_OfflineListen listen = openFromHome();
        // The preview package sits on the third tab, index 2.
        swipeTo(listen, 2);
        View play = views(listen.getWindow().getDecorView(), R.id.ivPlayerPlay).get(0);
        play.performClick();
        assertTrue(player().isPlaying());
        assertEquals("1/2", text(listen, R.id.tvDuration, 0));
        // Paused, a drag of the seek bar sets where play goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        play.performClick();
        SeekBar bar = (SeekBar) views(listen.getWindow().getDecorView(), R.id.seekBar).get(0);
        // The assertion below compares the player position to this progress, so the bar's scale
        // has to match the player's milliseconds.
        int dragged = bar.getMax() / 2;
        bar.setProgress(dragged);
        // setProgress alone does not end a drag; calling onStopTrackingTouch lets the screen act
        // on the new position.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dragged, player().getCurrentPosition());
        // Phone gives every media a length of 60000 ms, so 61 s runs past the first file and play
        // moves on to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("2/2", text(listen, R.id.tvDuration, 0));
        assertTrue(player().isPlaying());
        // Another 61 s passes the second file's end, and with no third file the player stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(player().isPlaying());
    }

    @Test
    public void deleteRemovesThePackageFromDiskListAndBackend() throws Exception {
        a_WebView home = startAndDownload("L003", "essay");
        a_OfflineListen listen = openFromHome();
        TextView edit = listen.findViewById(R.id.tvEdit);
        // Edit mode shows the delete icons and relabels the button.
        edit.performClick();
        shown(listen);
        assertEquals("完成", edit.getText().toString());
        View delete = views(listen.getWindow().getDecorView(), R.id.ivDelete).get(0);
        delete.performClick();
        // Confirms through the dialog's right-hand button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRightName).performClick();
        shown(listen);

        assertFalse(new File(home.getExternalFilesDir(null), "lesson/essay/L003").exists());
        assertTrue(views(listen.getWindow().getDecorView(), R.id.tvTitle).isEmpty());
        JSONObject user = BackendServer.data().user("U001");
        // The backend drops L003 from U001's downloads only once the app's request arrives, so the
        // test waits for it.
        phone.waitFor(() -> !user.optJSONArray("downloads").toString().contains("L003"));
    }

    @Test
    public void backOnlineGoesHome() throws Exception {
        // No packages are needed to open the screen online.
        startAndDownload();
        a_OfflineListen listen = openFromHome();
        listen.onBackPressed();
        phone.waitFor(() -> phone.current() instanceof a_WebView);
        assertTrue(listen.isFinishing());
        WebView page = phone.current().findViewById(R.id.vue_webView);
        ((v_WebView) shadowOf(page).getJavascriptInterface("android")).checkBack("", "onBackUrl");
        assertEquals("onBackUrl('Home')", shadowOf(page).getLastEvaluatedJavascript());
    }
}
