/*
 * Shared by the stand-ins of outside SDKs (Firebase Messaging, Facebook): the application context
 * that those SDKs get on a phone from their own start-up, which runs before any of the app's code.
 */
package standin;

import android.content.Context;

public final class AppContext {
    private AppContext() {
    }

    /** The application this process runs, or null before it exists. */
    public static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
