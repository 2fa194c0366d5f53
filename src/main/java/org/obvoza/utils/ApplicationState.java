/*
 * The app's small key/value store, kept in SharedPreferences so values survive restarts.
 */
package org.obvoza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class ApplicationState {
    private final SharedPreferences _preferences;

    private ApplicationState(Context context) {
        _preferences = context.getApplicationContext().getSharedPreferences("application_state", Context.MODE_PRIVATE);
    }

    /**
     * A view of the application's store; every instance reads and writes the same preferences.
     */
    public static ApplicationState getInstance(Context context) {
        return new ApplicationState(context);
    }

    public String loadData(String key) {
        return _preferences.getString(key, "");
    }

    public void saveData(String key, String value) {
        _preferences.edit().putString(key, value).apply();
    }

    public void saveData(String key, JSONObject value) {
        saveData(key, value.toString());
    }

    /**
     * True until OpenApp has been called once on this install.
     */
    public boolean checkFirstOpenApp() {
        return !"Y".equals(loadData("open_app"));
    }

    public void OpenApp() {
        saveData("open_app", "Y");
    }
}
