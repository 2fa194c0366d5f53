/*
 * Test helper that does the phone's part around the app: starts the backend stand-in, boots the
 * launcher activity a_ViewManager, starts each activity the app asks for, and runs the paused main
 * looper while the replies arrive. It also clears the singletons that a previous test left in the
 * shared Robolectric sandbox, so every test starts the app afresh.
 */
package com.obvoza.zen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.android.billingclient.api.BillingSwitch;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.activity.a_ViewManager;

import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.obvoza.utils.MusicPlayer.MediaService;
import org.obvoza.utils.OfflineDialog;
import org.obvoza.utils.background.BackgroundTimerUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Phone {
    /** Classes whose static state belongs to one run of the app. */
    private static final Class<?>[] APP_STATE = {
            UIFacade.class, org.puremvc.java.patterns.facade.Facade.class, org.puremvc.java.core.View.class,
            org.puremvc.java.core.Model.class, org.puremvc.java.core.Controller.class, GlobalData.class,
            OfflineDialog.class, BackgroundTimerUtil.class, com.obvoza.zen.ui.view.v_ViewManager.class,
            com.ol.apisdk.ApiUtil.class, com.obvoza.restapisdk.RestApiUtil.class};
    private static final Map<Field, Object> initial = new HashMap<>();

    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Intents the app started that no activity of its own answers, such as a link to open. */
    public final List<Intent> otherIntents = new ArrayList<>();

    /** Boots the app from its launcher activity with the backend stand-in running. */
    public static Phone start() {
        resetAppState();
        Backend.start();
        ShadowMediaPlayer.setMediaInfoProvider(Phone::mediaInfo);
        bindMediaService();
        // An installed app always carries its signing certificate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signatures = new Signature[]{new Signature("0123456789abcdef")};
        Phone phone = new Phone();
        phone.launch(Robolectric.buildActivity(a_ViewManager.class));
        return phone;
    }

    /** The system's part of bindService: the app's MediaService is created and hands out its binder. */
    private static void bindMediaService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MediaService.class);
        android.os.IBinder binder = Robolectric.buildService(MediaService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), binder);
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(60000, 50);
    }

    private void launch(ActivityController<? extends Activity> controller) {
        activities.add(controller);
        controller.setup();
    }

    /** The activity on top. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed())
                return activity;
        }
        return activities.get(activities.size() - 1).get();
    }

    /** Starts the activities the app asked for and runs the main looper once. */
    @SuppressWarnings("unchecked")
    public void step() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                otherIntents.add(next);
                continue;
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                launch(Robolectric.buildActivity(type, next));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Steps until done holds; fails after 20 s. */
    public void waitFor(BooleanSupplier done) {
        Backend.waitFor(() -> {
            step();
            return done.getAsBoolean();
        });
    }

    /** Waits until the activity on top is of the given type, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForScreen(Class<T> type) {
        waitFor(() -> type.isInstance(current()));
        return (T) current();
    }

    /** The views of the dialog on top that show this text; empty when no dialog shows. */
    public static ArrayList<View> dialogViews(String text) {
        ArrayList<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** The clickable text that covers word (punctuation around it aside) in a text, or null. */
    public static ClickableSpan wordSpan(TextView view, String word) {
        if (!(view.getText() instanceof Spanned))
            return null;
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            String covered = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            if (covered.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "").equals(word))
                return span;
        }
        return null;
    }

    /** Clicks the button with this text in the dialog on top. */
    public void tapDialogButton(String text) {
        ArrayList<View> found = dialogViews(text);
        if (found.isEmpty())
            throw new AssertionError("no dialog shows " + text);
        found.get(0).performClick();
        step();
    }

    /**
     * The phone's DownloadManager: each download the app enqueued that has not ended is fetched
     * from its URL (the backend stand-in) into its destination file, marked successful (failed
     * when the fetch fails) and announced with ACTION_DOWNLOAD_COMPLETE and EXTRA_DOWNLOAD_ID, as
     * the system does. Returns how many downloads ended.
     */
    public static int completeDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> pending = new ArrayList<>();
        try (Cursor rows = manager.query(new DownloadManager.Query())) {
            while (rows.moveToNext()) {
                int status = rows.getInt(rows.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED)
                    pending.add(rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        for (long id : pending) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(id));
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return pending.size();
    }

    /** Puts the static fields of one app run back as they were before the first run. */
    private static void resetAppState() {
        BillingSwitch.reset();
        try {
            // The timers of the last run stop, as they would with its process.
            Object timers = ReflectionHelpers.getStaticField(BackgroundTimerUtil.class, "_instance");
            if (timers != null && ReflectionHelpers.getField(timers, "_timer") != null)
                ((java.util.Timer) ReflectionHelpers.getField(timers, "_timer")).cancel();
            if (ReflectionHelpers.getStaticField(com.ol.apisdk.ApiUtil.class, "_singleInstance") != null)
                com.ol.apisdk.ApiUtil.GetSingleInstance().Close();
            for (Class<?> type : APP_STATE) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
                        continue;
                    field.setAccessible(true);
                    if (!initial.containsKey(field))
                        initial.put(field, field.get(null));
                    field.set(null, initial.get(field));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
