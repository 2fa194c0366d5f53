/*
 * The backend stand-in's data: backend-data.json as one JSON object, read at start. What requests
 * change (accounts, profiles, daily learning, collects, completed tasks, history, purchases,
 * downloads) is written into the same object, mostly into the user's own entry, and kept for the
 * server's life.
 */
package com.obvoza.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data {
    public final JSONObject root;

    Data(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    /** The named array of o, created empty when missing. */
    public static JSONArray array(JSONObject o, String name) throws JSONException {
        JSONArray list = o.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            o.put(name, list);
        }
        return list;
    }

    /** The named object of o, created empty when missing. */
    public static JSONObject object(JSONObject o, String name) throws JSONException {
        JSONObject child = o.optJSONObject(name);
        if (child == null) {
            child = new JSONObject();
            o.put(name, child);
        }
        return child;
    }

    /** The first entry of the top-level list whose field equals value; null when none (or value is empty). */
    public JSONObject find(String list, String field, String value) throws JSONException {
        return find(array(root, list), field, value);
    }

    static JSONObject find(JSONArray list, String field, String value) throws JSONException {
        if (value == null || value.isEmpty())
            return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null && entry.optString(field).equals(value))
                return entry;
        }
        return null;
    }

    public JSONObject user(String uid) throws JSONException {
        return find("users", "uid", uid);
    }

    static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++)
            if (list.optString(i).equals(value))
                return true;
        return false;
    }

    static void remove(JSONArray list, String value) {
        for (int i = list.length() - 1; i >= 0; i--)
            if (list.optString(i).equals(value))
                list.remove(i);
    }
}
