/*
 * Drives the sign-in screen end to end under Robolectric. Each test boots the app through Phone
 * and opens a_Login by calling the home page's JavaScript bridge. It then acts as the person would
 * and reads BackendServer's data to learn the SMS code and to check the accounts the app created
 * or changed. openLogin sets the shared phone and home fields, so askCode, settle and newHome rely
 * on it having run first. smsSignIn chains openLogin, askCode and enterCode. After every test, end
 * waits for both API clients to go idle before it stops the server.
 */
package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvoza.backend.BackendServer;
import com.obvoza.restapisdk.RestApiAbstract;
import com.obvoza.restapisdk.RestApiUtil;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.activity.a_Information;
import com.obvoza.zen.ui.activity.a_Login;
import com.obvoza.zen.ui.activity.a_WebView;
import com.obvoza.zen.ui.view.v_ViewManager;
import com.obvoza.zen.ui.view.v_WebView;
import com.ol.apisdk.ApiAbstract;
import com.ol.apisdk.ApiUtil;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.SweetAlertDialogUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.signin.SignInActivity;

/** The sign-in screen, opened from home through the bridge's openLoginView as the web page does. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** What the page passes as backUrl in web mode: its path, Base64-encoded. */
    static final String BACK_URL = Base64.encodeToString("/Home".getBytes(), Base64.NO_WRAP);

    /**
     * Null until openLogin runs; end(Phone) then skips the wait and only stops the server.
     */
    Phone phone;
    /**
     * The a_WebView the app started with. newHome waits for a different a_WebView instance,
     * because this one stays in the stack under the login screen.
     */
    private Activity home;

    @After
    public void end() {
        end(phone);
    }

    /**
     * The API clients are singletons that outlive a test: a call still under way would reach the
     * next test's server with this test's keys, so each test ends once they are idle. The server
     * stops, so that the next test starts it with fresh data.
     */
    static void end(Phone phone) {
        // With no phone there is no looper to step, so only the server is stopped.
        if (phone != null) {
            // waitFor steps the main looper between checks, so replies keep arriving and each
            // queue can drain. Per Phone.waitFor, it fails after 20 s if the clients never go
            // idle.
            phone.waitFor(() -> idle(ApiUtil.GetSingleInstance(), ApiAbstract.class) && idle(RestApiUtil.GetInstance(), RestApiAbstract.class));
            // One more step runs whatever the last reply posted to the main looper before the
            // server goes away.
            phone.step();
        }
        BackendServer.stop();
    }

    /**
     * Reads the client's private send queue and write-wait flag by reflection on the given
     * declaring type, since getDeclaredField does not search superclasses. A client counts as idle
     * only when its queue is empty and it is not waiting on a write. A renamed field fails the
     * test with an AssertionError instead of passing silently.
     */
    private static boolean idle(Object client, Class<?> type) {
        try {
            Field queue = type.getDeclaredField("_sendDataList");
            Field waiting = type.getDeclaredField("_isWaitWrite");
            queue.setAccessible(true);
            waiting.setAccessible(true);
            return ((List<?>) queue.get(client)).isEmpty() && !waiting.getBoolean(client);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    a_Login openLogin() {
        phone = Phone.start();
        home = phone.waitForScreen(a_WebView.class);
        WebView page = home.findViewById(R.id.vue_webView);
        ((v_WebView) shadowOf(page).getJavascriptInterface("android")).openLoginView(BACK_URL, "");
        a_Login login = phone.waitForScreen(a_Login.class);
        // The country list fills the prefix.
        TextView prefix = login.findViewById(R.id.login_text_phone_1);
        // popupSetsThePrefix reads +886 right after openLogin, so the wait ends only once the
        // prefix text is set.
        phone.waitFor(() -> prefix.getText().length() > 0);
        return login;
    }

    /** Types the number, asks for a code, and returns the code the SMS carried. */
    String askCode(a_Login login, String number) {
        ((EditText) login.findViewById(R.id.login_text_phone_2)).setText(number);
        login.findViewById(R.id.login_btn_code).performClick();
        JSONArray inbox = BackendServer.data().root.optJSONArray("sms");
        // Counting the messages before the click lets the new one be picked out by index. A
        // missing sms array counts as 0.
        int before = inbox == null ? 0 : inbox.length();
        // The array is looked up again on each pass, because it may not exist until the first SMS
        // is sent.
        phone.waitFor(() -> BackendServer.data().root.optJSONArray("sms") != null && BackendServer.data().root.optJSONArray("sms").length() > before);
        // Index before is the first new message. For example, with 2 earlier messages before is 2,
        // and the new one sits at index 2.
        JSONObject sms = BackendServer.data().root.optJSONArray("sms").optJSONObject(before);
        assertEquals(number, sms.optString("phone"));
        // The screen shows the code row once the reply arrives.
        phone.waitFor(() -> login.findViewById(R.id.login_view_code).getVisibility() == View.VISIBLE);
        return sms.optString("code");
    }

    /**
     * Types the code, clicks the agreement checkbox, which toggles it, and presses login with a
     * real touch pair through tap.
     */
    static void enterCode(a_Login login, String code) {
        ((EditText) login.findViewById(R.id.login_text_code)).setText(code);
        login.findViewById(R.id.login_checkbox_agree).performClick();
        tap(login.findViewById(R.id.login_btn_login));
    }

    /** Signs in by SMS from the app's start and returns the screen that follows. */
    Activity smsSignIn(String number) {
        a_Login login = openLogin();
        enterCode(login, askCode(login, number));
        // The reply opens either home or the profile form. Waiting for any screen other than
        // a_Login covers both, and current() then returns the new top screen.
        phone.waitFor(() -> !(phone.current() instanceof a_Login));
        return phone.current();
    }

    /** The login button acts on the release of a touch. */
    static void tap(View view) {
        // Both events share one timestamp and the point (1,1) inside the view, so DOWN followed by
        // UP makes a tap. The arguments are downTime, eventTime, action, x, y and metaState.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Presses a provider's button and does the person's part on the sign-in stand-in screen: types
     * the account and confirms, or cancels when id is null. The result goes back to the login screen.
     */
    void providerSignIn(a_Login login, int button, String id, String name, String email) {
        login.findViewById(button).performClick();
        // The login screen starts the provider screen for a result. Taking the start from the
        // shadow gives the request intent that receiveResult needs later.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // The same start is also queued on the application. Draining it here keeps Phone.step from
        // launching the provider screen a second time as an ordinary activity.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built by hand outside Phone.activities, so current() never returns it.
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        if (id == null) {
            screen.findViewById(R.id.standin_signin_cancel).performClick();
        } else {
            ((EditText) screen.findViewById(R.id.standin_signin_id)).setText(id);
            ((EditText) screen.findViewById(R.id.standin_signin_name)).setText(name);
            ((EditText) screen.findViewById(R.id.standin_signin_email)).setText(email);
            screen.findViewById(R.id.standin_signin_ok).performClick();
        }
        // Hands the screen's result code and data to the login screen's onActivityResult, as the
        // system does when the started screen finishes.
        shadowOf(login).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Lets the app run a while, for what should not happen. */
    void settle() {
        // Uses wall-clock time. waitFor keeps stepping for about 1.5 s, well under Phone's 20 s
        // limit, so a reply that would wrongly move on has time to show.
        long end = System.currentTimeMillis() + 1500;
        phone.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Home opened anew, over the one the app started with. */
    Activity newHome() {
        phone.waitFor(() -> phone.current() instanceof a_WebView && phone.current() != home);
        return phone.current();
    }

    /** The back URL home was opened with, which its page goes on to. */
    static String homeBackUrl() {
        // Reads the data stored for the view named a_WebView. Its backUrl is what the tests
        // compare.
        return v_ViewManager.GetViewData("a_WebView").getData().optString("backUrl");
    }

    /**
     * Linear scan that returns the first user with the number, or null when none has it. It throws
     * JSONException if the data has no users array.
     */
    static JSONObject userByPhone(String number) throws Exception {
        JSONArray users = BackendServer.data().root.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).optString("phone").equals(number))
                return users.getJSONObject(i);
        return null;
    }

    /**
     * Matches the provider's key inside each user's openids object. Users without openids are
     * skipped.
     */
    static JSONObject userByOpenid(String provider, String openid) throws Exception {
        JSONArray users = BackendServer.data().root.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject openids = users.getJSONObject(i).optJSONObject("openids");
            if (openids != null && openids.optString(provider).equals(openid))
                return users.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void smsSignInOfAnExistingAccountReachesHome() throws Exception {
        Activity next = smsSignIn("912345678");
        assertTrue(next instanceof a_WebView && next != home);
        assertEquals("U001", GlobalData.UID());
        // The cid the backend holds for U001 must equal the one the app saved locally.
        assertEquals(BackendServer.data().user("U001").getString("cid"), ApplicationState.getInstance(next).loadData("cid"));
        // Home's backUrl wraps the page's BACK_URL in a saveUserData path, together with the uid,
        // an empty type and the token just issued.
        assertEquals("/user/saveUserData?uid=U001&url=" + BACK_URL + "&type=&token=" + GlobalData.TOKEN(), homeBackUrl());
        JSONObject user = BackendServer.data().user("U001");
        // devices appears only after a later reply is handled, so it is awaited rather than
        // asserted at once.
        phone.waitFor(() -> user.has("devices"));
    }

    @Test
    public void smsRegistrationReachesTheProfileForm() throws Exception {
        // No account has this number, so the backend creates one and the app moves on to the
        // profile form.
        Activity next = smsSignIn("955500111");
        assertTrue(next instanceof a_Information);
        JSONObject user = userByPhone("955500111");
        // The new account takes its country code from the default +886 prefix.
        assertEquals("886", user.getString("country_code"));
        assertEquals(user.getString("uid"), GlobalData.UID());
        // acts is written asynchronously, so the test waits for it before reading the first entry.
        phone.waitFor(() -> user.has("acts"));
        assertEquals("手機登入註冊", user.getJSONArray("acts").getJSONObject(0).getString("comment"));
    }

    @Test
    public void wrongCodeIsRefused() {
        a_Login login = openLogin();
        String code = askCode(login, "987654321");
        // Keeps the first five characters and replaces the sixth with the next digit mod 10, so
        // the code has the right shape but is wrong. For example, 123459 becomes 123450.
        enterCode(login, code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));
        // The request shows the loading overlay, and its reply closes it before the message shows.
        phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialogUtil);
        Dialog loading = ShadowDialog.getLatestDialog();
        phone.waitFor(() -> ShadowDialog.getLatestDialog() != loading && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(loading.isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("驗證碼錯誤或已過期", message.getText().toString());
        // Gives any wrong navigation time to happen before the test checks that the screen stayed.
        settle();
        assertSame(login, phone.current());
        assertEquals("", GlobalData.UID());
    }

    @Test
    public void googleSignInOfANewAccountRegistersIt() throws Exception {
        a_Login login = openLogin();
        providerSignIn(login, R.id.login_btn_google, "google-555", "林小明", "ming@example.com");
        a_Information form = phone.waitForScreen(a_Information.class);
        JSONObject user = userByOpenid("google", "google-555");
        assertEquals("林小明", user.getString("first_name"));
        assertEquals("ming@example.com", user.getString("email"));
        assertEquals(user.getString("uid"), GlobalData.UID());
        assertEquals("ming@example.com", ((TextView) form.findViewById(R.id.information_text_email)).getText().toString());
        phone.waitFor(() -> user.has("acts"));
        assertEquals("第三方手機登入註冊", user.getJSONArray("acts").getJSONObject(0).getString("comment"));
    }

    @Test
    public void lineSignInOfAKnownAccountGoesHome() throws Exception {
        a_Login login = openLogin();
        // Links line-U001 to U001 under the lineid key before signing in, so the provider id maps
        // to an existing account.
        BackendServer.data().user("U001").getJSONObject("openids").put("lineid", "line-U001");
        providerSignIn(login, R.id.login_btn_line, "line-U001", "美玲", "");
        newHome();
        assertEquals("U001", GlobalData.UID());
    }

    @Test
    public void cancelledProviderSignInLeavesTheScreenAsItWas() throws Exception {
        a_Login login = openLogin();
        // The user count taken before the cancel shows that no account was created afterwards.
        int users = BackendServer.data().root.getJSONArray("users").length();
        providerSignIn(login, R.id.login_btn_fb, null, null, null);
        settle();
        assertSame(login, phone.current());
        // After the cancel, the login screen has started nothing further.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(users, BackendServer.data().root.getJSONArray("users").length());
        assertEquals("", GlobalData.UID());
    }

    @Test
    public void guestEntryOpensHome() {
        a_Login login = openLogin();
        login.findViewById(R.id.login_btn_guest).performClick();
        newHome();
        // Guest entry hands home the plain path that BACK_URL encodes, not the Base64 text.
        assertEquals("/Home", homeBackUrl());
        assertEquals("", GlobalData.UID());
    }

    @Test
    public void termsOpenInTheWebView() {
        a_Login login = openLogin();
        login.findViewById(R.id.btnUserPrivate).performClick();
        newHome();
        // The terms path keeps BACK_URL encoded, unlike guest entry.
        assertEquals("UserTerms?state=login&url=" + BACK_URL, homeBackUrl());
    }

    @Test
    public void popupSetsThePrefix() {
        a_Login login = openLogin();
        TextView prefix = login.findViewById(R.id.login_text_phone_1);
        assertEquals("+886", prefix.getText().toString());
        login.findViewById(R.id.login_btn_phone).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView list = popup.getContentView().findViewById(R.id.login_layout_popup_list);
        // The popup list has no real window size under Robolectric, so it is measured and laid out
        // by hand at 1000x2000. Without this it has no child rows to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // The fourth row, at index 3. The expected +81 follows from the order of the country list.
        list.getChildAt(3).performClick();
        assertEquals("+81", prefix.getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void signInNeedsTheAgreementTicked() {
        a_Login login = openLogin();
        String code = askCode(login, "912345678");
        ((EditText) login.findViewById(R.id.login_text_code)).setText(code);
        // Unlike enterCode, the agreement box is never ticked before login is tapped.
        tap(login.findViewById(R.id.login_btn_login));
        settle();
        assertSame(login, phone.current());
        assertEquals("", GlobalData.UID());
    }
}
