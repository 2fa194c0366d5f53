/*
 * Tests the profile form for user U002, whose profile lacks e-mail, birthday and sex. Saving
 * U002's cid before start makes the app sign in as U002, after which the home bridge's
 * openInformation opens the form. The pickers are popup lists built when the lists arrive and a
 * DatePickerDialog, and listsArrived waits for them by repeatedly tapping the sex button. Send
 * counts as enabled when its background comes from the "click" drawable. Results are checked in
 * BackendServer's record for U002 and in GlobalData, and end shuts the phone down through
 * LoginTest.end after each test.
 */
package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvoza.backend.BackendServer;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.activity.a_Information;
import com.obvoza.zen.ui.activity.a_WebView;
import com.obvoza.zen.ui.view.v_WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.ApplicationState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The profile form, for the stand-in's U002, whose profile lacks e-mail, birthday and sex. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    private Phone phone;
    private Activity home;
    /**
     * The last sex popup seen, kept so that listsArrived can tell when a newly built one appears,
     * as after a configuration change.
     */
    private PopupWindow sexPopup;

    @After
    public void end() {
        LoginTest.end(phone);
    }

    /** U002 signed in (auto-login with its saved cid); home opens the form as its page does. */
    private a_Information openForm() {
        return openForm("{\"backUrl\":\"Home\"}");
    }

    private a_Information openForm(String pageData) {
        // The cid is saved before Phone.start, and the wait for UID U002 below confirms the
        // automatic sign-in.
        ApplicationState.getInstance(RuntimeEnvironment.getApplication()).saveData("cid", "cid-5b82d0a7f1");
        phone = Phone.start();
        home = phone.waitForScreen(a_WebView.class);
        phone.waitFor(() -> GlobalData.UID().equals("U002"));
        WebView page = home.findViewById(R.id.vue_webView);
        ((v_WebView) shadowOf(page).getJavascriptInterface("android")).openInformation(pageData, "");
        // Tests read the form only after the picker lists are built.
        return listsArrived(phone.waitForScreen(a_Information.class));
    }

    /**
     * The pickers are made when the lists arrive, the sex list last: waits until the sex button
     * shows a new sex popup, and closes it.
     */
    private a_Information listsArrived(a_Information form) {
        PopupWindow before = sexPopup;
        // Each poll taps and at once dismisses, so no popup stays open, and succeeds only for a
        // new popup titled as the sex list.
        phone.waitFor(() -> {
            form.findViewById(R.id.information_sex_btn).performClick();
            sexPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (sexPopup != null)
                sexPopup.dismiss();
            return sexPopup != null && sexPopup != before
                    && text(sexPopup.getContentView(), R.id.information_text_popup_title).equals("選擇性別");
        });
        return form;
    }

    /** Opens a picker and taps its row. */
    private static void pick(Activity form, int button, int row) {
        form.findViewById(button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView list = popup.getContentView().findViewById(R.id.information_layout_popup_list);
        // A list in a popup that was never laid out has no child rows, so a 1000 by 2000 layout is
        // forced before getChildAt(row).
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(row).performClick();
        // Choosing a row must also close the popup.
        assertFalse(popup.isShowing());
    }

    private static void pickBirthday(Activity form, int year, int month, int day) {
        form.findViewById(R.id.information_birthday_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so (1990, 4, 17) is shown as 1990/05/17 and sent as 1990-05-17.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper delivers the date-set callback before the caller reads the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity form, int id) {
        return text(form.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Send is shown enabled by its "click" background. */
    private static boolean sendEnabled(Activity form) {
        // The background is compared by the resource id it was created from.
        return shadowOf(form.findViewById(R.id.information_send_btn).getBackground()).getCreatedFromResId()
                == R.drawable.x_login_button_information_click_border;
    }

    /** Everything the form needs, through the pickers. */
    private void fill(a_Information form, String email) {
        // Country row 1 is the code sent as 852 and shown as +852; sex row 1 is shown as the
        // female option and sent as gid "2".
        pick(form, R.id.information_layout_country_code, 1);
        ((EditText) form.findViewById(R.id.information_text_email)).setText(email);
        pickBirthday(form, 1990, 4, 17);
        pick(form, R.id.information_sex_btn, 1);
    }

    @Test
    public void signInWithAnIncompleteProfileOpensTheFormPrefilled() {
        LoginTest login = new LoginTest();
        // smsSignIn with this number signs in U002, whose incomplete profile leads to the form
        // filled with the known phone number, which cannot be edited.
        Activity form = login.smsSignIn("987654321");
        phone = login.phone;
        assertTrue(form instanceof a_Information);
        assertEquals("+886", text(form, R.id.information_text_country_code));
        assertEquals("987654321", text(form, R.id.information_text_phone));
        assertFalse(form.findViewById(R.id.information_text_phone).isEnabled());
        assertEquals("", text(form, R.id.information_text_email));
    }

    @Test
    public void pickersSetTheirValues() {
        a_Information form = openForm();
        // Country row 3 gives +81.
        pick(form, R.id.information_layout_country_code, 3);
        assertEquals("+81", text(form, R.id.information_text_country_code));
        pick(form, R.id.information_sex_btn, 1);
        assertEquals("女", text(form, R.id.information_sex_text));
        pickBirthday(form, 1990, 4, 17);
        assertEquals("1990/05/17", text(form, R.id.information_text_birthday));
    }

    @Test
    public void sendStaysDisabledUntilAllFiveAreValid() {
        a_Information form = openForm();
        assertFalse(sendEnabled(form));
        // An address without a dot in its domain keeps send disabled even with every other field
        // filled.
        fill(form, "amy@example");
        assertFalse(sendEnabled(form));
        ((EditText) form.findViewById(R.id.information_text_email)).setText("amy@example.com");
        assertTrue(sendEnabled(form));
        ((EditText) form.findViewById(R.id.information_text_email)).setText("");
        assertFalse(sendEnabled(form));
    }

    @Test
    public void sendingStoresTheProfileAndOpensHome() throws Exception {
        a_Information form = openForm();
        fill(form, "amy@example.com");
        form.findViewById(R.id.information_send_btn).performClick();
        phone.waitFor(() -> phone.current() instanceof a_WebView && phone.current() != home);
        assertEquals("Home", LoginTest.homeBackUrl());
        JSONObject user = BackendServer.data().user("U002");
        assertEquals("amy@example.com", user.getString("email"));
        assertEquals("1990-05-17", user.getString("birthday"));
        assertEquals("2", user.getString("gid"));
        // The code is stored without the plus that the form shows.
        assertEquals("852", user.getString("country_code"));
        // The user record in GlobalData takes the new e-mail as well.
        assertEquals("amy@example.com", GlobalData.USER().getJSONArray("record").getJSONObject(0).getString("email"));
        // The act is logged asynchronously, so the test waits for it before reading its comment.
        phone.waitFor(() -> user.has("acts"));
        assertEquals("讓我們更了解你", user.getJSONArray("acts").getJSONObject(0).getString("comment"));
    }

    @Test
    public void theCountryCodeThatTheFormShowsIsSent() throws Exception {
        // A country_code in the page data sets the field without the picker, and that value is
        // what gets sent.
        a_Information form = openForm("{\"backUrl\":\"Home\",\"country_code\":\"81\"}");
        assertEquals("+81", text(form, R.id.information_text_country_code));
        ((EditText) form.findViewById(R.id.information_text_email)).setText("amy@example.com");
        pickBirthday(form, 1990, 4, 17);
        pick(form, R.id.information_sex_btn, 1);
        form.findViewById(R.id.information_send_btn).performClick();
        phone.waitFor(() -> phone.current() instanceof a_WebView && phone.current() != home);
        assertEquals("81", BackendServer.data().user("U002").getString("country_code"));
    }

    @Test
    public void nextOpensHomeWithoutSending() throws Exception {
        a_Information form = openForm();
        form.findViewById(R.id.information_next_btn).performClick();
        phone.waitFor(() -> phone.current() instanceof a_WebView && phone.current() != home);
        // An empty e-mail shows that Next stored nothing.
        assertEquals("", BackendServer.data().user("U002").getString("email"));
    }

    @Test
    public void formSurvivesAConfigurationChange() {
        a_Information form = openForm();
        fill(form, "amy@example.com");
        View emailField = form.findViewById(R.id.information_text_email);
        // Only the form's controller gets the change to landscape.
        RuntimeEnvironment.setQualifiers("+land");
        for (ActivityController<? extends Activity> controller : phone.activities)
            if (controller.get() == form)
                controller.configurationChange();
        // The screen handles the change itself: same activity, its layout set anew.
        assertSame(form, phone.current());
        // A new email view shows that the layout was set again.
        assertNotSame(emailField, form.findViewById(R.id.information_text_email));
        // The rebuilt layout makes its pickers anew, so the test waits for a new sex popup before
        // reading values.
        listsArrived(form);
        assertEquals("+852", text(form, R.id.information_text_country_code));
        assertEquals("987654321", text(form, R.id.information_text_phone));
        assertEquals("amy@example.com", text(form, R.id.information_text_email));
        assertEquals("1990/05/17", text(form, R.id.information_text_birthday));
        assertEquals("女", text(form, R.id.information_sex_text));
        // Every value survives the change, so send stays enabled.
        assertTrue(sendEnabled(form));
    }
}
