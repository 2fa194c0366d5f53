/*
 * Drives the user information screen. SendApi fetches the country and sex lists and submits
 * profile changes, and each reply is forwarded as a notification named by its tag plus "_result".
 * OpenHome and OpenOther ask the view manager to open a WebView.
 */
package com.obvoza.zen.ui.proxy;

import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.model.m_Information;
import com.obvoza.zen.ui.model.m_ViewManager;
import com.ol.apisdk.ApiModel;
import com.ol.apisdk.JObjectUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class p_Information extends BaseProxy {
    public static final String NAME = "p_Information";
    private m_Information _data = new m_Information();

    public p_Information() {
        super(NAME, null);
    }

    public void GetCountryList(Object obj) {
        if (obj != null) {
            JSONObject body = (JSONObject) obj;
            if (body != null) {
                // The lambda forwards only replies tagged a_Information_get_country_list.
                // GetCountryList and GetSexList pass false for both trailing SendApi flags, and
                // ModifyUserInfo passes true for both.
                SendApi(body, "user/getCountryList", "a_Information_get_country_list", (receive, tag) -> {
                    if (tag.equals("a_Information_get_country_list")) {
                        sendNotification("a_Information_get_country_list_result", receive);
                    }
                }, false, false);
            }
        }
    }

    public void GetSexList(Object obj) {
        if (obj != null) {
            JSONObject body = (JSONObject) obj;
            if (body != null) {
                SendApi(body, "user/getDefaultList", "a_Information_get_sex_list", (receive, tag) -> {
                    if (tag.equals("a_Information_get_sex_list")) {
                        sendNotification("a_Information_get_sex_list_result", receive);
                    }
                }, false, false);
            }
        }
    }

    public void ModifyUserInfo(Object obj) {
        if (obj != null) {
            JSONObject body = (JSONObject) obj;
            if (body != null) {
                SendApi(body, "user/modifyUserInfo", "a_Information_modify_user_info", (receive, tag) -> {
                    if (tag.equals("a_Information_modify_user_info")) {
                        sendNotification("a_Information_modify_user_info_result", receive);
                    }
                }, true, true);
            }
        }
    }

    public void OpenHome(Object obj) {
        if (obj != null && obj instanceof ApiModel) {
            ApiModel model = (ApiModel) obj;
            if (model.record != null && model.record.length() > 0) {
                try {
                    // Only the first record's uid is stored in GlobalData; a JSONException is
                    // printed and skipped, and the view still opens.
                    GlobalData.UID(JObjectUtil.GetString((JSONObject) model.record.get(0), "uid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sent in every case, even for null. An ApiModel argument is not a JSONObject, so the
        // WebView opens with a null payload after the uid is stored.
        sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_WebView", "none", obj != null
                && obj instanceof JSONObject ? (JSONObject) obj : null));
    }

    public void OpenOther(Object obj) {
        // Unlike OpenHome, nothing is opened when obj is null; a non-null argument must be a
        // JSONObject or the cast throws.
        if (obj != null) {
            JSONObject body = (JSONObject) obj;
            sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_WebView", "none", body));
        }
    }
}
