/*
 * Robolectric tests of the launch path. Each test first sets what the launcher reads: a saved cid,
 * the backend's app_versions entry for android, the active network or the mcc qualifier. It then
 * starts the app through Phone.start and checks which screen or dialog it reaches. Tests that edit
 * BackendServer.data() call Backend.start before touching it. startWithANewerVersion is shared by
 * both update tests and returns with the update alert already showing.
 */
package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.obvoza.backend.BackendServer;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.activity.a_OfflineListen;
import com.obvoza.zen.ui.activity.a_UnitTest;
import com.obvoza.zen.ui.activity.a_WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.ApplicationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app's start from its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchReachesHomeWithItsPageLoaded() {
        Phone phone = Phone.start();
        a_WebView home = phone.waitForScreen(a_WebView.class);
        WebView page = home.findViewById(R.id.vue_webView);
        // The page is loaded after a_WebView appears, so the test waits for a loaded URL instead
        // of reading it at once.
        phone.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:18080", shadowOf(page).getLastLoadedUrl());
        // A token must have been obtained; the check rejects both an empty token and the literal
        // none.
        assertTrue(GlobalData.TOKEN().length() > 0 && !GlobalData.TOKEN().equals("none"));
    }

    /** Starts the app while the backend names a newer version than the installed one. */
    private Phone startWithANewerVersion() throws Exception {
        Backend.start();
        JSONObject android = BackendServer.data().find("app_versions", "device", "android");
        String installed = android.getString("name");
        // The android entry is changed in place, so the finally puts the installed name back even
        // when start or the wait fails; otherwise later tests in the same JVM would see 9.9.9.
        android.put("name", "9.9.9");
        try {
            Phone phone = Phone.start();
            // Returning only once the alert's views exist lets callers tap its buttons straight
            // away.
            phone.waitFor(() -> !Phone.dialogViews("更新提醒").isEmpty());
            return phone;
        } finally {
            android.put("name", installed);
        }
    }

    @Test
    public void aNewerVersionShowsTheUpdateAlertAndLaterGoesOnToHome() throws Exception {
        Phone phone = startWithANewerVersion();
        phone.tapDialogButton("稍後更新");
        phone.waitForScreen(a_WebView.class);
    }

    @Test
    public void updatingNowOpensTheUpdateLink() throws Exception {
        Phone phone = startWithANewerVersion();
        phone.tapDialogButton("立即更新");
        // The update button leaves the app through an ACTION_VIEW intent, which shows up as the
        // first entry of phone.otherIntents.
        Intent link = phone.otherIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:18080/open_app_android", link.getDataString());
    }

    @Test
    public void aSavedAccountSignsInAgainOnTheWayHome() throws Exception {
        Backend.start();
        JSONObject member = BackendServer.data().find("users", "uid", "U001");
        // The member's real cid is saved before start, so the launcher signs U001 in again; UID
        // and phone are then read back from GlobalData.
        ApplicationState.getInstance(RuntimeEnvironment.getApplication()).saveData("cid", member.getString("cid"));

        Phone phone = Phone.start();
        phone.waitForScreen(a_WebView.class);
        assertEquals("U001", GlobalData.UID());
        assertEquals(member.getString("phone"), GlobalData.PHONE());
    }

    @Test
    public void anUnknownSavedAccountIsForgottenAndHomeStillOpens() {
        // The saved cid matches no member; home must still open, and the saved cid must be reset
        // to an empty string.
        ApplicationState.getInstance(RuntimeEnvironment.getApplication()).saveData("cid", "cid-unknown");

        Phone phone = Phone.start();
        phone.waitForScreen(a_WebView.class);
        assertEquals("", ApplicationState.getInstance(RuntimeEnvironment.getApplication()).loadData("cid"));
    }

    @Test
    public void withoutNetworkTheOfflineDialogLeadsToOfflineListening() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the offline dialog is already up when start returns, so it is
        // asserted without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Phone phone = Phone.start();
        assertFalse(Phone.dialogViews("離線狀態").isEmpty());
        phone.tapDialogButton("前往離線收聽");
        phone.waitForScreen(a_OfflineListen.class);
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void onATestNetworkTheTestScreenOpens() {
        // The test screen's share fetches an outside sticker; hold it so that it neither leaves the machine nor outlives this test.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Under the mcc001 qualifier, start goes to a_UnitTest instead of home.
        Phone phone = Phone.start();
        phone.waitForScreen(a_UnitTest.class);
    }
}
