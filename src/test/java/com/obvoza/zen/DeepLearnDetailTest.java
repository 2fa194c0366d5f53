/*
 * Drives the course detail screen from app start under Robolectric. Each test starts the app
 * through Phone, waits for the home WebView to load, and calls the page's "android" JavaScript
 * bridge to open a detail by ptid. It then checks the filled fields, the preview player, the
 * purchase flows, back navigation and the embedded page's request cache. The fields phone, home,
 * detail and uid are set by open and read by text, tap and homePage, so a test must open a screen
 * before using them. Member data is checked through PurchaseTest, keyed by uid.
 */
package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingSwitch;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obvoza.zen.ui.activity.a_DeepLearnDetail;
import com.obvoza.zen.ui.activity.a_Login;
import com.obvoza.zen.ui.activity.a_WebView;
import com.obvoza.zen.ui.view.v_WebView;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.iab.IabUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The course detail screen, opened from the home page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class DeepLearnDetailTest {
    private Phone phone;
    /**
     * Replaced by homePage with each newer home activity the app opens, so the next homePage call
     * waits for yet another instance.
     */
    private a_WebView home;
    private a_DeepLearnDetail detail;
    /**
     * Empty for a guest; for a member it is the id from PurchaseTest.newMember, used to look up
     * that member's kept data and acts.
     */
    private String uid;

    /** From the app's start (as a new member, or as a guest) to the detail of ptid, filled. */
    private a_DeepLearnDetail open(boolean member, String ptid) throws Exception {
        // The member is created before Phone.start, so the app starts with that account in place.
        uid = member ? PurchaseTest.newMember() : "";
        phone = Phone.start();
        home = phone.waitForScreen(a_WebView.class);
        WebView page = home.findViewById(R.id.vue_webView);
        // The bridge is fetched only after the home page has loaded a URL, so the home screen has
        // finished setting up its WebView first.
        phone.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        v_WebView bridge = (v_WebView) shadowOf(page).getJavascriptInterface("android");
        // Type "open" with backUrl "DeepLearn" is what backWithTypeOpenReturnsToTheOpeningPage
        // expects back as show('DeepLearn').
        bridge.openDeepLearnDetail("{\"ptid\":\"" + ptid + "\",\"backUrl\":\"DeepLearn\",\"mode\":\"vue\",\"type\":\"open\"}", "");
        detail = phone.waitForScreen(a_DeepLearnDetail.class);
        // A non-empty title marks that the course data has arrived; callers read the other fields
        // only after this.
        phone.waitFor(() -> !text(R.id.tvTitle).isEmpty());
        return detail;
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        // The single step runs the work the click posted, so assertions right after tap see its
        // effects.
        detail.findViewById(id).performClick();
        phone.step();
    }

    private static String url(String path) {
        // For example, url("/#/CustomEdit?ptid=P002") is the exact address the embedded WebView is
        // expected to load.
        return "http://" + RuntimeEnvironment.getApplication().getString(R.string.vue_domain) + path;
    }

    @Test
    public void detailFillsAndLoadsTheEmbeddedPage() throws Exception {
        open(true, "P002");
        assertEquals("深度學習：旅行與商務", text(R.id.tvTitle));
        assertEquals("NT$ 390", text(R.id.tvPrice));
        assertEquals("2堂課，共45分鐘", text(R.id.tvLessons));
        assertEquals("英文入門：日常會話", text(R.id.tvProduct1));
        assertEquals("旅遊英文 30 天", text(R.id.tvProduct2));
        // P002 has two related courses, so the third slot is hidden rather than left empty.
        assertEquals(View.GONE, detail.findViewById(R.id.tvProduct3).getVisibility());
        WebView embedded = detail.findViewById(R.id.webView);
        assertEquals(url("/#/CustomEdit?ptid=P002"), shadowOf(embedded).getLastLoadedUrl());
        // The banner comes as Base64 from the REST image call.
        ImageView banner = detail.findViewById(R.id.ivBanner);
        // The drawable is set only after the image call returns and is decoded, so the test waits
        // for it.
        phone.waitFor(() -> banner.getDrawable() != null);
        // Opening the detail records a course event for the member asynchronously; the first entry
        // is read only once one exists.
        phone.waitFor(() -> PurchaseTest.kept(uid, "course_events").length() > 0);
        assertEquals("P002", PurchaseTest.kept(uid, "course_events").getJSONObject(0).getString("ptid"));
    }

    @Test
    public void previewPlaysTheTokenizedUrl() throws Exception {
        open(false, "P002");
        PlayerView playerView = detail.findViewById(R.id.player_view);
        // The player gets its item only after the preview address is fetched, so the test waits
        // for it.
        phone.waitFor(() -> playerView.getPlayer().getCurrentMediaItem() != null);
        MediaItem item = playerView.getPlayer().getCurrentMediaItem();
        String uri = item.localConfiguration.uri.toString();
        // The pattern requires P002's HLS playlist with a token of word characters; the message
        // argument shows the actual uri when it fails.
        assertTrue(uri, uri.matches("http://.*/media/hls/c_P002\\.m3u8\\?token=\\w+"));
    }

    @Test
    public void relatedCourseReloadsTheDetail() throws Exception {
        open(false, "P002");
        // The same activity reloads in place, so detail still points at the screen whose title
        // changes to course P001's.
        tap(R.id.tvProduct1);
        phone.waitFor(() -> text(R.id.tvTitle).equals("英文入門：日常會話"));
        WebView embedded = detail.findViewById(R.id.webView);
        assertEquals(url("/#/CustomEdit?ptid=P001"), shadowOf(embedded).getLastLoadedUrl());
        // P001 is the free course that freeCourseIsClaimedAndThenShowsAsOwned claims.
        assertEquals("NT$ 0", text(R.id.tvPrice));
        // The footer's tabs open the home page's sections.
        tap(R.id.tvMine);
        assertEquals("show('Mine')", homePage());
    }

    @Test
    public void guestBuyOpensLogin() throws Exception {
        open(false, "P002");
        tap(R.id.ivBuy);
        // Read directly after tap, because tap has already stepped the looper that shows the
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("想要體驗更多內容，立即註冊會員免費體驗三日", ((TextView) dialog.findViewById(R.id.textView3)).getText().toString());
        dialog.findViewById(R.id.button2).performClick();
        phone.waitForScreen(a_Login.class);
    }

    /** The page the home screen (opened again by the app) is told to show, as the page asks for it. */
    private String homePage() {
        // The app opens a new home activity instead of reusing home, so the wait is for a
        // different instance from the one last seen.
        phone.waitFor(() -> phone.current() instanceof a_WebView && phone.current() != home);
        home = (a_WebView) phone.current();
        WebView page = home.findViewById(R.id.vue_webView);
        phone.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        ((v_WebView) shadowOf(page).getJavascriptInterface("android")).checkBack("", "show");
        phone.step();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void freeCourseIsClaimedAndThenShowsAsOwned() throws Exception {
        open(true, "P001");
        tap(R.id.ivBuy);
        // The claim dialog appears only after the claim request returns, so the test waits for
        // both the dialog and its text view.
        phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textView3) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("免費課程立即體驗", ((TextView) dialog.findViewById(R.id.textView3)).getText().toString());
        // The claim is stored in the member's products before the dialog is dismissed.
        assertEquals("P001", PurchaseTest.kept(uid, "products").getJSONObject(0).getString("ptid"));
        dialog.findViewById(R.id.button2).performClick();
        // The target carries a native route back to this detail for P001, followed by its backUrl.
        assertTrue(homePage().startsWith("show('MyCoursesDetail?ptid=P001&native=deep_learn_detail?ptid=P001&backUrl="));

        // Opened again, the course is the user's own: buying goes straight to the course.
        v_WebView bridge = (v_WebView) shadowOf((WebView) home.findViewById(R.id.vue_webView)).getJavascriptInterface("android");
        bridge.openDeepLearnDetail("{\"ptid\":\"P001\"}", "");
        detail = phone.waitForScreen(a_DeepLearnDetail.class);
        phone.waitFor(() -> !text(R.id.tvTitle).isEmpty());
        // The latest dialog is kept so that the check below can show that buying an owned course
        // opens no new dialog.
        Dialog claimDialog = ShadowDialog.getLatestDialog();
        tap(R.id.ivBuy);
        assertTrue(homePage().startsWith("show('MyCoursesDetail?ptid=P001&native=deep_learn_detail?ptid=P001&backUrl="));
        assertEquals(claimDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backWithTypeOpenReturnsToTheOpeningPage() throws Exception {
        open(false, "P002");
        // With type "open", back goes to the backUrl given when the detail was opened.
        detail.onBackPressed();
        assertEquals("show('DeepLearn')", homePage());
        assertTrue(detail.isFinishing() || detail.isDestroyed());
    }

    @Test
    public void backWithTypeBackReturnsWhereTheEncodedPageSays() throws Exception {
        phone = Phone.start();
        home = phone.waitForScreen(a_WebView.class);
        WebView page = home.findViewById(R.id.vue_webView);
        phone.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // NO_WRAP keeps the encoding on one line, so it can sit inside the JSON string without a
        // line break.
        String earlier = android.util.Base64.encodeToString(
                "{\"ptid\":\"P003\",\"backUrl\":\"Mine\",\"mode\":\"vue\",\"type\":\"open\"}".getBytes(), android.util.Base64.NO_WRAP);
        ((v_WebView) shadowOf(page).getJavascriptInterface("android"))
                .openDeepLearnDetail("{\"type\":\"back\",\"backUrl\":\"" + earlier + "\"}", "");
        // With type "back", the detail decodes the earlier request and opens P003; its own backUrl
        // "Mine" is then used on back.
        detail = phone.waitForScreen(a_DeepLearnDetail.class);
        phone.waitFor(() -> text(R.id.tvTitle).equals("旅遊英文 30 天"));
        detail.onBackPressed();
        assertEquals("show('Mine')", homePage());
    }

    @Test
    public void unpaidPurchaseRecordsTheCancel() throws Exception {
        open(true, "P002");
        // The test waits for the billing helper to report ready before tapping buy.
        phone.waitFor(() -> IabUtil.getInstance().IsReady());
        tap(R.id.ivBuy);
        // Both entries, opening and then cancelling the payment, must be logged in this order,
        // each ending in a newline.
        phone.waitFor(() -> PurchaseTest.acts(uid).equals("打開付費\n取消付費\n"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // texts lists the dialog's texts one per line: the error code, the message and the button.
        assertEquals("IEC011\nTransaction was canceled by the user.\n確認\n", PurchaseTest.texts(alert.getWindow().getDecorView()));
    }

    @Test
    public void paidPurchaseIsVerifiedRecordedAndOwned() throws Exception {
        open(true, "P002");
        phone.waitFor(() -> IabUtil.getInstance().IsReady());
        PlayerView playerView = detail.findViewById(R.id.player_view);
        phone.waitFor(() -> playerView.getPlayer().getCurrentMediaItem() != null);
        MediaItem before = playerView.getPlayer().getCurrentMediaItem();
        // With setPaid(true) the payment completes, whereas unpaidPurchaseRecordsTheCancel leaves
        // it unset and ends cancelled.
        BillingSwitch.setPaid(true);
        tap(R.id.ivBuy);
        // The detail reloads once the purchase is recorded; its preview gets a new token.
        phone.waitFor(() -> playerView.getPlayer().getCurrentMediaItem() != before);
        JSONObject owned = PurchaseTest.kept(uid, "products").getJSONObject(0);
        assertEquals("P002", owned.getString("ptid"));
        assertEquals("buyout", owned.getString("iap_type"));
        assertTrue(owned.getString("order_no").startsWith("GPA."));
        assertTrue(PurchaseTest.acts(uid).contains("深度學習訂購成功，訂單編號: GPA."));
        // Reloaded as owned: buying now opens the course.
        tap(R.id.ivBuy);
        // The "&" after the ptid makes sure the target is P002 exactly and not another ptid
        // starting with P002.
        assertTrue(homePage().startsWith("show('MyCoursesDetail?ptid=P002&"));
    }

    @Test
    public void embeddedPageCachesItsScripts() throws Exception {
        open(false, "P002");
        WebView embedded = detail.findViewById(R.id.webView);
        WebViewClient client = shadowOf(embedded).getWebViewClient();
        // A minimal request for a script on the page's host: a GET that is not for the main frame,
        // with no headers.
        WebResourceRequest script = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url("/app.js")); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // As the page's engine asks: the first request makes the cache folder, the second fills it.
        assertNull(client.shouldInterceptRequest(embedded, script));
        assertNull(client.shouldInterceptRequest(embedded, script));
        WebResourceResponse cached = client.shouldInterceptRequest(embedded, script);
        // The third call is the first to return a cached response, and the test checks its body
        // mentions the requested file.
        assertEquals("application/json", cached.getMimeType());
        String body = new String(cached.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("app.js"));
    }

    @Test
    public void backLeavesFullScreenBeforeLeavingTheDetail() throws Exception {
        open(false, "P002");
        // Entering full screen turns the screen landscape and hides the footer.
        tap(R.id.exo_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, detail.getRequestedOrientation());
        assertEquals(View.GONE, detail.findViewById(R.id.includeFooter).getVisibility());
        // The first back only leaves full screen: the orientation returns to portrait, the footer
        // shows again and the detail stays current.
        detail.onBackPressed();
        phone.step();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, detail.getRequestedOrientation());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.includeFooter).getVisibility());
        assertEquals(detail, phone.current());
    }
}
