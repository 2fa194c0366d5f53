/*
 * Drives the home screen's JavaScript bridge the way the page would. Each test starts the local
 * backend and the app through start, then takes the v_WebView object the app registered on the web
 * view under the name "android". It calls a bridge method with a payload and a callback name, then
 * reads the last script the app ran on the page to check the answer. Answers that carry data
 * arrive as callback('...') with Base64 text, which the tests cut out and decode. signedInBuyer
 * edits U001's shared backend entry and keeps a copy in the static buyer, and restoreBuyer puts
 * that entry back after each test.
 */
package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.obvoza.backend.BackendServer;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.activity.a_WebView;
import com.obvoza.zen.ui.view.v_WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.background.BackgroundTimerUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The home screen's native bridge, called as the web page calls it, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Address of the local backend: expected loaded URLs are built from it, and fetch and
     * offlinePackage request packages from it.
     */
    static final String BASE = "http://127.0.0.1:18080";
    private Phone phone;
    private a_WebView home;
    private WebView page;
    private v_WebView bridge;

    /** Starts the app (signed in as U001 through its saved cid, or as a guest) and opens home. */
    private void start(boolean signedIn) throws Exception {
        // The backend is started before the phone so the app can reach it as soon as it starts.
        Backend.start();
        if (signedIn)
            signedInBuyer();
        phone = Phone.start();
        home = phone.waitForScreen(a_WebView.class);
        page = home.findViewById(R.id.vue_webView);
        // Tests call the registered interface object directly instead of through page script, so
        // each bridge call runs right here in the test.
        bridge = (v_WebView) shadowOf(page).getJavascriptInterface("android");
        if (signedIn)
            phone.waitFor(() -> GlobalData.UID().equals("U001"));
    }

    /** U001's entry as the backend stand-in's data has it before signedInBuyer changes it. */
    private static String buyer;

    /** U001 signed in on this phone before (its cid is saved), has bought both courses and keeps no downloads. */
    static void signedInBuyer() throws Exception {
        Backend.start();
        // The entry is changed in place below, so the backend serves the edited user to the app,
        // and restoreBuyer must undo the edits.
        JSONObject user = BackendServer.data().user("U001");
        // The snapshot is taken as a string before any edit, so later changes to user cannot reach
        // it.
        buyer = user.toString();
        ApplicationState.getInstance(RuntimeEnvironment.getApplication()).saveData("cid", user.getString("cid"));
        // Two product entries, P001 and P002, mark both courses as bought; the empty downloads
        // array means U001 starts with no downloads.
        user.put("products", new JSONArray().put(new JSONObject().put("ptid", "P001")).put(new JSONObject().put("ptid", "P002")));
        user.put("downloads", new JSONArray());
    }

    /** Puts U001's entry back, for the other tests that share the backend stand-in. */
    @After
    public void restoreBuyer() throws Exception {
        // buyer is null when the test never called signedInBuyer, so a guest test leaves U001
        // untouched.
        if (buyer == null)
            return;
        JSONObject user = BackendServer.data().user("U001");
        // Every current key is removed first, so keys added during the test, such as daily, do not
        // survive into the next test.
        JSONArray keys = user.names();
        for (int i = 0; i < keys.length(); i++)
            user.remove(keys.getString(i));
        JSONObject before = new JSONObject(buyer);
        // Each top-level key is put back on the same object instead of swapping the object, so any
        // holder of the entry sees the restored values.
        for (Iterator<String> key = before.keys(); key.hasNext(); ) {
            String name = key.next();
            user.put(name, before.get(name));
        }
        // Cleared so the next test's restore does nothing unless that test also signs in.
        buyer = null;
    }

    /** The last script the app sent to the page. */
    private String answer() {
        // Only the latest script is kept, so each test checks an answer right after the call that
        // produces it, before another script replaces it.
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    static void click(Dialog dialog, String text) {
        // Fails on a dialog that is no longer showing, rather than clicking a stale view; if no
        // button has the exact text, findButton returns null and the click throws.
        assertTrue(dialog.isShowing());
        findButton(dialog.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Depth-first search in child order that returns the first Button whose text equals text
     * exactly, or null if none matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        // The instanceof check in the condition ends the loop at once for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Expects the latest toast to have a view holding a TextView with id R.id.text; a toast
        // without one throws here.
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network info, ConnectivityManager reports no connection to the app.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    static String fetch(String url) throws Exception {
        // Plain HTTP GET; the whole body is read into memory and decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the page sends downloadPackage: the package of that type the backend stand-in gives U001. */
    static String offlinePackage(String lsid, String type) throws Exception {
        // Chooses the endpoint by type: "essay" uses page_essay_read_download, "explanation" uses
        // page_teacher_explain_download, and any other type uses page_offline_download. For
        // example, ("L002", "explanation") fetches
        // BASE/page_teacher_explain_download?uid=U001&lsid=L002&type=explanation.
        String call = type.equals("essay") ? "page_essay_read_download"
                : type.equals("explanation") ? "page_teacher_explain_download" : "page_offline_download";
        // Only the data object is returned, as a JSON string, the form downloadPackage takes.
        return new JSONObject(fetch(BASE + "/" + call + "?uid=U001&lsid=" + lsid + "&type=" + type))
                .getJSONObject("data").toString();
    }

    @Test
    public void signVueOutEndsTheSession() throws Exception {
        start(true);
        bridge.getUserData("", "onUser");
        // The answer reads onUser('<Base64>'): the eight-character prefix onUser(' and the closing
        // two characters ') are cut off. The rest is Base64-decoded and then URL-decoded into
        // JSON.
        String sent = answer().substring("onUser('".length(), answer().length() - 2);
        JSONObject user = new JSONObject(URLDecoder.decode(new String(Base64.decode(sent, Base64.NO_WRAP)), "UTF-8"));
        assertEquals("U001", user.getJSONArray("record").getJSONObject(0).getString("uid"));

        bridge.signVueOut("", "onSignedOut");
        assertEquals("onSignedOut()", answer());
        // Signing out also loads saveUserData with an empty uid.
        assertEquals(BASE + "/user/saveUserData?uid=", shadowOf(page).getLastLoadedUrl());
        assertEquals("", GlobalData.UID());
        assertNull(GlobalData.USER());
        assertEquals("", ApplicationState.getInstance(home).loadData("cid"));
        // The learn_key monitor is removed from the background timer when the session ends.
        assertFalse(monitors().toString().contains("learn_key"));
        bridge.getUserData("", "onUser");
        // With nobody signed in, getUserData answers an empty string.
        assertEquals("onUser('')", answer());
    }

    @Test
    public void userDataAndLanguageAreKept() throws Exception {
        start(false);
        // The name mixes Chinese characters and a space, so the check proves the URL-encoding and
        // Base64 round trip keeps UTF-8 text and spaces intact.
        bridge.setUserData("{\"uid\":\"U002\",\"name\":\"小明 王\"}", "onUser");
        String sent = answer().substring("onUser('".length(), answer().length() - 2);
        assertEquals("{\"uid\":\"U002\",\"name\":\"小明 王\"}", URLDecoder.decode(new String(Base64.decode(sent, Base64.NO_WRAP)), "UTF-8"));
        bridge.updateUserData("{\"uid\":\"U003\"}", "onUpdated");
        // updateUserData answers an empty string and replaces the user that GlobalData holds.
        assertEquals("onUpdated('')", answer());
        assertEquals("U003", GlobalData.USER().getString("uid"));
        bridge.clearUser();
        assertNull(GlobalData.USER());
        bridge.languageChange("en");
        assertEquals("en", GlobalData.CURRENT_LANGUAGE());
    }

    @Test
    public void localDataNetworkAndVersion() throws Exception {
        start(false);
        bridge.loadLocalDataVue("{\"key\":\"level\"}", "onLoad");
        // Before any save, level loads as "N", the answer the page gets for a key with no stored
        // value.
        assertEquals("onLoad('N')", answer());
        bridge.saveLocalDataVue("{\"key\":\"level\",\"object\":\"3\"}", "onSave");
        // A save answers with the stored object value, here "3".
        assertEquals("onSave('3')", answer());
        bridge.loadLocalDataVue("{\"key\":\"level\"}", "onLoad");
        assertEquals("onLoad('3')", answer());
        bridge.getNetwork("", "onNetwork");
        assertEquals("onNetwork('Y')", answer());
        bridge.checkNetwork("", "onCheck");
        assertEquals("onCheck('Y')", answer());
        bridge.getVueNativeAppVersion("", "onVersion");
        assertEquals("onVersion('1.1.26')", answer());
        bridge.log("page ready");

        goOffline();
        bridge.checkNetwork("", "onCheck");
        // Offline, checkNetwork sends no answer: the last script is still the version answer, and
        // a dialog offering 前往離線收聽 shows instead.
        assertEquals("onVersion('1.1.26')", answer());
        assertNotNull(findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "前往離線收聽"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void toastActionSheetAndYearPicker() throws Exception {
        start(false);
        // messageAlertVue reads the message field from JSON, while messageAlert takes the plain
        // text as its second argument.
        bridge.messageAlertVue("{\"message\":\"已加入收藏\"}", "");
        assertEquals("已加入收藏", toastText());
        bridge.messageAlert("", "已取消收藏");
        assertEquals("已取消收藏", toastText());

        // Each sheet button calls the callback named in its JSON with no arguments; the cancel
        // button calls the callback passed to bottomAlertVue.
        String sheet = "{\"cancelName\":\"取消\",\"btnGroup\":[{\"name\":\"拍照\",\"callback\":\"takePhoto\"},{\"name\":\"相簿\",\"callback\":\"openAlbum\"}]}";
        bridge.bottomAlertVue(sheet, "onCancel");
        click(ShadowDialog.getLatestDialog(), "相簿");
        assertEquals("openAlbum()", answer());
        bridge.bottomAlertVue(sheet, "onCancel");
        click(ShadowDialog.getLatestDialog(), "取消");
        assertEquals("onCancel()", answer());

        bridge.selectYearVue("", "onYear");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 5 is June; only the year comes back, as a
        // bare number without quotes.
        picker.updateDate(1995, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer is sent from work posted to the main looper, so the looper is run before
        // checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("onYear(1995)", answer());
    }

    @Test
    public void voiceSpeechAndExamSounds() throws Exception {
        start(false);
        String voice = BASE + "/media/offline/w_coffee.mp3";
        bridge.nativePlayVoiceUrl(voice, "onVoice");
        // Advancing the main looper 61 seconds lets playback of the clip reach its end, and only
        // then does the callback run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("onVoice()", answer());

        // A clip that is stopped or reset before it ends never answers: 61 seconds later the last
        // answer is still onVoice() from the first clip. Both overloads of stop and reset are
        // used.
        bridge.nativePlayVoiceUrl(voice, "onVoice2");
        bridge.nativeStopVoice("", "");
        bridge.resetMediaPlayerVue("", "");
        bridge.nativePlayVoiceUrl(voice, "onVoice3");
        bridge.nativeStopVoice();
        bridge.resetMediaPlayer();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("onVoice()", answer());

        String missing = BASE + "/media/offline/none.mp3";
        // Makes loading that source throw an IOException, so the bridge answers 'fail' at once,
        // without advancing the looper.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new java.io.IOException("404"));
        bridge.nativePlayVoiceUrl(missing, "onVoice");
        assertEquals("onVoice('fail')", answer());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The speech engine is not ready until its init listener reports SUCCESS, which the test
        // fires by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge.textToSpeech("coffee", "onSpoken");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("coffee", shadowOf(tts).getLastSpokenText());
        assertEquals(java.util.Locale.US, shadowOf(tts).getCurrentLanguage());
        assertEquals("onSpoken()", answer());

        bridge.loadCorrectAudioVue("", "onExam");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // This answer passes the callback's own name as the argument, without quotes.
        assertEquals("onExam(onExam)", answer());

        bridge.setPauseVueAudio("", "pauseVueAudio");
        // Pausing the activity through its controller runs the pause callback that
        // setPauseVueAudio named.
        controllerOf(home).pause();
        assertEquals("pauseVueAudio()", answer());
    }

    @Test
    public void albumPhotoAnswersItsBase64() throws Exception {
        start(false);
        bridge.openAlbumVue("", "onPhoto");
        // openAlbumVue starts the PictureSelector activity rather than answering at once.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PictureSelectorActivity.class.getName(), picker.getComponent().getClassName());

        File photo = new File(home.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 20 landscape JPEG.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Taken with the phone turned: the camera noted a quarter turn in the EXIF data.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        LocalMedia media = new LocalMedia();
        media.setPath(photo.getPath());
        media.setMimeType("image/jpeg");
        media.setWidth(40);
        media.setHeight(20);
        // The picked photo arrives through the picker's static listener, the same path the picker
        // activity uses.
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        String sent = answer().substring("onPhoto('".length(), answer().length() - 2);
        // Unlike user data, the photo answer is raw JPEG bytes in Base64, with no URL-encoding.
        byte[] jpeg = Base64.decode(sent, Base64.NO_WRAP);
        Bitmap answered = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The answered image is 20 wide and 40 tall: the EXIF quarter turn was applied, which
        // swaps width and height.
        assertEquals(20, answered.getWidth());
        assertEquals(40, answered.getHeight());

        bridge.openAlbumVue("", "onPhoto2");
        PictureSelectionConfig.listener.onCancel();
        // Cancel sends nothing to onPhoto2, so the last answer is still the first photo's.
        assertTrue(answer().startsWith("onPhoto('"));

        // A picked item whose file is gone is left out; the others still answer. The picker opens
        // again only 800 ms after it last opened.
        Thread.sleep(1000);
        bridge.openAlbumVue("", "onPhoto3");
        LocalMedia gone = new LocalMedia();
        gone.setPath(new File(home.getCacheDir(), "gone.jpg").getPath());
        gone.setMimeType("image/jpeg");
        PictureSelectionConfig.listener.onResult(java.util.Arrays.asList(gone, media));
        // The answer goes to onPhoto3 even though one of the two picked files is missing.
        assertTrue(answer().startsWith("onPhoto3('"));
    }

    @Test
    public void backRouteAndNavigation() throws Exception {
        start(false);
        bridge.checkBack("", "onBackUrl");
        // checkBack answers the current route, 'Intro' right after start.
        assertEquals("onBackUrl('Intro')", answer());
        home.onBackPressed();
        // With no handler set, a back press calls onBack().
        assertEquals("onBack()", answer());
        bridge.setOnBack("課程", "goBack");
        home.onBackPressed();
        // Once setOnBack names goBack, a back press calls that callback instead.
        assertEquals("goBack()", answer());

        bridge.openVueView("{\"page\":\"Course\"}");
        // openVueView passes the JSON on to the page's reloadView and loads BASE/vue.
        assertEquals("reloadView('{\"page\":\"Course\"}')", answer());
        assertEquals(BASE + "/vue", shadowOf(page).getLastLoadedUrl());
        bridge.openWebView("/news?id=3", "");
        // A relative path given to openWebView is resolved against BASE.
        assertEquals(BASE + "/news?id=3", shadowOf(page).getLastLoadedUrl());

        bridge.setVideoJsCallback("onFullscreen");
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        chrome.onShowCustomView(new FrameLayout(home), () -> { });
        // Entering fullscreen video answers 'Y' and turns the screen landscape; leaving answers
        // 'N' and turns it back to portrait.
        assertEquals("onFullscreen('Y')", answer());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
        chrome.onHideCustomView();
        assertEquals("onFullscreen('N')", answer());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());

        bridge.openWeb("https://example.com/news");
        assertEquals("https://example.com/news", nextStarted().getDataString());
        bridge.openWebVue("https://example.com/vue", "");
        assertEquals("https://example.com/vue", nextStarted().getDataString());
        bridge.openVueWeb("www.example.com", "");
        assertEquals("http://www.example.com", nextStarted().getDataString());
        bridge.openStore();
        assertEquals("market://details?id=com.obvoza.zen", nextStarted().getDataString());
        bridge.openStore("", "");
        assertEquals("com.obvoza.zen", nextStarted().getPackage());
    }

    @Test
    public void dailyLearningMonitorsReportToTheBackend() throws Exception {
        start(true);
        JSONObject member = BackendServer.data().user("U001");
        // Waits until the app has written U001's daily record with learn_minutes and registered
        // the signin_key monitor.
        phone.waitFor(() -> member.has("daily") && member.optJSONObject("daily").has("learn_minutes")
                && monitors().toString().contains("signin_key"));
        JSONObject daily = member.getJSONObject("daily");
        assertEquals(LocalDate.now().toString(), daily.getString("date"));
        assertEquals("N", daily.getString("is_signin"));

        // The phone's clock passes ten minutes: both monitors are due.
        for (HashMap<String, Object> monitor : monitors())
            monitor.put("currtime", System.currentTimeMillis() - 600000);
        // Once due, the sign-in report sets is_signin to Y and learning counts one minute; the
        // sign-in monitor then drops out, while learn_key stays until sign-out.
        phone.waitFor(() -> daily.optString("is_signin").equals("Y") && daily.optInt("learn_minutes") == 1);
        assertFalse(monitors().toString().contains("signin_key"));

        // The no-argument signOut answers signOut() and also drops learn_key.
        bridge.signOut();
        assertEquals("signOut()", answer());
        assertFalse(monitors().toString().contains("learn_key"));
        assertEquals("", GlobalData.UID());
    }

    @Test
    public void enableTimerStartsTheBackgroundTimer() throws Exception {
        start(false);
        // AddMonitor returns false before enableTimer and true after it, so its result shows
        // whether the background timer is running.
        assertFalse(BackgroundTimerUtil.getInstance().AddMonitor(() -> { }, 1000, "page_key"));
        bridge.enableTimer();
        assertTrue(BackgroundTimerUtil.getInstance().AddMonitor(() -> { }, 1000, "page_key"));
    }

    @Test
    public void downloadPackageStoresItsFilesAndData() throws Exception {
        start(true);
        bridge.downloadPackage(offlinePackage("L003", "essay"));
        // The essay package queues exactly one file download, and a toast reports 下載完成 when it
        // completes.
        assertEquals(1, Phone.completeDownloads());
        assertEquals("下載完成", toastText());

        File dir = new File(home.getExternalFilesDir(null), "lesson/essay/L003");
        // data/data holds the package data without its type and audio_url fields.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data/data").toPath()), StandardCharsets.UTF_8));
        assertEquals("旅行計畫", data.getString("title"));
        assertEquals("1", data.getString("count"));
        assertFalse(data.has("type") || data.has("audio_url"));
        String stored = new String(Files.readAllBytes(new File(dir, "file/L003.mp3").toPath()), StandardCharsets.UTF_8);
        // The stored file's content begins with the app's GlobalData.UUID for this device.
        assertTrue(stored.startsWith(GlobalData.UUID(home)));

        bridge.checkPackageCount("essay", "onCount");
        // The count is the number of stored packages of that type, answered as text.
        assertEquals("onCount('1')", answer());
        bridge.checkFileIsExist("{\"lsid\":\"L003\",\"type\":\"essay\"}", "onExist");
        assertEquals("onExist('Y')", answer());
        // Deleting a package removes its whole lesson folder, so a later existence check answers
        // 'N'.
        bridge.deletePackage("essay", "L003");
        assertFalse(dir.exists());
        bridge.checkFileIsExist("{\"lsid\":\"L003\",\"type\":\"essay\"}", "onExist");
        assertEquals("onExist('N')", answer());
    }

    @Test
    public void downloadFileAndDeleteFile() throws Exception {
        start(true);
        String url = new JSONObject(offlinePackage("L002", "explanation")).getJSONArray("record").getJSONObject(0)
                .getJSONArray("audio_url").getJSONObject(0).getString("url");
        // key names the lesson folder, and name names both the stored file and its data entry;
        // only the title goes into data/<name>.
        bridge.downloadFile(new JSONObject().put("url", url).put("type", "explanation").put("key", "L002").put("name", "1")
                .put("title", "晨間會議").toString());
        assertEquals(1, Phone.completeDownloads());
        File dir = new File(home.getExternalFilesDir(null), "lesson/explanation/L002");
        assertEquals("{\"title\":\"晨間會議\"}", new String(Files.readAllBytes(new File(dir, "data/1").toPath()), StandardCharsets.UTF_8).trim());
        assertTrue(new String(Files.readAllBytes(new File(dir, "file/1").toPath()), StandardCharsets.UTF_8).startsWith(GlobalData.UUID(home)));

        bridge.deleteFile("{\"key\":\"L002\",\"type\":\"explanation\",\"name\":\"1\"}");
        assertFalse(dir.exists());
    }

    @Test
    public void belowApi33DownloadWaitsForTheStoragePermission() throws Exception {
        start(true);
        String pkg = offlinePackage("L003", "essay");
        // SDK_INT is forced to 32 only for this call and restored in finally, so other tests keep
        // the real value even if the call throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            bridge.downloadPackage(pkg);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Nothing downloads before permission; request code 5566 asks for WRITE_EXTERNAL_STORAGE
        // first.
        assertEquals(0, Phone.completeDownloads());
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(5566, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // The person allows it.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Granting the permission resumes the download that was held back, and its file is then
        // stored.
        assertEquals(1, Phone.completeDownloads());
        assertTrue(new File(home.getExternalFilesDir(null), "lesson/essay/L003/file/L003.mp3").exists());
    }

    @Test
    public void packageOutsideTheLessonFolderIsSkipped() throws Exception {
        start(true);
        JSONObject pkg = new JSONObject(offlinePackage("L003", "essay"));
        // An lsid of ../../escape would put the files outside the lesson folder; the package is
        // skipped, so nothing downloads and no escape folder appears.
        pkg.getJSONArray("record").getJSONObject(0).put("lsid", "../../escape");
        bridge.downloadPackage(pkg.toString());
        assertEquals(0, Phone.completeDownloads());
        assertFalse(new File(home.getExternalFilesDir(null), "escape").exists());
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private org.robolectric.android.controller.ActivityController<? extends Activity> controllerOf(Activity activity) {
        // Matches by identity against the controllers the phone started, and fails the test if the
        // activity is not among them.
        for (org.robolectric.android.controller.ActivityController<? extends Activity> controller : phone.activities)
            if (controller.get() == activity)
                return controller;
        throw new AssertionError(activity + " was not started");
    }

    /** BackgroundTimerUtil's monitors. */
    @SuppressWarnings("unchecked")
    private static List<HashMap<String, Object>> monitors() {
        try {
            // Reads the timer's private _callbackList by reflection; the returned list is the
            // timer's own, so changing an entry's currtime changes the timer.
            Field list = BackgroundTimerUtil.class.getDeclaredField("_callbackList");
            list.setAccessible(true);
            return (List<HashMap<String, Object>>) list.get(BackgroundTimerUtil.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
