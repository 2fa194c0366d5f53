/*
 * Connects the login and registration screens to the backend. Each public method takes a
 * JSONObject of request fields and sends it through either the inherited SendApi or the
 * RestApiUtil singleton. Each answers asynchronously by posting a notification named after the
 * request with a _result suffix. The code-check and third-party calls copy the first entry of the
 * response's user array into the shared _userData, and LoginToNextView later merges those stored
 * fields into the profile update it sends, so one of those calls should finish before it runs.
 * SearchCustomer records on the same object whether the account is registered and sends that
 * object as its result.
 */
package com.obvoza.zen.ui.proxy;

import android.util.Log;

import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.model.m_Login;
import com.obvoza.zen.ui.model.m_ViewManager;
import com.ol.apisdk.ApiModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.JObjectUtil;
import org.obvoza.utils.LanguageUtil;

public class p_Login extends BaseProxy {
    /**
     * Passed to the base constructor as this proxy's name.
     */
    public static final String NAME = "p_Login";
    /**
     * The one user record for the proxy's whole lifetime. getUserData and getUserDataRestApi write
     * it, LoginToNextView reads it, and SearchCustomer sends it by reference as its result, so
     * values from an earlier response stay until a later one overwrites them.
     */
    private m_Login _userData = new m_Login();

    public p_Login(){
        super(p_Login.NAME, null);
    }

    // 取得國碼清單
    public void GetCountryList(Object data){
        // Callers must pass a JSONObject. A null is ignored, but any other type fails the cast
        // with ClassCastException before a request goes out. The other SendApi-based methods use
        // the same guard.
        if(data != null) {
            JSONObject param = (JSONObject)data;
            if(param != null)
                SendApi(param, "user/getCountryList", "a_Login_get_country_list", (model,type) -> {
                    // The callback forwards the model unchanged, and only when the reported type
                    // matches the key this request was sent with.
                    if (type.equals("a_Login_get_country_list")) {
                        sendNotification("a_Login_get_country_list_result", model);
                    }
                }, false, false);
        }
    }

    // 取得語言清單
    public void GetLanguageList(Object data){
        // Same flow as GetCountryList, differing only in path, key and result notification name.
        if(data != null) {
            JSONObject param = (JSONObject)data;
            if(param != null)
                SendApi(param, "language/getLanguageList", "a_Login_get_language_list", (model,type) -> {
                    if (type.equals("a_Login_get_language_list")) {
                        sendNotification("a_Login_get_language_list_result", model);
                    }
                }, false, false);
        }
    }

    // 搜尋用戶
    public void SearchCustomer(Object data){
        // Unlike the SendApi methods, input that is not a JSONObject, null included, is skipped
        // quietly instead of being cast.
        if(data instanceof JSONObject) {
            JSONObject param = (JSONObject)data;
            RestApiUtil.GetInstance().SendGet(param, "login_search_customer", "a_Login_search_customer", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // With a missing model or data, the registration flag keeps its previous value
                    // and the result notification below still fires with it.
                    if (restApiModel != null && restApiModel.data != null) {
                        try {
                            // The response is pretty-printed with an indent of 2 for the debug
                            // log. A JSONException there is rethrown unchecked, so in that case
                            // the result notification is not reached.
                            Log.d("11111", "restApiModel data" + restApiModel.data.toString(2));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        String errorCode = JObjectUtil.GetString(restApiModel.data, "error_code");
                        String errorMessage = JObjectUtil.GetString(restApiModel.data, "error_message");
                        // An empty error_code marks a registered account. EUR0002 marks an
                        // unregistered one, so a response carrying EUR0002 leaves IsRegister
                        // false. Any other code keeps the earlier flag and raises an alert
                        // instead.
                        if (errorCode.isEmpty()) {
                            // 這裡處理當 errorCode 為空的情況
                            _userData.IsRegister(true);
                        } else if (errorCode.equals("EUR0002")) {
                            // EUR0002 未註冊
                            _userData.IsRegister(false);
                        } else {
                            // 這些都沒有就拿錯誤訊息跳個 alert
                            String errorMessageByLanguage = LanguageUtil.GetApiErrorText(GlobalData.CURRENT_LANGUAGE(), errorCode, GlobalData.LANGUAGE_API_ERROR_MAP());
                            // The alert text comes from LanguageUtil, using the current language
                            // and the API error map. It is paired with the server's error_message
                            // and the strings OK and empty.
                            m_ViewManager.m_SingleAlertData viewData = new m_ViewManager.m_SingleAlertData(errorMessageByLanguage, errorMessage, "OK", "");
                            sendNotification("a_ViewManager_single_alert", viewData);
                        }
                    }
                    // Runs on every successful callback, including the alert case. Listeners
                    // receive the shared _userData itself, not a snapshot.
                    sendNotification("a_Login_search_customer_result", _userData);
                }

                // On failure only a log line is written and no result notification is sent, so a
                // screen waiting for a_Login_search_customer_result hears nothing.
                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "SearchCustomer Fail");
                }
            });
        }
    }

    // 請求登入驗證碼
    public void SendLoginCode(Object data){
        // Same guard and type matching as GetCountryList, but with both trailing SendApi flags
        // true, as in the other code send and check calls.
        if(data != null) {
            JSONObject param = (JSONObject)data;
            if(param != null)
                SendApi(param, "user/sendLoginCode", "a_Login_send_login_code", (model, type) -> {
                    if (type.equals("a_Login_send_login_code")) {
                        sendNotification("a_Login_send_login_code_result", model);
                    }
                }, true, true);
        }
    }

    // 請求註冊驗證碼
    public void SendRegisterCode(Object data){
        // Mirrors SendLoginCode against user/sendRegisterCode.
        if(data != null) {
            JSONObject param = (JSONObject)data;
            if(param != null)
                SendApi(param, "user/sendRegisterCode", "a_Login_send_register_code", (model, type) -> {
                    if (type.equals("a_Login_send_register_code")) {
                        sendNotification("a_Login_send_register_code_result", model);
                    }
                }, true, true);
        }
    }

    // 驗證登入碼
    public void ChkLoginCode(Object data){
        // Any response is copied into _userData by getUserData first, before and regardless of the
        // type check. The stored uid and contact fields therefore come from this verification.
        if(data != null) {
            JSONObject param = (JSONObject)data;
            if(param != null)
                SendApi(param, "user/chkLoginCode", "a_Login_chk_login_code", (model,type) -> {
                    getUserData(model);
                    if(type.equals("a_Login_chk_login_code")){
                        sendNotification("a_Login_chk_login_code_result",  model);
                    }
                }, true, true);
        }
    }

    // 驗證註冊碼
    public void ChkRegisterCode(Object data){
        if(data != null) {
            JSONObject param = (JSONObject)data;
            if(param != null)
                SendApi(param, "user/chkRegisterCode", "a_Login_chk_register_code", (model,type) -> {
                    // As in ChkLoginCode, the stored record is refreshed before listeners are
                    // notified, so code that later reads _userData, such as LoginToNextView, sees
                    // the new values.
                    getUserData(model);
                    if(type.equals("a_Login_chk_register_code")){
                        sendNotification("a_Login_chk_register_code_result",  model);
                    }
                }, true, true);
        }
    }

    // 第三方登入
    public void ThirdPartyLogin(Object data){
        // On success, the fields under data.rt.user[0] are stored before the raw RestApiModel is
        // forwarded. On failure only a log line is written.
        if(data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "login_third_party_login", "a_Login_third_party_login", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    getUserDataRestApi(restApiModel);
                    sendNotification("a_Login_third_party_login_result",  restApiModel);
                }
                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "ThirdPartyLogin Fail");
                }
            });
        }
    }

    // 第三方註冊
    public void ThirdPartyRegister(Object data){
        if(data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            // Same success handling as ThirdPartyLogin, reported under
            // a_Login_third_party_register_result.
            RestApiUtil.GetInstance().SendPost(param, "login_third_party_login", "a_Login_third_party_register", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    getUserDataRestApi(restApiModel);
                    sendNotification("a_Login_third_party_register_result",  restApiModel);
                }
                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "ThirdPartyRegister Fail");
                }
            });
        }
    }

    // 處理跳轉頁面(資訊、webview、原生)
    public void LoginToNextView(Object data){
        // The cast has no instanceof check, so an argument that is not a JSONObject throws
        // ClassCastException. A null argument skips the whole method.
        JSONObject param = (JSONObject)data;
        if(_userData != null && param != null) {
            // 取得 userData 資料庫登入註冊用戶資料
            String phone = _userData.Phone();
            String email = _userData.Email();
            String birthday = _userData.Birthday();
            String gid = _userData.Gid();
            String countryCode = _userData.CountryCode();

            // mode stays empty when it is absent or cannot be read, which sends the flow down the
            // non-native branch.
            String mode = "";
            if (param.has("mode")) {
                try {
                    mode = param.getString("mode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Non-empty stored values overwrite whatever the caller put under the same keys.
                if(!phone.isEmpty()){
                    param.put("phone", phone);
                }

                if(!email.isEmpty()){
                    param.put("email", email);
                }

                if(!birthday.isEmpty()){
                    param.put("birthday", birthday);
                }

                if(!gid.isEmpty()){
                    param.put("gid", gid);
                }

                if(!countryCode.isEmpty()){
                    param.put("country_code", countryCode);
                }

                // 對屬性做轉換
                if(param.has("phone")){
                    // A blank phone or email from the caller survives only when no stored value
                    // replaced it above, and then it is removed here. The request never carries
                    // these two keys as empty strings.
                    if(param.getString("phone").equals("")){
                        param.remove("phone");   // param中有"phone"參數且值為空字符串
                    }
                }

                if(param.has("email")){
                    if(param.getString("email").equals("")){
                        param.remove("email");   // param中有"email"參數且值為空字符串
                    }
                }

                if(param.has("name")){
                    // A non-empty name is renamed to first_name; an empty name stays under its
                    // original key.
                    if(!param.getString("name").equals("")){
                        param.put("first_name", param.getString("name")); // param中有"name"參數且值有值才會轉換為"first_name"
                        param.remove("name");
                    }
                }

                if(param.has("photo")){
                    // A non-empty photo is also copied to address, and the photo key itself is
                    // kept.
                    if(!param.getString("photo").equals("")){
                        param.put("address", param.getString("photo"));
                    }
                }

                Log.d("[devuser]", "country_code: "+countryCode+", phone: "+phone+", email: "+email+", birthday: "+birthday+", gid: "+gid);
                Log.d("[devuser]", "data: "+param);
                // 驗證過的 UID 存取
                param.put("uid", GlobalData.UID());
                // These effectively final copies are needed for lambda capture. finalData is the
                // same object as param, so the opened pages receive the merged request with uid
                // included.
                String finalMode = mode;
                JSONObject finalData = param;
                // Example: stored phone 123 and country_code 44 with empty email, birthday and
                // gid, and param {mode: web, email: "", name: "Ann"}. This sends phone,
                // country_code, first_name and uid, and opens a_Information because not every
                // stored field is set.
                SendApi(param, "user/modifyUserInfo", "a_Information_modify_user_info", (model, type) -> {
                    // 取得後端 user 資料屬性
                    GlobalData.UID(_userData.Uid()); // uid
                    // 先判斷 mode 是否 = native or webview 走原生
                    if(finalMode.equals("native")){
                        // The callback first replaces the global UID with the stored uid. Native
                        // mode then opens whatever GlobalData.NATIVE_VIEW_DATA holds and clears
                        // it, so a later native call opens with null unless it is set again.
                        sendNotification("a_ViewManager_open", GlobalData.NATIVE_VIEW_DATA);
                        // 置空直接走原生的物件
                        GlobalData.NATIVE_VIEW_DATA = null;
                    }else {
                        // The web view is chosen only when all five stored fields were non-empty
                        // at call time. Any blank one routes to a_Information with the same data.
                        if(!countryCode.isEmpty() && !phone.isEmpty() && !email.isEmpty() && !birthday.isEmpty() && !gid.isEmpty()){
                            // webview頁面
                            m_ViewManager.m_ViewData viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", finalData);
                            sendNotification("a_ViewManager_open", viewData);
                        }else{
                            // 資訊頁面
                            m_ViewManager.m_ViewData viewData = new m_ViewManager.m_ViewData("", "a_Information", "none", finalData);
                            sendNotification("a_ViewManager_open", viewData);
                        }
                    }
                }, true, true);

            } catch (JSONException e) {
                // A JSONException while editing param stops the method before the request is sent,
                // so no page opens.
                e.printStackTrace();
            }
        }
    }

    // 獲取用戶資料(SDK)
    private void getUserData(ApiModel apiModel){
        // Reads rt.user[0] from an SDK response. A missing or empty user array makes org.json
        // throw JSONException, which is logged and leaves every stored field unchanged.
        if(apiModel != null && _userData != null) {
            try {
                JSONArray userArray = apiModel.rt.getJSONArray("user");
                if (userArray != null) {
                    JSONObject session = userArray.getJSONObject(0);
                    if (session != null) {
                        // 取得資料
                        String uid = JObjectUtil.GetString(session, "uid");
                        String phone = JObjectUtil.GetString(session, "phone");
                        String email = JObjectUtil.GetString(session, "email");
                        String birthday = JObjectUtil.GetString(session, "birthday");
                        String gid = JObjectUtil.GetString(session, "gid");
                        String countryCode = JObjectUtil.GetString(session, "country_code");

                        // 放入資料到物件
                        _userData.Uid(uid);
                        // All six fields are replaced together, so a key missing from the response
                        // overwrites the earlier value with whatever JObjectUtil.GetString returns
                        // for it.
                        _userData.Phone(phone);
                        _userData.Email(email);
                        _userData.Birthday(birthday);
                        _userData.Gid(gid);
                        _userData.CountryCode(countryCode);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 獲取用戶資料(RestApi)
    private void getUserDataRestApi(RestApiModel restApiModel){
        // Same extraction as getUserData, but for a RestApiModel, reading data.rt.user[0] through
        // JObjectUtil lookups. If the user array lookup yields null, nothing is stored.
        if(restApiModel != null && _userData != null) {
            try {
                if (restApiModel.data != null) {
                    String errorCode = JObjectUtil.GetString(restApiModel.data, "error_code");
                    String errorMessage = JObjectUtil.GetString(restApiModel.data, "error_message");
                    JSONArray record = JObjectUtil.GetJArray(restApiModel.data, "record");

                    JSONObject subData = JObjectUtil.GetJObject(restApiModel.data, "rt");
                    JSONArray userArray = JObjectUtil.GetJArray(subData, "user");
                    if (userArray != null) {
                        // An empty user array makes getJSONObject(0) throw JSONException, which is
                        // caught below with the record left as it was.
                        JSONObject session = userArray.getJSONObject(0);
                        if (session != null) {
                            // 取得資料
                            String uid = JObjectUtil.GetString(session, "uid");
                            String phone = JObjectUtil.GetString(session, "phone");
                            String email = JObjectUtil.GetString(session, "email");
                            String birthday = JObjectUtil.GetString(session, "birthday");
                            String gid = JObjectUtil.GetString(session, "gid");
                            String countryCode = JObjectUtil.GetString(session, "country_code");

                            // 放入資料到物件
                            _userData.Uid(uid);
                            _userData.Phone(phone);
                            _userData.Email(email);
                            _userData.Birthday(birthday);
                            _userData.Gid(gid);
                            _userData.CountryCode(countryCode);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 呼叫關閉離線講解api
    public void closePageOfflineListen(Object data){
        // Posts to page_offline_listen_close and forwards the raw model. Failures are only logged.
        if(data != null && data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "page_offline_listen_close", "a_Login_close_page_offline_listen", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    sendNotification("a_Login_close_page_offline_listen_result",  restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "closePageOfflineListen Fail");
                }
            });
        }
    }

}
