/*
 * Builds and reads localized-text caches from responses whose payload sits under "rt". The Update
 * methods copy entries into caller-owned maps. UI text and API errors are keyed by lid joined with
 * liid; table text joins lid, table_name, field_name and field_type and is grouped by each key
 * under rt. The Get methods rebuild the same joined key and return the entry's "name" or "text".
 * When nothing non-empty is found, they fall back to the caller's key.
 */
package org.obvoza.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageUtil {

    /**
     * Keys are plain concatenation with no separator, e.g. lid "2" and uiKey "10" give "210", the
     * same as lid "21" with uiKey "0".
     */
    public static String GetUiText(String lid, String uiKey, HashMap<String, JSONObject> map) {
        String str = "";
        if (map != null && map.size() > 0 && map.containsKey(lid+uiKey)) {
            JSONObject rt = map.get(lid+uiKey);
            if (rt != null)
                str = JObjectUtil.GetString(rt, "name");
        }
        // An unknown key, a missing map or an empty name all return uiKey itself, so the UI shows
        // the raw key instead of blank text.
        return !str.isEmpty() ? str : uiKey;
    }

    public static String GetApiErrorText(String cCode, String eCode, HashMap<String, JSONObject> map) {
        String str = "";
        if (map != null && map.size() > 0 && map.containsKey(cCode+eCode)) {
            JSONObject rt = map.get(cCode+eCode);
            if (rt != null)
                str = JObjectUtil.GetString(rt, "name");
        }
        return !str.isEmpty() ? str : eCode;
    }

    /**
     * The outer map is looked up by tableName, so an entry is found only when the key it was
     * grouped under in UpdateTableMap equals its table_name. The text argument is compared against
     * the stored field_type.
     */
    public static String GetTableText(String lid, String tableName, String field, String text, HashMap<String, HashMap<String, JSONObject>> map) {
        String str = "";
        if (map != null && map.size() > 0 && map.containsKey(tableName)) {
            HashMap<String, JSONObject> list = map.get(tableName);
            if (list.containsKey(lid+tableName+field+text)) {
                JSONObject rt = list.get(lid+tableName+field+text);
                if (rt != null)
                    str = JObjectUtil.GetString(rt, "text");
            }
        }
        return !str.isEmpty() ? str : text;
    }

    /**
     * Mutates and returns uiMap; a later item with the same lid and liid replaces the earlier one.
     * getJSONObject throws JSONException for a non-object element, and that exception propagates
     * to the caller.
     */
    public static HashMap<String, JSONObject> UpdateUiMap(JSONObject json, HashMap<String, JSONObject> uiMap) throws JSONException {
        if (json != null) {
            JSONObject rt = JObjectUtil.GetJObject(json, "rt");
            if (rt != null) {
                JSONArray ja = JObjectUtil.GetJArray(rt, "language_item");
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject uiObj = ja.getJSONObject(i);
                        if (uiObj == null) continue;
                        String lid = JObjectUtil.GetString(uiObj, "lid");
                        String uiKey = JObjectUtil.GetString(uiObj, "liid");
                        if(lid.isEmpty() || uiKey.isEmpty()) continue;
                        uiMap.put(lid + uiKey, uiObj);
                    }
                }
            }
        }
        return uiMap;
    }

    /**
     * Entries from every array under rt are merged into one map, so only lid plus liid tells
     * errors apart. Keys whose value is not an array yield GetJArray's empty array and are
     * skipped.
     */
    public static HashMap<String, JSONObject> UpdateApiErrorMap(JSONObject json, HashMap<String, JSONObject> errMap) throws JSONException {
        if (json != null) {
            JSONObject rt = JObjectUtil.GetJObject(json, "rt");
            if (rt != null) {
                if (rt.length() > 0) {
                    Iterator<String> apiNames = rt.keys();
                    while (apiNames.hasNext()) {
                        String apiName = apiNames.next();
                        JSONArray ja = JObjectUtil.GetJArray(rt, apiName);
                        if (ja == null || ja.length() <= 0) continue;
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject errObj = ja.getJSONObject(i);
                            if (errObj == null) continue;
                            String lid = JObjectUtil.GetString(errObj, "lid");
                            String eCode = JObjectUtil.GetString(errObj, "liid");
                            if(lid.isEmpty() || eCode.isEmpty()) continue;
                            errMap.put(lid + eCode, errObj);
                        }
                    }
                }
            }
        }
        return errMap;
    }

    public static HashMap<String, HashMap<String, JSONObject>> UpdateTableMap(JSONObject json, HashMap<String, HashMap<String, JSONObject>> tableMap) throws JSONException {
        if (json != null) {
            JSONObject rt = JObjectUtil.GetJObject(json, "rt");
            if (rt != null) {
                if (rt.length() > 0) {
                    Iterator<String> apiNames = rt.keys();
                    while (apiNames.hasNext()) {
                        String apiName = apiNames.next();
                        JSONArray ja = JObjectUtil.GetJArray(rt, apiName);
                        if (ja == null || ja.length() <= 0) continue;
                        HashMap<String, JSONObject> apiMap = null;
                        // Reusing an existing inner map merges new rows into earlier ones instead
                        // of replacing the group.
                        if(tableMap.containsKey(apiName)){
                            apiMap = tableMap.get(apiName);
                        }else{
                            apiMap = new HashMap<>();
                        }
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject tableObj = ja.getJSONObject(i);
                            if (tableObj == null) continue;
                            String lid = JObjectUtil.GetString(tableObj, "lid");
                            String tbname = JObjectUtil.GetString(tableObj, "table_name");
                            String field = JObjectUtil.GetString(tableObj, "field_name");
                            String text = JObjectUtil.GetString(tableObj, "field_type");
                            // Rows missing any of the four parts are dropped, so GetTableText
                            // falls back to its text argument for them.
                            if(lid.isEmpty() || tbname.isEmpty() || field.isEmpty() || text.isEmpty()) continue;
                            apiMap.put(lid + tbname+field+text, tableObj);
                        }
                        tableMap.put(apiName, apiMap);
                    }
                }
            }
        }
        return tableMap;
    }
}
