/*
 * Drives the home page's JavaScript bridge "android" to start subscriptions and one-time
 * purchases, then checks three outcomes: the scripts the page receives, the member's act records,
 * and the products in BackendServer's data. Each test first calls home, which creates a new
 * member, starts the Phone, sets BillingSwitch's connection flag and waits until the page has
 * loaded. After that the phone, page and uid fields are shared by every helper. Billing and
 * backend replies arrive later, so each check polls through phone.waitFor. The helpers kept and
 * acts catch JSONException, so they can be called inside those lambdas.
 */
package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingSwitch;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.obvoza.backend.BackendServer;
import com.obvoza.zen.ui.activity.a_WebView;
import com.obvoza.zen.ui.view.v_WebView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.iab.IabUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Subscriptions and one-time purchases from the home page's bridge, on the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The page's subscription request: product id, ptid V001 and price; the paid test expects the
     * backend to store ptid V001.
     */
    private static final String SUBSCRIBE = "{\"android_productid\":\"zen.vip.monthly\",\"ptid\":\"V001\",\"price\":\"290\"}";

    /**
     * Set by home for the running test and read by lastScript and the assertions.
     */
    private Phone phone;
    private WebView page;
    private String uid;

    /**
     * Adds a new account to the backend stand-in's data and saves its cid on the phone, so the
     * app's start signs it in; purchases then change no account that other tests use.
     */
    static String newMember() throws JSONException {
        // The backend is started before its data is read.
        Backend.start();
        JSONArray users = BackendServer.data().root.getJSONArray("users");
        // The uid comes from the user count: with three users the new one is UB4, with cid
        // "cid-UB4".
        String uid = "UB" + (users.length() + 1);
        users.put(new JSONObject().put("uid", uid).put("cid", "cid-" + uid).put("first_name", "買家").put("phone", "")
                .put("country_code", "886").put("email", "").put("birthday", "").put("gid", "").put("ulid", "level1").put("address", ""));
        // home calls this before Phone.start, so the saved cid is already there when the app
        // starts.
        ApplicationState.getInstance(RuntimeEnvironment.getApplication()).saveData("cid", "cid-" + uid);
        return uid;
    }

    /** The user's named list in the backend stand-in's data (empty when none yet). */
    static JSONArray kept(String uid, String name) {
        try {
            // A user who has never had this list gets a new empty array, so callers can take
            // length() at once.
            JSONArray list = BackendServer.data().user(uid).optJSONArray(name);
            return list == null ? new JSONArray() : list;
        } catch (JSONException e) {
            // Turned into an unchecked error so lambdas passed to phone.waitFor need not declare
            // JSONException.
            throw new AssertionError(e);
        }
    }

    /** The comments of the user's history_user_act records, one a line. */
    static String acts(String uid) {
        StringBuilder comments = new StringBuilder();
        // kept is read again on each pass. Two records give "打開付費\n取消付費\n", and no records give
        // "".
        for (int i = 0; i < kept(uid, "acts").length(); i++)
            comments.append(kept(uid, "acts").optJSONObject(i).optString("comment")).append('\n');
        return comments.toString();
    }

    /** The app's start with a new member signed in, up to home with billing connected (unless it fails). */
    private v_WebView home(boolean connects) throws JSONException {
        uid = newMember();
        phone = Phone.start();
        // When the connection fails, IsReady has nothing to wait for, so home runs ten plain phone
        // steps instead.
        BillingSwitch.setConnectionFails(!connects);
        page = phone.waitForScreen(a_WebView.class).findViewById(R.id.vue_webView);
        // The bridge object is read only after the page's first load.
        phone.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        if (connects)
            phone.waitFor(() -> IabUtil.getInstance().IsReady());
        else
            for (int i = 0; i < 10; i++)
                phone.step();
        return (v_WebView) shadowOf(page).getJavascriptInterface("android");
    }

    private String lastScript() {
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // An empty string lets the startsWith and equals checks in waitFor run before any script
        // has been evaluated.
        return script == null ? "" : script;
    }

    @Test
    public void unpaidSubscriptionRecordsTheCancelAndAnswersThePage() throws Exception {
        home(true).iabSubscribeVue(SUBSCRIBE, "onSubscribed");
        phone.waitFor(() -> lastScript().startsWith("onSubscribed('"));
        // The argument is cut out by dropping the 14-character prefix "onSubscribed('" and the two
        // closing characters "')". For example, "onSubscribed('abc')" gives "abc". The argument is
        // Base64 of URL-encoded JSON.
        String sent = lastScript().substring("onSubscribed('".length(), lastScript().length() - 2);
        JSONObject error = new JSONObject(URLDecoder.decode(new String(Base64.decode(sent, Base64.NO_WRAP)), "UTF-8"));
        assertEquals("IEC011", error.getString("errorCode"));
        // An unpaid subscription leaves exactly two records: the opening and the cancel.
        phone.waitFor(() -> acts(uid).equals("打開付費\n取消付費\n"));
    }

    @Test
    public void paidSubscriptionIsCheckedByTheBackendAndAnswersY() throws Exception {
        v_WebView bridge = home(true);
        BillingSwitch.setPaid(true);
        bridge.iabSubscribeVue(SUBSCRIBE, "onSubscribed");
        // A paid subscription answers the literal 'Y' once the backend has stored the product with
        // its order number.
        phone.waitFor(() -> lastScript().equals("onSubscribed('Y')"));
        JSONObject owned = kept(uid, "products").getJSONObject(0);
        assertEquals("V001", owned.getString("ptid"));
        assertEquals("subscription", owned.getString("iap_type"));
        assertTrue(owned.getString("order_no").startsWith("GPA."));
        assertTrue(acts(uid).contains("完成付費，訂單ID:GPA."));
    }

    @Test
    public void refusedSubscriptionCheckAnswersTheSubscriptionsCallback() throws Exception {
        v_WebView bridge = home(true);
        BillingSwitch.setPaid(true);
        // Play sells it, but the backend knows no such subscription.
        bridge.iabSubscribeVue("{\"android_productid\":\"zen.vip.weekly\",\"ptid\":\"V009\",\"price\":\"90\"}", "onSubscribed");
        phone.waitFor(() -> lastScript().startsWith("onSubscribed('"));
        assertEquals("onSubscribed('查無此商品')", lastScript());
        assertEquals(0, kept(uid, "products").length());
    }

    @Test
    public void subscriptionWithoutProductIdRecordsTheFailure() throws Exception {
        home(true).iabSubscribeVue("{\"android_productid\":\"\",\"ptid\":\"V001\",\"price\":\"290\"}", "onSubscribed");
        // An empty product id records the failure text in place of a cancel. The callback's
        // payload, decoded the same way, carries IER006.
        phone.waitFor(() -> acts(uid).equals("打開付費\nSubscriptionid is not found.\n"));
        String sent = lastScript().substring("onSubscribed('".length(), lastScript().length() - 2);
        assertTrue(URLDecoder.decode(new String(Base64.decode(sent, Base64.NO_WRAP)), "UTF-8").contains("\"errorCode\":\"IER006\""));
    }

    @Test
    public void unpaidOneTimePurchaseEndsWithTheCancelRecord() throws Exception {
        home(true).iabPurchaseVue("{\"android_productid\":\"zen.course.p002\"}", "onBought");
        // The unpaid one-time path ends with the same two records as the subscription path.
        phone.waitFor(() -> acts(uid).equals("打開付費\n取消付費\n"));
        // The code answers only a subscription's callback.
        assertFalse(lastScript().contains("onBought"));
    }

    @Test
    public void paidOneTimePurchaseIsConsumedBeforeTheNextOne() throws Exception {
        v_WebView bridge = home(true);
        BillingSwitch.setPaid(true);
        bridge.iabPurchaseVue("{\"android_productid\":\"zen.course.p002\"}", "onBought");
        phone.waitFor(() -> acts(uid).contains("完成付費"));
        bridge.iabPurchaseVue("{\"android_productid\":\"zen.course.p002\"}", "onBought");
        // Splitting at the marker gives three pieces once it occurs twice: "a完成付費b完成付費c" gives a,
        // b and c.
        phone.waitFor(() -> acts(uid).split("完成付費").length == 3);
        // The phone's store now holds only the second purchase.
        List<Purchase> owned = new ArrayList<>();
        // A second client asks the store for its in-app purchases. Its callback fills owned, so
        // the test waits until the list is no longer empty.
        BillingClient store = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
                store.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (queried, purchases) -> owned.addAll(purchases));
            }

            public void onBillingServiceDisconnected() {
            }
        });
        phone.waitFor(() -> !owned.isEmpty());
        // Only one purchase is held even though two were bought, so the first was consumed before
        // the second.
        assertEquals(1, owned.size());
        assertTrue(acts(uid).endsWith("完成付費，訂單ID:" + owned.get(0).getOrderId() + "\n"));
        // The home page's purchases go to the subscription check, which takes no course.
        assertEquals(0, kept(uid, "products").length());
    }

    @Test
    public void failingConnectionShowsTheAlertWhenBuying() throws Exception {
        home(false).iabSubscribeVue(SUBSCRIBE, "onSubscribed");
        // One step is enough for the alert to show.
        phone.step();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(texts(alert.getWindow().getDecorView()).startsWith("錯誤回報\n您目前的手機系統不支援"));
        // With no connection nothing is recorded.
        assertEquals("", acts(uid));
    }

    /**
     * Gathers the view tree's texts depth first, one per line, whatever their visibility.
     */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView)
            all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
