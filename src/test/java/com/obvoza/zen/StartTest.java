package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obvoza.zen.ui.activity.a_WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start from its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchReachesHomeWithItsPageLoaded() {
        Phone phone = Phone.start();
        a_WebView home = phone.waitForScreen(a_WebView.class);
        WebView page = home.findViewById(R.id.vue_webView);
        phone.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:18080", shadowOf(page).getLastLoadedUrl());
    }
}
