/*
 * Test helper: starts the backend stand-in (stubs/server) on the host and port the app's
 * R.string.domain names, once per JVM (again with fresh data in a new Robolectric sandbox), and
 * waits for the clients' replies while running the paused main looper they are delivered on.
 */
package com.obvoza.zen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvoza.backend.BackendServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

public class Backend {
    private static final long WAIT_MS = 20000;

    public static void start() {
        try {
            BackendServer.start(RuntimeEnvironment.getApplication().getString(R.string.domain));
        } catch (IOException e) {
            throw new AssertionError("backend stand-in did not start", e);
        }
    }

    /** Idles the main looper in short steps until done holds; fails after WAIT_MS. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no reply from the backend stand-in in " + WAIT_MS + " ms");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
