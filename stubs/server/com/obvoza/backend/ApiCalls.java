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

    private static final long CODE_SECONDS = 600;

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
            case "user/getCountryList": {
                JSONArray countries = new JSONArray(Data.array(data.root, "countries").toString());
                return new JSONObject().put("record", countries).put("page", new JSONObject()
                        .put("page", request.optInt("page", 1)).put("total", countries.length()));
            }
            case "user/getDefaultList": {
                JSONArray sexes = new JSONArray(Data.array(data.root, "sexes").toString());
                return new JSONObject().put("record", sexes).put("rt", new JSONObject().put("gender", sexes));
            }
            case "user/sendLoginCode":
                return sendCode(request, "login");
            case "user/sendRegisterCode":
                return sendCode(request, "register");
            case "user/chkLoginCode":
                return checkCode(request, "login");
            case "user/chkRegisterCode":
                return checkCode(request, "register");
            case "user/modifyUserInfo":
                return modifyUserInfo(request);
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

    /**
     * Makes a 6-digit code for the phone and "sends" it: the SMS goes to the log and to the data's
     * "sms" list (the phone's inbox, where tests read it). A login code needs an account with that
     * phone, a register code needs none.
     */
    private JSONObject sendCode(JSONObject request, String purpose) throws JSONException {
        String countryCode = request.optString("country_code").replace("+", "");
        String phone = localPhone(request.optString("phone"));
        if (phone.isEmpty())
            return error("EUR0006", "請輸入手機號碼");
        if (data.find("countries", "code", countryCode) == null)
            return error("EUR0007", "不支援的國碼");
        JSONObject user = userByPhone(countryCode, phone);
        if (purpose.equals("login") && user == null)
            return error("EUR0002", "此手機尚未註冊");
        if (purpose.equals("register") && user != null)
            return error("EUR0005", "此手機已註冊");
        String code = String.format("%06d", BackendServer.random.nextInt(1000000));
        String text = "【Zen】您的" + (purpose.equals("login") ? "登入" : "註冊") + "驗證碼為 " + code + "，10 分鐘內有效。";
        Data.array(data.root, "sms").put(new JSONObject().put("country_code", countryCode).put("phone", phone)
                .put("purpose", purpose).put("code", code).put("text", text).put("time", System.currentTimeMillis() / 1000));
        BackendServer.log("SMS to +" + countryCode + " " + phone + ": " + text);
        return new JSONObject().put("record", new JSONArray().put(new JSONObject()
                .put("country_code", countryCode).put("phone", phone).put("code", code)));
    }

    /** The code last sent to the phone, for this purpose, used once: signs in, or opens the account. */
    private JSONObject checkCode(JSONObject request, String purpose) throws JSONException {
        String countryCode = request.optString("country_code").replace("+", "");
        String phone = localPhone(request.optString("phone"));
        JSONObject sent = null;
        JSONArray sms = Data.array(data.root, "sms");
        for (int i = 0; i < sms.length(); i++)
            if (sms.getJSONObject(i).optString("country_code").equals(countryCode) && sms.getJSONObject(i).optString("phone").equals(phone))
                sent = sms.getJSONObject(i);
        if (sent == null || sent.optBoolean("used") || !sent.optString("purpose").equals(purpose)
                || !sent.optString("code").equals(request.optString("code").trim())
                || System.currentTimeMillis() / 1000 - sent.optLong("time") > CODE_SECONDS)
            return error("EUR0004", "驗證碼錯誤或已過期");
        sent.put("used", true);
        JSONObject user = userByPhone(countryCode, phone);
        if (purpose.equals("login"))
            return user == null ? error("EUR0002", "此手機尚未註冊") : userReply(user);
        if (user != null)
            return error("EUR0005", "此手機已註冊");
        user = newUser(data).put("phone", phone).put("country_code", countryCode);
        BackendServer.log("account " + user.getString("uid") + " for +" + countryCode + " " + phone);
        return userReply(user);
    }

    /** Keeps the profile fields the request gives, after checking them against the data. */
    private JSONObject modifyUserInfo(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return error("EUR0003", "查無此會員");
        String gid = request.optString("gid");
        if (!gid.isEmpty() && data.find("sexes", "gid", gid) == null)
            return error("EUR0008", "性別資料錯誤");
        String countryCode = request.optString("country_code").replace("+", "");
        if (!countryCode.isEmpty() && data.find("countries", "code", countryCode) == null)
            return error("EUR0007", "不支援的國碼");
        String email = request.optString("email");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return error("EUR0009", "電子郵件格式錯誤");
        String phone = localPhone(request.optString("phone"));
        JSONObject owner = phone.isEmpty() ? null : userByPhone(countryCode.isEmpty() ? user.optString("country_code") : countryCode, phone);
        if (owner != null && owner != user)
            return error("EUR0005", "此手機已註冊");
        for (String field : new String[]{"first_name", "email", "birthday", "gid", "address"})
            if (request.has(field))
                user.put(field, request.optString(field));
        if (!countryCode.isEmpty())
            user.put("country_code", countryCode);
        if (!phone.isEmpty())
            user.put("phone", phone);
        return userReply(user);
    }

    /** A new account (ulid level1) added to the data; the caller fills in how it signs in. */
    static JSONObject newUser(Data data) throws JSONException {
        JSONArray users = Data.array(data.root, "users");
        JSONObject user = new JSONObject().put("uid", String.format("U%03d", users.length() + 1))
                .put("cid", "cid-" + BackendServer.randomText(10)).put("first_name", "").put("phone", "").put("country_code", "")
                .put("email", "").put("birthday", "").put("gid", "").put("ulid", "level1").put("address", "");
        users.put(user);
        return user;
    }

    /** The number without its trunk zero: "0912345678" and "912345678" are the same phone. */
    static String localPhone(String phone) {
        return phone.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    JSONObject userByPhone(String countryCode, String phone) throws JSONException {
        JSONArray users = Data.array(data.root, "users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!phone.isEmpty() && user.optString("country_code").equals(countryCode) && localPhone(user.optString("phone")).equals(phone))
                return user;
        }
        return null;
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
