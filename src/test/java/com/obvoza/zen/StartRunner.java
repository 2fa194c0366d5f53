/*
 * The README's start command (not a test: surefire leaves it out). It runs the app as a person
 * would on a phone: Phone does the phone's part (backend stand-in, launcher, the activities the app
 * starts, media info, downloads completing) while the phone's clock runs. It prints each screen when
 * it changes (activity, visible texts, the page's URL, the showing dialog), saves its picture under
 * target/screens/, prints what the page receives through evaluateJavascript, and reads a person's
 * lines from the file named by the zen.input property, or from standard input:
 *   tap <view-id-name, button text, text of a list row or tab, or a word of a text>,
 *   type <view-id-name> <text>, back, js <bridge-method> <args...>, wait <ms>, shot <file>, quit
 * It also prints each intent the app starts that none of its own activities answers (a link, a
 * share). The zen.network property "off" boots the phone with no active network; zen.qualifiers
 * sets the phone's resource qualifiers (as "mcc001" for a test network) before the launcher starts.
 */
package com.obvoza.zen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obvoza.zen.ui.activity.a_WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartRunner.Page.class)
public class StartRunner {
    /** The phone's clock goes with the real one, in steps of about this. */
    private static final long STEP_MS = 20;
    private static final long QUIET_MS = 1000;
    /** The first replies come slower: the JVM is still loading the clients' classes. */
    private static final long BOOT_QUIET_MS = 3000;
    private static final long SETTLE_MS = 20000;

    /** The WebView as the page sees it: every script the app hands the page is kept. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> received = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            received.add(script);
        }
    }

    private Phone phone;
    private String shown = "";
    private int screens;
    private int toasts;
    private long clock;
    private int intents;
    /** Screens started for a result: the screen that asked and its intent. */
    private final Map<Activity, Object[]> forResult = new HashMap<>();

    @Test
    public void run() throws IOException {
        if (System.getProperty("zen.network", "").equals("off"))
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        if (!System.getProperty("zen.qualifiers", "").isEmpty())
            RuntimeEnvironment.setQualifiers(System.getProperty("zen.qualifiers"));
        phone = Phone.start();
        clock = System.currentTimeMillis();
        settle(BOOT_QUIET_MS);
        String name = System.getProperty("zen.input", "");
        InputStream in = name.isEmpty() ? System.in : new FileInputStream(name);
        BufferedReader input = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while (!ended() && (line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            if (line.equals("quit"))
                break;
            try {
                act(line);
            } catch (RuntimeException | IOException e) {
                System.out.println("  ! " + e.getMessage());
            }
            settle(QUIET_MS);
        }
        if (ended())
            System.out.println("(the app has ended)");
    }

    private void act(String line) throws IOException {
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap":
                View view;
                try {
                    view = find(rest);
                } catch (IllegalArgumentException e) {
                    if (!tapWord(rest))
                        throw e;
                    break;
                }
                tap(view);
                break;
            case "type":
                String[] field = rest.split("\\s+", 2);
                ((TextView) find(field[0])).setText(field.length > 1 ? field[1] : "");
                break;
            case "back":
                Dialog dialog = dialog();
                if (dialog != null)
                    dialog.onBackPressed();
                else
                    phone.current().onBackPressed();
                break;
            case "js":
                List<String> words = words(rest);
                call(words.remove(0), words);
                break;
            case "wait":
                run(Long.parseLong(rest));
                break;
            case "shot":
                picture(new File(rest));
                System.out.println("  saved " + rest);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + parts[0]);
        }
    }

    /** Lets the phone's clock and main looper run while replies arrive, until nothing changes for a while. */
    private void settle(long quietMs) {
        long end = System.currentTimeMillis() + SETTLE_MS;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < quietMs && System.currentTimeMillis() < end) {
            if (step())
                quiet = System.currentTimeMillis();
        }
    }

    private void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
            step();
    }

    /** One step of the phone; prints what changed and tells whether anything did. */
    private boolean step() {
        try {
            Thread.sleep(STEP_MS);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            Activity caller = phone.current();
            int launched = phone.activities.size();
            phone.step();
            returnResults(caller, launched);
            int downloads = Phone.completeDownloads();
            if (downloads > 0)
                System.out.println("  downloads ended: " + downloads);
        } catch (RuntimeException | InterruptedException e) {
            System.out.println("  ! app error:");
            e.printStackTrace(System.out);
        }
        boolean changed = false;
        for (; intents < phone.otherIntents.size(); intents++) {
            Intent intent = phone.otherIntents.get(intents);
            System.out.println("  intent: " + describe(intent));
            if (intent.getParcelableExtra(Intent.EXTRA_INTENT) != null)
                System.out.println("    chooser of: " + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)));
            changed = true;
        }
        while (!Page.received.isEmpty()) {
            System.out.println("  page <- " + Page.received.remove(0));
            changed = true;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            Toast toast = ShadowToast.getLatestToast();
            StringBuilder text = new StringBuilder();
            if (toast.getView() != null)
                texts(toast.getView(), text);
            else
                text.append("  ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            System.out.print("  toast:\n" + text);
            changed = true;
        }
        String screen = ended() ? "" : describe();
        if (!screen.isEmpty() && !screen.equals(shown)) {
            shown = screen;
            screens++;
            File file = new File(String.format("target/screens/%02d-%s.png", screens, phone.current().getClass().getSimpleName()));
            try {
                picture(file);
            } catch (IOException | RuntimeException e) {
                System.out.println("  ! no picture: " + e);
            }
            System.out.print("== " + screen.replaceFirst("\n", "   (" + file + ")\n"));
            changed = true;
        }
        return changed;
    }

    /**
     * As the phone does for a screen started for a result (the sign-in stand-in): when it ends,
     * its result goes back to the screen that started it.
     */
    private void returnResults(Activity caller, int launched) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        if (started != null && phone.activities.size() > launched)
            forResult.put(phone.activities.get(launched).get(), new Object[]{caller, started.intent});
        for (Activity screen : new ArrayList<>(forResult.keySet())) {
            if (screen.isFinishing()) {
                Object[] request = forResult.remove(screen);
                shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            }
        }
    }

    private boolean ended() {
        for (ActivityController<? extends Activity> controller : phone.activities) {
            if (!controller.get().isFinishing() && !controller.get().isDestroyed())
                return false;
        }
        return true;
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String describe() {
        Activity activity = phone.current();
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append(" dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (popup() != null) {
            out.append(" popup:\n");
            texts(popup().getContentView(), out);
        }
        return out.toString();
    }

    /** An intent that goes to other apps: its action, data, type and text. */
    private static String describe(Intent intent) {
        return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                + (intent.getType() == null ? "" : " type " + intent.getType())
                + (intent.getStringExtra(Intent.EXTRA_TEXT) == null ? "" : " text \"" + intent.getStringExtra(Intent.EXTRA_TEXT) + '"');
    }

    private void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || offScreen(view))
            return;
        String id = idName(view) == null ? "" : "[" + idName(view) + "] ";
        if (view instanceof WebView) {
            out.append("  ").append(id).append("page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("  ").append(id).append("edit \"").append(edit.getText()).append('"')
                    .append(edit.getHint() == null ? "" : " hint \"" + edit.getHint() + '"').append('\n');
        } else if (view instanceof Button) {
            out.append("  ").append(id).append("button \"").append(((Button) view).getText()).append("\"\n");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("  ").append(id).append('"').append(((TextView) view).getText()).append(view.isSelected() ? "\" selected\n" : "\"\n");
        } else if (!(view instanceof TextView) && view.isClickable() && !id.isEmpty()) {
            out.append("  ").append(id).append("tappable ").append(view.getClass().getSimpleName()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** A page of a pager, or any view, that lies outside its parent's shown width. */
    private static boolean offScreen(View view) {
        if (!(view.getParent() instanceof ViewGroup) || view.getWidth() == 0 || ((View) view.getParent()).getWidth() == 0)
            return false;
        View parent = (View) view.getParent();
        return view.getRight() <= parent.getScrollX() || view.getLeft() >= parent.getScrollX() + parent.getWidth();
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID)
            return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The popup on top, the showing dialog and the current screen, in this order. */
    private List<View> roots() {
        Dialog dialog = dialog();
        List<View> roots = new ArrayList<>();
        if (popup() != null)
            roots.add(popup().getContentView());
        if (dialog != null)
            roots.add(dialog.getWindow().getDecorView());
        roots.add(phone.current().getWindow().getDecorView());
        return roots;
    }

    /** The view with this id name in the showing dialog or the current screen, else a button with this text. */
    private View find(String name) {
        for (View root : roots()) {
            View found = find(root, name, false);
            if (found == null)
                found = find(root, name, true);
            if (found == null)
                found = rowWithText(root, name);
            if (found != null)
                return found;
        }
        throw new IllegalArgumentException("no view " + name);
    }

    /** A list row (the nearest view with a click listener), else a tab (the nearest clickable view), that shows just this text. */
    private static View rowWithText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> view instanceof TextView && !((TextView) view).getText().toString().trim().equals(text));
        for (boolean listened : new boolean[]{true, false}) {
            for (View view : found) {
                for (View row = view; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
                    if (listened ? row.hasOnClickListeners() : row.isClickable())
                        return row;
                }
            }
        }
        return null;
    }

    /** As a finger on one word of a text: clicks the clickable span that covers this word (punctuation aside) in a shown text. */
    private boolean tapWord(String word) {
        for (View root : roots()) {
            ArrayList<View> texts = new ArrayList<>();
            root.findViewsWithText(texts, word, View.FIND_VIEWS_WITH_TEXT);
            for (View view : texts) {
                ClickableSpan span = view.isShown() && view instanceof TextView ? Phone.wordSpan((TextView) view, word) : null;
                if (span != null) {
                    span.onClick(view);
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger's tap: a view that follows touches gets the touch itself, any other is clicked. */
    private static void tap(View view) {
        Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
        if (listeners != null && ReflectionHelpers.getField(listeners, "mOnTouchListener") != null) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        } else {
            view.performClick();
        }
    }

    /** The popup window showing over the screen (the sign-in and profile pickers), if any. */
    private static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    private static View find(View view, String name, boolean byText) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (byText ? view instanceof Button && name.equals(((Button) view).getText().toString()) : name.equals(idName(view)))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, byText);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Calls a method of the home page's bridge object "android" as the page would. */
    private void call(String name, List<String> args) {
        WebView page = null;
        for (ActivityController<? extends Activity> controller : phone.activities) {
            if (controller.get() instanceof a_WebView && !controller.get().isDestroyed())
                page = controller.get().findViewById(R.id.vue_webView);
        }
        if (page == null)
            throw new IllegalStateException("no home page open");
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)
                    || method.getParameterCount() != args.size())
                continue;
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++)
                values[i] = value(method.getParameterTypes()[i], args.get(i));
            try {
                method.invoke(bridge, values);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                System.out.println("  ! app error:");
                e.getCause().printStackTrace(System.out);
            }
            return;
        }
        throw new IllegalArgumentException("no bridge method " + name + " with " + args.size() + " arguments");
    }

    private static Object value(Class<?> type, String text) {
        if (type == boolean.class)
            return Boolean.parseBoolean(text);
        if (type == int.class)
            return Integer.parseInt(text);
        if (type == float.class)
            return Float.parseFloat(text);
        return text;
    }

    /** Splits at spaces, keeping a JSON object or array whole; a "quoted" word is a JSON string. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            int depth = 0;
            boolean quoted = false;
            for (; i < text.length(); i++) {
                char c = text.charAt(i);
                if (quoted) {
                    if (c == '\\')
                        i++;
                    else if (c == '"')
                        quoted = false;
                } else if (c == '"') {
                    quoted = true;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    depth--;
                } else if (depth == 0 && Character.isWhitespace(c)) {
                    break;
                }
            }
            String word = text.substring(start, i);
            try {
                words.add(word.startsWith("\"") ? (String) new JSONTokener(word).nextValue() : word);
            } catch (JSONException e) {
                throw new IllegalArgumentException("bad quoted word " + word);
            }
        }
        return words;
    }

    /** Robolectric's WebView draws nothing: each page's place shows as a grey box with its URL. */
    private static void pages(View view, Canvas canvas) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof WebView) {
            // Its shadow lays out nothing either: the page takes the place of the view holding it.
            View place = view.getWidth() > 0 ? view : (View) view.getParent();
            int[] at = new int[2];
            place.getLocationInWindow(at);
            Paint paint = new Paint();
            paint.setColor(0xffe0e0e0);
            canvas.drawRect(at[0], at[1], at[0] + place.getWidth(), at[1] + place.getHeight(), paint);
            paint.setColor(0xff303030);
            paint.setTextSize(14 * view.getResources().getDisplayMetrics().density);
            canvas.drawText("page " + shadowOf((WebView) view).getLastLoadedUrl(), at[0] + 8, at[1] + 40, paint);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                pages(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    /** Draws the current screen, and the showing dialog over it, at the display's size into a PNG. */
    private void picture(File file) throws IOException {
        Activity activity = phone.current();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, display.widthPixels, display.heightPixels);
        screen.draw(canvas);
        pages(screen, canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            box.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.AT_MOST));
            box.layout(0, 0, box.getMeasuredWidth(), box.getMeasuredHeight());
            canvas.drawColor(0x80000000);
            canvas.translate((display.widthPixels - box.getMeasuredWidth()) / 2f, (display.heightPixels - box.getMeasuredHeight()) / 2f);
            box.draw(canvas);
        }
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
