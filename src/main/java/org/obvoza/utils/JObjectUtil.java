/*
 * Lenient readers and matchers over org.json objects that return defaults instead of throwing.
 * Each typed getter first calls TryValid. When that check or the typed read fails, it falls back
 * to an empty array or object, null, an empty string or false. The GetSameKey methods scan a
 * JSONArray for object elements whose values equal a given value or another object's values. They
 * compare toString() forms, so the number 5 and the string "5" count as equal.
 */
package org.obvoza.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JObjectUtil {
    private static final String TAG = "JObjectAPI";

    /**
     * A missing key and a value that is not an array (getJSONArray throws) both leave the freshly
     * created empty array, so callers never get null.
     */
    public static JSONArray GetJArray(JSONObject obj, String key) {
        JSONArray array = new JSONArray();
        if (TryValid(obj, key)) {
            try {
                array = obj.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public static JSONObject GetJObject(JSONObject obj, String key) {
        JSONObject object = new JSONObject();
        if (TryValid(obj, key)) {
            try {
                object = obj.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    public static Object GetObject(JSONObject obj, String key) {
        if (TryValid(obj, key)) {
            try {
                return obj.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * JSON null is stored as JSONObject.NULL, which passes TryValid and prints as "null"; that
     * text, like a literal "null" string, becomes "". Numbers and nested values come back in their
     * toString() form.
     */
    public static String GetString(JSONObject obj, String key) {
        String str = "";
        if (TryValid(obj, key)) {
            try {
                str = obj.get(key).toString();
                if (str.equals("null"))
                    str = "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * False covers both an absent key and a value getBoolean cannot read, so a stored false looks
     * the same as a failure.
     */
    public static boolean GetBoolean(JSONObject obj, String key) {
        if (TryValid(obj, key)) {
            try {
                return obj.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Since has(key) is checked first, get normally succeeds. JSON null still counts as valid
     * because org.json returns JSONObject.NULL rather than Java null.
     */
    public static Boolean TryValid(JSONObject obj, String key) {
        if (key == null || key.isEmpty() || key.length() == 0)
            return false;
        if (obj == null)
            return false;
        if (!obj.has(key))
            return false;
        Object res = null;
        try {
            res = obj.get(key);
        } catch (JSONException ex) {
            Log.d(TAG, "TryValid : " + ex.getMessage());
        }
        return res != null;
    }

    /**
     * Returns the first JSONObject element whose key value prints the same as value, e.g. value 3
     * matches {"id":"3"}. Non-object elements are skipped, and an element whose read throws is
     * logged and passed over.
     */
    public static JSONObject GetSameKeyJObject(JSONArray array, String key, Object value) {
        if (key == null || key.length() <= 0 || key.isEmpty()) {
            Log.d(TAG, "[JObjectAPI]無效索引");
            return null;
        }

        if (array == null || array.length() <= 0) {
            Log.d(TAG, "[JObjectAPI]陣列無效");
            return null;
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                Object json = array.get(i);
                if (json instanceof JSONObject) {
                    JSONObject obj = (JSONObject) json;
                    if (obj.has(key)) {
                        Object ss = obj.get(key);
                        if (ss != null && ss.toString().equals(value.toString())) {
                            return obj;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * An element matches only if every non-empty key is present in both it and tarObj with equal
     * toString() values. Null or empty keys are ignored, so a keys array holding only those
     * matches the first object element.
     */
    public static JSONObject GetSameKeyJObject(JSONArray array, JSONObject tarObj, String[] keys) {
        if (keys == null || keys.length <= 0 || tarObj == null || array == null || array.length() <= 0) {
            return null;
        }
        int size = array.length();
        for (int i = 0; i < size; i++) {
            Object json = null;
            try {
                json = array.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json instanceof JSONObject) {
                JSONObject obj = (JSONObject) json;
                boolean match = true;
                for (int j = 0; j < keys.length; j++) {
                    String akey = keys[j];
                    if (akey == null || akey.isEmpty()) continue;
                    try {
                        if (!obj.has(akey)) {
                            match = false;
                            break;
                        }
                        if (!tarObj.has(akey)) {
                            match = false;
                            break;
                        }
                        if (obj.get(akey) == null) {
                            match = false;
                            break;
                        }
                        if (tarObj.get(akey) == null) {
                            match = false;
                            break;
                        }

                        String want = obj.get(akey).toString();
                        String have = tarObj.get(akey).toString();
                        if (!want.equals(have)) {
                            match = false;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        match = false;
                    }
                }
                if (match) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the lookups above, this collects every object element that matches tarObj on key. A
     * bad key, an empty array or a tarObj without the key give null, while no matches give an
     * empty array.
     */
    public static JSONArray GetSameKeyJArray(JSONArray array, JSONObject tarObj, String key) {
        if (key == null || key.isEmpty()) {
            Log.d(TAG, "[JObjectAPI]無效索引");
            return null;
        }

        if (array == null || array.length() <= 0) {
            Log.d(TAG, "[JObjectAPI]陣列無效");
            return null;
        }
        if (!IsValid(tarObj, key))
            return null;
        JSONArray na = new JSONArray();

        for (int i = 0; i < array.length(); i++) {
            Object obj = null;
            try {
                obj = array.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (obj instanceof JSONObject) {
                JSONObject item = (JSONObject) obj;
                if (IsValid(item, key)) {
                    try {
                        Object ss1 = tarObj.get(key);
                        Object ss2 = item.get(key);
                        if (ss1.toString().equals(ss2.toString())) {
                            na.put(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return na;
    }

    /**
     * Unlike TryValid, it skips has(), so a missing key reaches get, which throws; the exception
     * is logged and the result is false.
     */
    public static boolean IsValid(JSONObject obj, String key) {
        if (key == null || key.isEmpty()) {
            Log.d(TAG, "無效key: " + key);
            return false;
        }
        if (obj == null) {
            Log.d(TAG, String.format("[%s]欄位無效", key));
            return false;
        }
        Object json = null;
        try {
            json = obj.get(key);
        } catch (JSONException ex) {
            Log.d(TAG, ex.getMessage());
        }
        if (json == null) {
            Log.d(TAG, String.format("[%s]欄位無效", key));
            return false;
        }
        return true;
    }
}
