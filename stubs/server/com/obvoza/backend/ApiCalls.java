/*
 * The com.ol.apisdk calls of the backend stand-in (/api/{group}/{action}), answered from the
 * decoded request and the data. Each returns the reply's own fields (record, rt, page, or
 * error_code and error_message); BackendServer adds api_group, api_action and the defaults and
 * encodes it.
 */
package com.obvoza.backend;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApiCalls {
    /** The profile fields a user's entry shows to the app. */
    private static final String[] USER_FIELDS = {"uid", "cid", "first_name", "phone", "country_code", "email",
            "birthday", "gid", "ulid", "address"};

    private final Data data;

    ApiCalls(Data data) {
        this.data = data;
    }

    JSONObject call(String query, JSONObject request) throws JSONException {
        switch (query) {
            case "config/getAppLatestVersionVue":
                return new JSONObject().put("record", new JSONArray(Data.array(data.root, "app_versions").toString()));
            case "user/autoLogin":
                return autoLogin(request);
            case "user/checkDailyLearn":
                return dailyLearn(request, false, 0);
            case "user/updateDailyLearn":
                return dailyLearn(request, true, 0);
            case "user/updateDailyLearnTimeByMinute":
                return dailyLearn(request, false, 1);
        }
        return error("ESYS0005", "沒有這個 API：" + query);
    }

    /** A saved cid gives its user. */
    private JSONObject autoLogin(JSONObject request) throws JSONException {
        JSONObject user = data.find("users", "cid", request.optString("cid"));
        if (user == null)
            return error("EUR0001", "登入資訊已失效，請重新登入");
        return userReply(user);
    }

    /** Today's sign-in and learning minutes of a user; the update calls change them first. */
    private JSONObject dailyLearn(JSONObject request, boolean signIn, int minutes) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return error("EUR0003", "查無此會員");
        JSONObject daily = Data.object(user, "daily");
        String today = LocalDate.now().toString();
        if (!daily.optString("date").equals(today))
            daily.put("date", today).put("is_signin", "N").put("learn_minutes", 0);
        if (signIn)
            daily.put("is_signin", "Y");
        daily.put("learn_minutes", daily.optInt("learn_minutes") + minutes);
        JSONObject row = new JSONObject(daily.toString()).put("uid", user.getString("uid"));
        return new JSONObject().put("record", new JSONArray().put(row));
    }

    static JSONObject userView(JSONObject user) throws JSONException {
        JSONObject view = new JSONObject();
        for (String field : USER_FIELDS)
            view.put(field, user.optString(field));
        return view;
    }

    /** The shape every sign-in answer has: the user in record[0] and in rt.user[0]. */
    static JSONObject userReply(JSONObject user) throws JSONException {
        return new JSONObject().put("record", new JSONArray().put(userView(user)))
                .put("rt", new JSONObject().put("user", new JSONArray().put(userView(user))));
    }

    static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_message", message);
    }
}
