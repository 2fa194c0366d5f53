/*
 * Drives the phone-number and social sign-in screen as a PureMVC mediator. It binds the activity's
 * widgets and sends each request as an "a_Login_general_result" notification whose type names the
 * action, then reacts to the matching result notifications. The SMS path runs customer search,
 * then send login or register code, then check code. The social path runs a provider sign-in, a
 * customer search by openid, then third-party login or register. Shared fields link the steps:
 * _userData picks login or register, _isThirdLogin routes the shared search reply, and _mode,
 * _backUrl and _type from the opening data decide where a signed-in user goes next.
 */
package com.obvoza.zen.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.adapter.ap_LoginCountryPopup;
import com.obvoza.zen.ui.expansion.LoginPopup;
import com.obvoza.zen.ui.expansion.language.LanguageCustomButton;
import com.obvoza.zen.ui.expansion.language.LanguageEditText;
import com.obvoza.zen.ui.expansion.language.LanguageTextView;
import com.obvoza.zen.ui.model.m_Login;
import com.obvoza.zen.ui.model.m_ViewManager;
import com.ol.apisdk.ApiModel;

import java.io.File;
import java.net.URLDecoder;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.JObjectUtil;
import org.obvoza.utils.LanguageUtil;
import org.obvoza.utils.SweetAlertDialogUtil;
import org.obvoza.utils.login.LoginUtilCallBack;
import org.obvoza.utils.login.LoginUtilGoogle;
import org.obvoza.utils.login.LoginUtilLine;
import org.obvoza.utils.login.LoginUtilMode;
import org.obvoza.utils.login.LoginUtils;
import org.puremvc.java.interfaces.INotification;

/**
 * Mediator registered under the fixed name a_Login; every notification it sends or handles carries
 * that prefix, and its view component is used as the hosting Activity through getActivity.
 */
public class v_Login extends BaseView
{
    /**
     * Opening data captured in OpenView; its JSON body supplies _skipBack, _skipBackMode,
     * _backUrl, _type and _mode.
     */
    private m_ViewManager.m_ViewData viewData;
    /**
     * Form snapshot written by SaveView and read back by UpdateView; it stays null until the first
     * save, and while null UpdateView restores nothing.
     */
    private JSONObject _viewData;
    /**
     * Last customer search result; its IsRegister() chooses between the login and register
     * requests in onLogin, searchCustomerResult, searchThirdCustomerResult and
     * thirdPartyLoginResult.
     */
    private m_Login _userData;
    /**
     * Navigation values default to empty strings; an empty _mode matches none of the web, vue or
     * native cases, so the result handlers then add no backUrl.
     */
    private String _backUrl = "";
    private String _type = "";
    private String _mode = "";
    /**
     * Used only by the guest button: _skipBack replaces a vue backUrl, and a non-empty
     * _skipBackMode overrides _mode.
     */
    private String _skipBack = "";
    private String _skipBackMode = "";

    /**
     * Prefix of the web-mode backUrl; uid, url, type and token are appended as query parameters,
     * so uid 42, url Home, type t and token abc give
     * /user/saveUserData?uid=42&url=Home&type=t&token=abc.
     */
    private static final String _SAVE_USER = "/user/saveUserData?uid=";
    /**
     * Provider tags sent as ltid; the sign-in callback of each provider stores its tag in
     * _thirdLoginType.
     */
    private static final String _THIRD_LOGIN_TYPE_FB = "facebook";
    private static final String _THIRD_LOGIN_TYPE_GOOGLE = "google";
    private static final String _THIRD_LOGIN_TYPE_LINE = "lineid";
    /**
     * Each country row is taken as 66 dp tall, and 120 dp of screen height is kept free;
     * getCountryListResult uses both to cap the popup list.
     */
    private static final int _POPUP_ITEM_DP_HEIGHT = 66;
    private static final int _POPUP_GAP_DP_HEIGHT = 120;
    /**
     * One helper per provider, rebuilt on every InitView; onActivityResult forwards results to the
     * one matching the request code.
     */
    private LoginUtils _loginUtilFB;
    private LoginUtils _loginUtilGoogle;
    private LoginUtils _loginUtilLine;
    /**
     * Tag and profile from the last successful social sign-in; they stay set after the flow, so
     * later third-party replies reuse them.
     */
    private String _thirdLoginType = "";
    private LoginUtilMode _thirdLoginModel;
    /**
     * Both flows send the same a_Login_search_customer request; this flag is true after
     * onThirdLogin and false after the code button, and it picks the handler for the reply.
     */
    private boolean _isThirdLogin = false;
    /**
     * Built only when a country list reply arrives; until then the prefix button does nothing.
     */
    private LoginPopup _countryPopup;
    private LanguageTextView _txtLogin;
    private LanguageTextView _txtDescription;
    private LanguageTextView _txtSendCode;
    private LanguageCustomButton _btnLogin;
    private LinearLayout _layoutPhone;
    private LinearLayout _layoutCode;
    private LanguageTextView _txtTitlePhone;
    private TextView _txtCountryCode;
    private LanguageEditText _editPhone;
    private LanguageTextView _hintPhone;
    private LanguageEditText _editCode;
    private LanguageTextView _txtTitleCode;
    private RelativeLayout _btnCode;
    private LanguageTextView _btnGuest;
    private CheckBox _agreeCheckBox;
    private View _viewCode;
    /**
     * True only after a send-code reply with no error code; onLogin refuses to check a code until
     * then, and InitView resets it.
     */
    private boolean _isSendCode;
    /**
     * Shown while a social sign-in searches for the customer, and hidden when any search reply
     * arrives.
     */
    public SweetAlertDialogUtil _loading;

    public v_Login(String componentName, Object viewComponent)
    {
        // The componentName argument is not passed on; the mediator name is always a_Login, the
        // name the OpenView, CloseView and BackView calls below pass.
        super("a_Login", viewComponent);
    }

    @Override
    public String[] listNotificationInterests()
    {
        // Names delivered to handleNotification: lifecycle names first, then the results of the
        // requests this screen sends.
        return new String[] { "a_Login_register"
                            , "a_Login_open"
                            , "a_Login_close"
                            , "a_Login_create"
                            , "a_Login_back"
                            , "a_Login_update"
                            , "a_Login_save"
                            , "a_Login_on_activity_result"

                            , "a_Login_get_country_list_result"

                            , "a_Login_search_customer_result"
                            , "a_Login_send_login_code_result"
                            , "a_Login_send_register_code_result"
                            , "a_Login_chk_login_code_result"
                            , "a_Login_chk_register_code_result"
                            , "a_Login_third_party_login_result"
                            , "a_Login_third_party_register_result"

                            , "a_Login_close_page_offline_listen_result"};
    }

    /**
     * Dispatches by exact name; the body is passed through as it is, and each handler casts it to
     * the type it expects. The boolean results of the lifecycle calls are kept in result but not
     * used further.
     */
    @Override
    public void handleNotification(INotification notification)
    {
        String notificationName = notification.getName();
        boolean result;

        switch (notificationName)
        {
            case "a_Login_register":
            {
                Object data = notification.getBody();

                registerView(data);

                break;
            }
            case "a_Login_open":
            {
                Object data = notification.getBody();

                OpenView(data, "a_Login", getActivity());

                break;
            }
            case "a_Login_close":
            {
                Object data = notification.getBody();

                result = CloseView(data, "a_Login");

                break;
            }
            case "a_Login_back":
            {
                Object data = notification.getBody();

                result = BackView(data, "a_Login", getActivity());

                break;
            }
            case "a_Login_save":
            {
                result = SaveView();

                break;
            }
            case "a_Login_update":
            {
                Object data = notification.getBody();

                result = UpdateView(data);

                break;
            }
            case "a_Login_on_activity_result":
            {
                Object data = notification.getBody();

                onActivityResult(data);

                break;
            }
            case "a_Login_get_country_list_result":
            {
                Object data = notification.getBody();

                getCountryListResult(data);

                break;
            }
            case "a_Login_search_customer_result":
            {
                // The dialog is hidden before routing, so it closes after both social and SMS
                // searches, though only the social path shows it.
                if (_loading != null)
                {
                    _loading.hide();
                }
                Object data = notification.getBody();

                // The flag set by whichever flow started the last search decides which handler
                // reads this reply.
                if (_isThirdLogin)
                {
                    searchThirdCustomerResult(data);
                }
                else
                {
                    searchCustomerResult(data);
                }

                break;
            }
            case "a_Login_third_party_login_result":
            {
                Object data = notification.getBody();

                thirdPartyLoginResult(data);

                break;
            }
            case "a_Login_third_party_register_result":
            {
                Object data = notification.getBody();

                thirdPartyRegisterResult(data);

                break;
            }
            case "a_Login_send_login_code_result":
            {
                Object data = notification.getBody();

                sendLoginCodeResult(data);

                break;
            }
            case "a_Login_send_register_code_result":
            {
                Object data = notification.getBody();

                sendRegisterCodeResult(data);

                break;
            }
            case "a_Login_chk_login_code_result":
            {
                Object data = notification.getBody();

                chkLoginCodeResult(data);

                break;
            }
            case "a_Login_chk_register_code_result":
            {
                Object data = notification.getBody();

                chkRegisterCodeResult(data);

                break;
            }
            case "a_Login_close_page_offline_listen_result":
            {
                Object data = notification.getBody();

                closePageOfflineListenResult(data);

                break;
            }
        }
    }

    private boolean SaveView()
    {
        // A fresh object replaces any earlier snapshot; agree is stored as a boolean, which
        // UpdateView reads back as the string true or false.
        _viewData = new JSONObject();

        try
        {
            _viewData.put("code", _editCode.getText().toString());
            _viewData.put("country_code", _txtCountryCode.getText().toString());
            _viewData.put("phone", _editPhone.getText().toString());
            _viewData.put("agree", _agreeCheckBox.isChecked());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Rebuilds the widgets through InitView and CreateView, which rebinds listeners and requests
     * the country list again, then restores the saved form. The body only has to be non-null; its
     * int value is not used further. A missing key makes getString throw, skipping the remaining
     * fields and the button refresh.
     */
    private boolean UpdateView(Object data)
    {
        if (null != data)
        {
            int viewState = (int) data;

            if (InitView(null) && CreateView(null))
            {
                if (null != _viewData)
                {
                    try
                    {
                        if (null != _txtCountryCode)
                        {
                            _txtCountryCode.setText(_viewData.getString("country_code"));
                        }
                        if (null != _editPhone)
                        {
                            _editPhone.setText(_viewData.getString("phone"));
                        }
                        if (null != _editCode)
                        {
                            _editCode.setText(_viewData.getString("code"));
                        }
                        if (null != _agreeCheckBox)
                        {
                            // Only the exact strings true and false change the box; any other
                            // value leaves it as CreateView found it.
                            switch (_viewData.getString("agree"))
                            {
                                case "true":
                                    _agreeCheckBox.setChecked(true);
                                    break;
                                case "false":
                                    _agreeCheckBox.setChecked(false);
                                    break;
                            }
                        }

                        // Restoring text fires the text watchers, but setChecked does not run the
                        // checkbox click listener, so the button look is refreshed here.
                        updateEnterBtn();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Looks up the message for the error code in the current language's API error map and shows it
     * as the alert title, with the server's own message as the body.
     */
    private void showErrorAlert(String errorCode, String errorMsg)
    {
        String msg = LanguageUtil.GetApiErrorText(GlobalData.CURRENT_LANGUAGE(), errorCode, GlobalData.LANGUAGE_API_ERROR_MAP());

        m_ViewManager.m_SingleAlertData d = new m_ViewManager.m_SingleAlertData(msg, errorMsg, "OK", "");
        sendNotification("a_ViewManager_single_alert", d);
    }

    /**
     * Handles the third-party login reply; after a successful third-party register the same login
     * request is sent, so new users also pass through here. An error code raises an alert, yet a
     * non-empty record is still processed. With a record, the user JSON, uid, cid, country code,
     * phone and email are stored, a history or device call is posted, and the next view is
     * requested.
     */
    private void thirdPartyLoginResult(Object data)
    {
        if (data instanceof RestApiModel)
        {
            RestApiModel result = (RestApiModel) data;

            if (null != result)
            {
                if (null != result.data)
                {
                    String error_code = JObjectUtil.GetString(result.data, "error_code");
                    String error_message = JObjectUtil.GetString(result.data, "error_message");
                    JSONArray record = JObjectUtil.GetJArray(result.data, "record");
                    JSONObject rt = JObjectUtil.GetJObject(result.data, "rt");

                    if (!error_code.isEmpty())
                    {
                        showErrorAlert(error_code, error_message);
                    }
                    if (null != record)
                    {
                        if (record.length() > 0)
                        {
                            try
                            {
                                JSONObject userData = record.getJSONObject(0);
                                // The stored user object bundles record, rt and the current token
                                // under fixed keys, the same shape the SMS check handlers write.
                                JSONObject user = new JSONObject();
                                user.put("record", record);
                                user.put("rt", rt);
                                user.put("token", GlobalData.TOKEN());
                                GlobalData.USER(user);
                                String uid = JObjectUtil.GetString(userData, "uid");

                                // A customer the search reported as unregistered gets a history
                                // insert; an existing one gets a device report.
                                if (!_userData.IsRegister())
                                {
                                    onInsertDate(uid, "第三方手機登入註冊");
                                }
                                else
                                {
                                    onUpdateUserDevice(uid, "第三方手機登入");
                                }

                                String cid = JObjectUtil.GetString(userData, "cid");

                                // When rt has no user array getJSONArray throws, and the
                                // JSONException handler then skips everything below, navigation
                                // included.
                                JSONArray rtUser = rt.getJSONArray("user");

                                if (null != rtUser)
                                {
                                    if (rtUser.length() > 0)
                                    {
                                        JSONObject userJData = rtUser.getJSONObject(0);

                                        String countryCode = JObjectUtil.GetString(userJData, "country_code");

                                        GlobalData.COUNTRY_CODE(countryCode);
                                    }
                                }

                                GlobalData.UID(uid);
                                // The cid is persisted through ApplicationState under the key cid.
                                ApplicationState.getInstance(getActivity()).saveData("cid", cid);

                                JSONObject viewData = new JSONObject();

                                if (null != _thirdLoginModel)
                                {
                                    // Phone and email here come from the provider profile, not
                                    // from the server reply.
                                    GlobalData.PHONE(_thirdLoginModel.getPhone());
                                    GlobalData.EMAIL(_thirdLoginModel.getEmail());

                                    viewData.put("name", _thirdLoginModel.getName());
                                    viewData.put("email", _thirdLoginModel.getEmail());
                                    viewData.put("phone", _thirdLoginModel.getPhone());
                                    viewData.put("photo", _thirdLoginModel.getPhoto());
                                    viewData.put("mode", _mode);

                                    // web gets the save-user path with query parameters, vue gets
                                    // the raw backUrl and type, native only the mode; any other
                                    // mode, including empty, passes just the profile fields and
                                    // mode.
                                    switch (_mode)
                                    {
                                        case "web":
                                        {
                                            viewData.put("backUrl", _SAVE_USER + GlobalData.UID() + "&url=" + _backUrl + "&type=" + _type + "&token=" + GlobalData.TOKEN());

                                            break;
                                        }
                                        case "vue":
                                        {
                                            viewData.put("backUrl", _backUrl);
                                            viewData.put("type", _type);
                                            break;
                                        }
                                        case "native":
                                        {
                                            viewData.put("mode", _mode);
                                            break;
                                        }
                                    }
                                }

                                // The action travels in the notification type; the background
                                // timer start is sent right after the navigation request.
                                sendNotification("a_Login_general_result", viewData, "a_Login_login_to_next_view");
                                sendNotification("a_ViewManager_startup_background_timer");
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the third-party register reply. Success does not sign the user in directly; it sends
     * a third-party login with the same openid and provider tag, whose reply thirdPartyLoginResult
     * handles. An error code only shows an alert.
     */
    private void thirdPartyRegisterResult(Object data)
    {
        if (data instanceof RestApiModel)
        {
            RestApiModel result = (RestApiModel) data;

            if (null != result)
            {
                if (null != result.data)
                {
                    String error_code = JObjectUtil.GetString(result.data, "error_code");
                    String error_message = JObjectUtil.GetString(result.data, "error_message");
                    JSONArray record = JObjectUtil.GetJArray(result.data, "record");
                    JSONObject rt = JObjectUtil.GetJObject(result.data, "rt");

                    if (!error_code.isEmpty())
                    {
                        showErrorAlert(error_code, error_message);
                    }
                    else
                    {
                        // Without a stored profile or provider tag nothing is sent, so the flow
                        // stops silently.
                        if (null != _thirdLoginModel)
                        {
                            if (!_thirdLoginType.isEmpty())
                            {
                                GlobalData.PHONE(_thirdLoginModel.getPhone());
                                GlobalData.EMAIL(_thirdLoginModel.getEmail());

                                JSONObject viewData = new JSONObject();

                                String openID = _thirdLoginModel.getOid();
                                String ltid = _thirdLoginType;

                                try
                                {
                                    viewData.put("openid", openID);
                                    viewData.put("ltid", ltid);
                                    viewData.put("token", GlobalData.TOKEN());

                                    // The login request repeats openid, ltid and token exactly as
                                    // searchThirdCustomerResult built them.
                                    sendNotification("a_Login_general_result", viewData, "a_Login_third_party_login");
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the reply to checking a login code. An empty error code means success: the first
     * record becomes the user, GlobalData takes phone, email and country code from rt.user, a
     * device report is posted, and the next view is requested with the typed phone and prefix. Any
     * error code shows an alert instead.
     */
    private void chkLoginCodeResult(Object data)
    {
        if (null == data)
        {
            return;
        }

        ApiModel result = (ApiModel) data;

        if (null == result)
        {
            return;
        }
        if (result.error_code.isEmpty())
        {
            try
            {
                // Success is assumed to carry at least one record; an empty array throws
                // JSONException and nothing below runs.
                JSONObject userData = result.record.getJSONObject(0);

                JSONObject user = new JSONObject();
                user.put("record", result.record);
                user.put("rt", result.rt);
                user.put("token", GlobalData.TOKEN());
                GlobalData.USER(user);
                String uid = JObjectUtil.GetString(userData, "uid");
                String cid = JObjectUtil.GetString(userData, "cid");

                // An empty rt.user array leaves the phone, email and country code already in
                // GlobalData as they were.
                JSONArray rtUser = result.rt.getJSONArray("user");

                if (rtUser.length() > 0)
                {
                    JSONObject userJData = rtUser.getJSONObject(0);

                    String phone = JObjectUtil.GetString(userJData, "phone");
                    String email = JObjectUtil.GetString(userJData, "email");
                    String countryCode = JObjectUtil.GetString(userJData, "country_code");

                    GlobalData.PHONE(phone);
                    GlobalData.EMAIL(email);
                    GlobalData.COUNTRY_CODE(countryCode);
                }

                // The email from the record is written after the one from rt.user, so it wins.
                String email = JObjectUtil.GetString(userData, "email");

                GlobalData.EMAIL(email);

                GlobalData.UID(uid);

                // The device report is posted before navigation and its reply is not awaited.
                onUpdateUserDevice(uid, "手機登入");

                ApplicationState.getInstance(getActivity()).saveData("cid", cid);

                // The plus sign is stripped, so a label of +886 is sent as 886.
                String countryCode = _txtCountryCode.getText().toString().replace("+", "");
                String phone = _editPhone.getText().toString();
                JSONObject viewData = new JSONObject();

                viewData.put("phone", phone);
                viewData.put("country_code", countryCode);

                // web sets this same value again below, vue replaces it with the raw _backUrl, and
                // native or any other mode keeps this save-user path.
                viewData.put("backUrl", _SAVE_USER + GlobalData.UID() + "&url=" + _backUrl + "&type=" + _type + "&token=" + GlobalData.TOKEN());
                viewData.put("mode", _mode);

                switch (_mode)
                {
                    case "web":
                        viewData.put("backUrl", _SAVE_USER + GlobalData.UID() + "&url=" + _backUrl + "&type=" + _type + "&token=" + GlobalData.TOKEN());

                        break;
                    case "vue":
                        viewData.put("backUrl", _backUrl);
                        viewData.put("type", _type);
                        break;
                    case "native":
                        viewData.put("mode", _mode);
                        break;
                }

                sendNotification("a_Login_general_result", viewData, "a_Login_login_to_next_view");
                sendNotification("a_ViewManager_startup_background_timer");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            showErrorAlert(result.error_code, result.error_message);
        }
    }

    /**
     * Handles the reply to checking a register code. Success stores the user record, cid and uid,
     * posts a history insert and keeps the typed phone as GlobalData.PHONE; email and country code
     * are not set here. Unlike the login path, native and other modes get no backUrl, and no
     * background timer notification is sent.
     */
    private void chkRegisterCodeResult(Object data)
    {
        if (null == data)
        {
            return;
        }

        ApiModel result = (ApiModel) data;

        if (null == result)
        {
            return;
        }
        if (result.error_code.isEmpty())
        {
            try
            {
                JSONObject userData = result.record.getJSONObject(0);

                JSONObject user = new JSONObject();
                user.put("record", result.record);
                user.put("rt", result.rt);
                user.put("token", GlobalData.TOKEN());
                GlobalData.USER(user);
                String uid = JObjectUtil.GetString(userData, "uid");
                String cid = JObjectUtil.GetString(userData, "cid");

                ApplicationState.getInstance(getActivity()).saveData("cid", cid);
                GlobalData.UID(uid);
                onInsertDate(uid, "手機登入註冊");

                String countryCode = _txtCountryCode.getText().toString().replace("+", "");
                String phone = _editPhone.getText().toString();

                GlobalData.PHONE(phone);

                JSONObject viewData = new JSONObject();

                viewData.put("phone", phone);
                viewData.put("country_code", countryCode);
                viewData.put("mode", _mode);

                switch (_mode)
                {
                    case "web":
                        viewData.put("backUrl", _SAVE_USER + GlobalData.UID() + "&url=" + _backUrl + "&type=" + _type + "&token=" + GlobalData.TOKEN());

                        break;
                    case "vue":
                        viewData.put("backUrl", _backUrl);
                        viewData.put("type", _type);
                        break;
                    case "native":
                        viewData.put("mode", _mode);
                        break;
                }

                sendNotification("a_Login_general_result", viewData, "a_Login_login_to_next_view");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            showErrorAlert(result.error_code, result.error_message);
        }
    }

    /**
     * An error clears _isSendCode and shows an alert; success sets it, reveals the code row and
     * shows a short centred toast.
     */
    private void sendLoginCodeResult(Object data)
    {
        if (null == data)
        {
            return;
        }

        ApiModel result = (ApiModel) data;

        if (null == result)
        {
            return;
        }
        if (!result.error_code.isEmpty())
        {
            _isSendCode = false;
            showErrorAlert(result.error_code, result.error_message);
        }
        else
        {
            _isSendCode = true;
            _viewCode.setVisibility(View.VISIBLE);
            show("已發送驗證碼", Toast.LENGTH_SHORT);

            // Only when R.string.mode is exactly test is the code from the first record shown in
            // an alert.
            String mode = getActivity().getString(R.string.mode);

            if (mode.equals("test"))
            {
                if (result.record != null && result.record.length() > 0)
                {
                    /* Test Mode: show the code */
                    try
                    {
                        JSONObject userData = result.record.getJSONObject(0);
                        String code = JObjectUtil.GetString(userData, "code");

                        sendNotification("a_ViewManager_single_alert", new m_ViewManager.m_SingleAlertData("Code", code, "OK", ""));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same steps as sendLoginCodeResult, except the toast uses Toast.LENGTH_LONG.
     */
    private void sendRegisterCodeResult(Object data)
    {
        if (null == data)
        {
            return;
        }

        ApiModel result = (ApiModel) data;

        if (null == result)
        {
            return;
        }
        if (!result.error_code.isEmpty())
        {
            _isSendCode = false;
            showErrorAlert(result.error_code, result.error_message);
        }
        else
        {
            _isSendCode = true;
            _viewCode.setVisibility(View.VISIBLE);
            show("已發送驗證碼", Toast.LENGTH_LONG);

            String mode = getActivity().getString(R.string.mode);

            if (mode.equals("test"))
            {
                if (result.record != null && result.record.length() > 0)
                {
                    /* Test Mode: show the code */
                    try
                    {
                        JSONObject userData = result.record.getJSONObject(0);
                        String code = JObjectUtil.GetString(userData, "code");

                        sendNotification("a_ViewManager_single_alert", new m_ViewManager.m_SingleAlertData("Code", code, "OK", ""));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Second step of the SMS flow: stores the search result and asks for a login code for a
     * registered customer or a register code otherwise. Here the prefix and number go as separate
     * country_code and phone fields, while the search sent them joined.
     */
    private void searchCustomerResult(Object data)
    {
        if (null == data)
        {
            return;
        }

        _userData = (m_Login) data;

        if (null != _userData)
        {
            JSONObject viewData = new JSONObject();
            String countryCode = _txtCountryCode.getText().toString().replace("+", "");
            String phone = _editPhone.getText().toString();

            try
            {
                viewData.put("country_code", countryCode);
                viewData.put("phone", phone);
                viewData.put("send_type", "sms");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (_userData.IsRegister())
            {
                sendNotification("a_Login_general_result", viewData, "a_Login_send_login_code");
            }
            else
            {
                sendNotification("a_Login_general_result", viewData, "a_Login_send_register_code");
            }
        }
    }

    /**
     * Second step of the social flow: with a stored profile and provider tag it sends openid, ltid
     * and token to third-party login for a registered customer, or to third-party register
     * otherwise; without them it does nothing.
     */
    private void searchThirdCustomerResult(Object data)
    {
        if (null == data)
        {
            return;
        }

        _userData = (m_Login) data;

        if (null != _userData)
        {
            if (null != _thirdLoginModel)
            {
                if (!_thirdLoginType.isEmpty())
                {
                    JSONObject viewData = new JSONObject();

                    String openID = _thirdLoginModel.getOid();
                    String ltid = _thirdLoginType;

                    try
                    {
                        viewData.put("openid", openID);
                        viewData.put("ltid", ltid);
                        viewData.put("token", GlobalData.TOKEN());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    if (_userData.IsRegister())
                    {
                        sendNotification("a_Login_general_result", viewData, "a_Login_third_party_login");
                    }
                    else
                    {
                        sendNotification("a_Login_general_result", viewData, "a_Login_third_party_register");
                    }
                }
            }
        }
    }

    /**
     * Handles the country list reply: the first entry becomes the default prefix, and a popup
     * listing every entry lets the user choose another. Each reply builds a new popup that
     * replaces the stored one; an error code shows an alert and builds nothing.
     */
    private void getCountryListResult(Object data)
    {
        if (null == data)
        {
            return;
        }

        ApiModel result = (ApiModel) data;

        if (null == result)
        {
            return;
        }
        if (result.error_code.isEmpty())
        {
            try
            {
                // An empty record throws here, which leaves the prefix unchanged but still builds
                // the popup below.
                JSONObject userData = result.record.getJSONObject(0);

                String code = JObjectUtil.GetString(userData, "code");

                _txtCountryCode.setText("+" + code);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            ap_LoginCountryPopup countryAdapter = new ap_LoginCountryPopup(getActivity(), new ap_LoginCountryPopup.OnItemClickListener()
            {
                @Override
                public void onItemClick(View view, JSONArray list, int position)
                {
                    // A position outside the list is ignored; otherwise the chosen code is shown
                    // with a plus sign and the popup closes.
                    if (null != list)
                    {
                        if (list.length() > position)
                        {
                            try
                            {
                                JSONObject userData = list.getJSONObject(position);
                                String code = JObjectUtil.GetString(userData, "code");
                                if (null != _txtCountryCode)
                                {
                                    _txtCountryCode.setText("+" + code);
                                }
                                _countryPopup.dismiss();
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            countryAdapter.SetList(result.record);

            _countryPopup = new LoginPopup(getActivity());
            ImageButton closeButton = (ImageButton) _countryPopup.findViewById(R.id.login_btn_popup_close);
            closeButton.setOnClickListener(view -> _countryPopup.dismiss());
            RecyclerView recyclerView = (RecyclerView) _countryPopup.findViewById(R.id.login_layout_popup_list);
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());

            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(countryAdapter);

            // Each row counts as 66 dp, and the list may use the screen height less 120 dp. At
            // density 2.0, 30 rows need 30 × 132 = 3960 px; on a 1920 px screen the cap is 1920 −
            // 240 = 1680 px, so the list is set to 1680 px and scrolls.
            int contentHeight = result.record.length() * dpToPixels(_POPUP_ITEM_DP_HEIGHT);
            int heightMax = getHeightPixels() - dpToPixels(_POPUP_GAP_DP_HEIGHT);

            if (heightMax < contentHeight)
            {
                ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                layoutParams.height = heightMax;
                recyclerView.setLayoutParams(layoutParams);
            }
        }
        else
        {
            showErrorAlert(result.error_code, result.error_message);
        }
    }

    /**
     * Forwards an activity result packed as JSON with requestCode, resultCode and an Intent under
     * data. Request code 9001 goes to the Google helper, 9101 to the Line helper and any other
     * code to the Facebook helper; a helper not yet built is skipped.
     */
    private void onActivityResult(Object data)
    {
        if (null == data)
        {
            return;
        }

        JSONObject result = (JSONObject) data;

        try
        {
            int requestCode = result.getInt("requestCode");
            int resultCode = result.getInt("resultCode");
            Intent intentData = (Intent) result.get("data");

            if (requestCode == LoginUtilGoogle.RC_SIGN_IN)
            {
                if (_loginUtilGoogle != null)
                {
                    _loginUtilGoogle.OnActivityResult(requestCode, resultCode, intentData);
                }
            }
            else if (requestCode == LoginUtilLine.RC_SIGN_IN)
            {
                if (_loginUtilLine != null)
                {
                    _loginUtilLine.OnActivityResult(requestCode, resultCode, intentData);
                }
            }
            else
            {
                if (_loginUtilFB != null)
                {
                    _loginUtilFB.OnActivityResult(requestCode, resultCode, intentData);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A non-null body registers the mediator, then initialises and builds the widgets; a null body
     * does nothing, and the method still returns true.
     */
    @Override
    public boolean registerView(Object data)
    {
        if (null != data)
        {
            super.registerView(data);

            if (InitView(null))
            {
                CreateView(null);
            }
        }

        return true;
    }

    /**
     * Builds new provider helpers bound to the current activity and clears the sent-code flag, so
     * a code sent before must be requested again.
     */
    @Override
    public boolean InitView(Object data)
    {
        super.InitView(data);

        _loginUtilFB = new LoginUtils(LoginUtils.LoginType.fb);
        _loginUtilFB.Init(getActivity());

        _loginUtilGoogle = new LoginUtils(LoginUtils.LoginType.google);
        _loginUtilGoogle.Init(getActivity());

        _loginUtilLine = new LoginUtils(LoginUtils.LoginType.line);
        _loginUtilLine.Init(getActivity());

        _isSendCode = false;

        return true;
    }

    /**
     * Binds every widget and listener from the activity's layout, so the activity must already
     * have its content view. It ends by requesting page 1 of the country list, whose reply fills
     * the prefix and builds the popup. Each call creates a new loading dialog and replaces the
     * listeners.
     */
    @Override
    public boolean CreateView(Object data)
    {
        super.CreateView(data);

        // Ticking the box only changes the login button's look; onLogin checks the box again
        // before sending.
        _agreeCheckBox = (CheckBox) getActivity().findViewById(R.id.login_checkbox_agree);
        _agreeCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean checked = ((CheckBox) v).isChecked();
                updateEnterBtn();
            }
        });

        _loading = new SweetAlertDialogUtil(getActivity());
        _txtLogin = (LanguageTextView) getActivity().findViewById(R.id.login_text_login);
        _txtDescription = (LanguageTextView) getActivity().findViewById(R.id.login_text_description);
        _txtSendCode = (LanguageTextView) getActivity().findViewById(R.id.login_text_send_code);
        ImageButton loginFBButton = (ImageButton) getActivity().findViewById(R.id.login_btn_fb);
        loginFBButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFB();
            }
        });
        ImageButton loginGoogleButton = (ImageButton) getActivity().findViewById(R.id.login_btn_google);
        loginGoogleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onGoogle();
            }
        });
        ImageButton loginLineButton = (ImageButton) getActivity().findViewById(R.id.login_btn_line);
        loginLineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onLine();
            }
        });

        /* 使用者條款與隱私 */
        LanguageCustomButton userPrivateLoginButton = (LanguageCustomButton) getActivity().findViewById(R.id.btnUserPrivate);
        userPrivateLoginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onUserPrivate();
            }
        });

        LanguageCustomButton privateLoginButton = (LanguageCustomButton) getActivity().findViewById(R.id.btnPrivate);
        privateLoginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPrivate();
            }
        });

        /* 使用者條款與隱私 */

        _txtTitlePhone = (LanguageTextView) getActivity().findViewById(R.id.login_title_phone);
        // Field titles start hidden and are shown only while their field has text, through the
        // watchers below.
        _txtTitlePhone.setVisibility(View.INVISIBLE);
        _txtTitleCode = (LanguageTextView) getActivity().findViewById(R.id.login_title_code);
        _txtTitleCode.setVisibility(View.INVISIBLE);
        _layoutPhone = (LinearLayout) getActivity().findViewById(R.id.login_layout_phone);
        _layoutCode = (LinearLayout) getActivity().findViewById(R.id.login_layout_code);
        LinearLayout btnPhone = (LinearLayout) getActivity().findViewById(R.id.login_btn_phone);
        btnPhone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing opens until a country list reply has built the popup.
                if (_countryPopup != null)
                {
                    _countryPopup.showPopupWindow();
                }
            }
        });
        _txtCountryCode = (TextView) getActivity().findViewById(R.id.login_text_phone_1);
        _hintPhone = (LanguageTextView) getActivity().findViewById(R.id.login_text_hint_phone_2);
        _editPhone = (LanguageEditText) getActivity().findViewById(R.id.login_text_phone_2);
        // The separate hint view is handed to the phone field, which takes charge of it.
        _editPhone.initHint(_hintPhone);
        _editPhone.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reads the field itself rather than s, so the title follows the field's full
                // current text.
                boolean isNullOrEmpty = _editPhone.getText().toString().isEmpty();

                if (isNullOrEmpty)
                {
                    if (null != _txtTitlePhone)
                    {
                        _txtTitlePhone.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    if (null != _txtTitlePhone)
                    {
                        _txtTitlePhone.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit refreshes the button look; the button is active only when agreement,
                // prefix, phone and code are all present.
                updateEnterBtn();
            }
        });
        _editCode = (LanguageEditText) getActivity().findViewById(R.id.login_text_code);
        _editCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                boolean isNullOrEmpty = _editCode.getText().toString().isEmpty();

                if (isNullOrEmpty)
                {
                    if (null != _txtTitleCode)
                    {
                        _txtTitleCode.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    if (null != _txtTitleCode)
                    {
                        _txtTitleCode.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateEnterBtn();
            }
        });
        _btnGuest = (LanguageTextView) getActivity().findViewById(R.id.login_btn_guest);
        _btnGuest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guest entry leaves without signing in. An empty mode defaults to vue, and a
                // non-empty skipBackMode overrides any mode; the new mode is kept in _mode
                // afterwards. In native mode the stored native view data is reopened and then
                // cleared, so a second tap sends null.
                try
                {
                    JSONObject viewData = new JSONObject();

                    if (_mode.isEmpty())
                    {
                        _mode = "vue";
                    }

                    if (!_skipBackMode.isEmpty())
                    {
                        _mode = _skipBackMode;
                    }

                    if (_mode.equals("native"))
                    {
                        sendNotification("a_ViewManager_open", GlobalData.NATIVE_VIEW_DATA);
                        GlobalData.NATIVE_VIEW_DATA = null;

                        return;
                    }

                    viewData.put("mode", _mode);

                    if (null != _backUrl)
                    {
                        if (!_backUrl.isEmpty())
                        {
                            switch (_mode)
                            {
                                case "web":
                                {
                                    // In web mode backUrl is read as URL-encoded Base64: it is
                                    // URL-decoded, Base64-decoded, and the resulting bytes become
                                    // the new backUrl.
                                    String decodeStr = URLDecoder.decode(_backUrl);
                                    String newBackUrl = new String(Base64.decode(decodeStr.getBytes()));

                                    viewData.put("backUrl", newBackUrl);

                                    break;
                                }
                                case "vue":
                                {
                                    // vue replaces the incoming backUrl with skipBack, or with
                                    // Home when skipBack is empty; this branch runs only when
                                    // backUrl itself was non-empty.
                                    if (null != _skipBack)
                                    {
                                        if (!_skipBack.isEmpty())
                                        {
                                            _backUrl = _skipBack;
                                        }
                                        else
                                        {
                                            _backUrl = "Home";
                                        }
                                    }
                                    else
                                    {
                                        _backUrl = "Home";
                                    }

                                    viewData.put("backUrl", _backUrl);
                                    viewData.put("type", _type);
                                    break;
                                }
                            }
                        }
                    }

                    // Opens the web view with the mode and, when set above, backUrl and type;
                    // native mode has already returned.
                    m_ViewManager.m_ViewData d = new m_ViewManager.m_ViewData("", "a_WebView", "none", viewData);

                    sendNotification("a_ViewManager_open", d);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
        _btnCode = (RelativeLayout) getActivity().findViewById(R.id.login_btn_code);
        _viewCode = getActivity().findViewById(R.id.login_view_code);
        _viewCode.setVisibility(View.INVISIBLE);
        _btnCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Needs both a prefix and a phone number; otherwise the tap is ignored.
                if (null != _txtCountryCode &&
                        !_txtCountryCode.getText().toString().isEmpty() &&
                        null != _editPhone &&
                        !_editPhone.getText().toString().isEmpty())
                {
                    String countryCode = _txtCountryCode.getText().toString().replace("+", "");
                    String phone = _editPhone.getText().toString();

                    // The search uses prefix and number joined: +1 and 5550100 become 15550100.
                    phone = countryCode + phone;

                    Log.d("11111", "countryCode" + countryCode);
                    Log.d("11111", "phone" + phone);

                    JSONObject viewData = new JSONObject();

                    try
                    {
                        viewData.put("phone", phone);
                        // Clearing the flag routes the search reply to searchCustomerResult
                        // instead of the social handler.
                        _isThirdLogin = false;

                        sendNotification("a_Login_general_result", viewData, "a_Login_search_customer");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        _btnLogin = (LanguageCustomButton) getActivity().findViewById(R.id.login_btn_login);
        // Login fires on ACTION_UP only when the button is valid; returning true consumes every
        // touch event on the button.
        _btnLogin.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    if (isEnterBtnValid())
                    {
                        onLogin();
                    }
                }

                return true;
            }
        });

        // Asks for the first page of countries.
        JSONObject viewData = new JSONObject();

        try
        {
            viewData.put("page", 1);

            sendNotification("a_Login_general_result", viewData, "a_Login_get_country_list");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return true;

    }

    /**
     * Opens the user terms page in the web view with the current backUrl as its url query
     * parameter; mode and type are passed through as they are.
     */
    private void onUserPrivate()
    {
        try
        {
            String backUrl = "UserTerms" + "?state=login&url=" + _backUrl;

            JSONObject viewData = new JSONObject();

            viewData.put("backUrl", backUrl);
            viewData.put("mode", _mode);
            viewData.put("type", _type);

            m_ViewManager.m_ViewData d = new m_ViewManager.m_ViewData("", "a_WebView", "none", viewData);

            sendNotification("a_ViewManager_open", d);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as onUserPrivate but opens the privacy policy page.
     */
    private void onPrivate()
    {
        try
        {
            String backUrl = "PrivacyPolicy" + "?state=login&url=" + _backUrl;

            JSONObject viewData = new JSONObject();

            viewData.put("backUrl", backUrl);
            viewData.put("mode", _mode);
            viewData.put("type", _type);

            m_ViewManager.m_ViewData d = new m_ViewManager.m_ViewData("", "a_WebView", "none", viewData);

            sendNotification("a_ViewManager_open", d);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Swaps the button background between the active and inactive drawables according to
     * isEnterBtnValid.
     */
    private void updateEnterBtn()
    {
        if (isEnterBtnValid())
        {
            _btnLogin.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.x_login_button_login_click_border));
        }
        else
        {
            _btnLogin.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.x_login_button_login_border));
        }
    }

    /**
     * All four must hold: agreement ticked and prefix, phone and code non-empty. Whether a code
     * was sent is checked only in onLogin.
     */
    private boolean isEnterBtnValid()
    {
        return _agreeCheckBox.isChecked()
                && !_txtCountryCode.getText().toString().isEmpty()
                && !_editPhone.getText().toString().isEmpty()
                && !_editCode.getText().toString().isEmpty();
    }

    /**
     * Reports a phone unless TelephonyManager gives PHONE_TYPE_NONE; with no telephony service it
     * returns false, which callers report as pad.
     */
    private boolean isPhone()
    {
        boolean phone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                //平板電腦
                return false;
            }
            else
            {
                //手機
                return true;
            }
        }

        return phone;
    }

    /**
     * Posts the uid, device kind and the android model tag to user_device_token. The call is
     * asynchronous, and both callbacks only read the reply, so this screen is not changed by its
     * outcome.
     */
    private void onUpdateUserDevice(String uid, String act) // report the user's device type
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("uid", "" + uid);
            if (isPhone())
            {   //手機
                data.put("device", "phone");
            }
            else
            {     //平板
                data.put("device", "pad");
            }
            data.put("model", "android");
            RestApiUtil.GetInstance().SendPost(data, "user_device_token", "user_device_token", new RestApiCallBack()
            {
                @Override
                public void success(RestApiModel result)
                {
                    if (null != result)
                    {
                        if (result instanceof RestApiModel)
                        {
                            if (null != result.data)
                            {
                                if (result.data.has("table"))
                                {
                                    try
                                    {
                                        JSONObject jsonObject = (JSONObject) result.data.get("table");
                                        if (jsonObject != null && jsonObject.length() > 0)
                                        {
                                            String res = jsonObject.getString("res");
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void fail(RestApiModel result)
                {

                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts a history_user_act insert for the uid with the given label as comment, plus device
     * kind and operating system; like the device report it runs in the background and its reply
     * does not change this screen.
     */
    private void onInsertDate(String uid, String act) // record the user's action in the history
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("uid", "" + uid);
            data.put("act", "insert");
            data.put("fun", "user");
            data.put("utid", "member");
            data.put("comment", act);
            if (isPhone())
            {   //手機
                data.put("device", "phone");
            }
            else
            {     //平板
                data.put("device", "pad");
            }
            data.put("operating_system", "android");
            RestApiUtil.GetInstance().SendPost(data, "history_user_act", "history_user_act", new RestApiCallBack()
            {
                @Override
                public void success(RestApiModel result)
                {
                    if (null != result)
                    {
                        if (result instanceof RestApiModel)
                        {
                            if (null != result.data)
                            {
                                if (result.data.has("table"))
                                {
                                    try
                                    {
                                        JSONObject jsonObject = (JSONObject) result.data.get("table");
                                        if (jsonObject != null && jsonObject.length() > 0)
                                        {
                                            String res = jsonObject.getString("res");
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void fail(RestApiModel result)
                {

                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Last step of the SMS flow: re-checks every input, including that a code was sent, then asks
     * the server to check the code. A registered customer goes to a_Login_chk_login_code, others
     * to a_Login_chk_register_code; with no search result yet, nothing is sent.
     */
    private void onLogin()
    {
        if (!_isSendCode)
        {
            return;
        }
        if (null == _editCode)
        {
            return;
        }
        if (_editCode.getText().toString().isEmpty())
        {
            return;
        }
        if (!_agreeCheckBox.isChecked())
        {
            return;
        }
        if (null == _txtCountryCode)
        {
            return;
        }
        if (_txtCountryCode.getText().toString().isEmpty())
        {
            return;
        }
        if (null == _editPhone)
        {
            return;
        }
        if (_editPhone.getText().toString().isEmpty())
        {
            return;
        }

        String countryCode = _txtCountryCode.getText().toString().replace("+", "");
        String phone = _editPhone.getText().toString();

        if (phone.isEmpty())
        {
            return;
        }

        JSONObject viewData = new JSONObject();

        try
        {
            viewData.put("country_code", countryCode);
            viewData.put("phone", phone);
            viewData.put("code", _editCode.getText().toString());
            viewData.put("send_type", "sms");
            // The current token travels with the code so the check applies to this session.
            viewData.put("token", GlobalData.TOKEN());

            if (null != _userData)
            {
                if (_userData.IsRegister())
                {
                    sendNotification("a_Login_general_result", viewData, "a_Login_chk_login_code");
                }
                else
                {
                    sendNotification("a_Login_general_result", viewData, "a_Login_chk_register_code");
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the Facebook sign-in; success stores the profile and tag and begins the customer
     * search, while cancel and error do nothing.
     */
    private void onFB()
    {
        _loginUtilFB.SignIn(new LoginUtilCallBack()
        {
            @Override
            public void onSuccess(LoginUtilMode data)
            {
                _thirdLoginModel = data;
                _thirdLoginType = _THIRD_LOGIN_TYPE_FB;
                onThirdLogin();
            }

            @Override
            public void onCancel()
            {

            }

            @Override
            public void onError(String error)
            {

            }
        });
    }

    /**
     * Same as onFB for Google, except cancel and error are logged under the mediator name.
     */
    private void onGoogle()
    {
        _loginUtilGoogle.SignIn(new LoginUtilCallBack()
        {
            @Override
            public void onSuccess(LoginUtilMode data)
            {
                _thirdLoginModel = data;
                _thirdLoginType = _THIRD_LOGIN_TYPE_GOOGLE;
                onThirdLogin();
            }

            @Override
            public void onCancel()
            {
                Log.d(getMediatorName(), "onCancel");
            }

            @Override
            public void onError(String error)
            {
                Log.d(getMediatorName(), "onError : " + error);
            }
        });
    }

    /**
     * Same as onFB for Line; cancel and error do nothing.
     */
    private void onLine()
    {
        _loginUtilLine.SignIn(new LoginUtilCallBack()
        {
            @Override
            public void onSuccess(LoginUtilMode data)
            {
                _thirdLoginModel = data;
                _thirdLoginType = _THIRD_LOGIN_TYPE_LINE;
                onThirdLogin();
            }

            @Override
            public void onCancel()
            {

            }

            @Override
            public void onError(String error)
            {

            }
        });
    }

    /**
     * Starts the social search by openid, sets the flag that routes its reply to
     * searchThirdCustomerResult and shows the loading dialog. Returns false only when no profile
     * is stored.
     */
    private boolean onThirdLogin()
    {
        if (null == _thirdLoginModel)
        {
            return false;
        }

        String openID = _thirdLoginModel.getOid();

        try
        {
            JSONObject viewData = new JSONObject();

            viewData.put("openid", openID);

            _isThirdLogin = true;

            if (_loading != null)
            {
                _loading.show();
            }

            sendNotification("a_Login_general_result", viewData, "a_Login_search_customer");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Shows str in a centred toast built from the x_toast_view layout; the text given to makeText
     * is replaced by that custom view.
     */
    private void show(String str, int duration)
    {
        View toastView = LayoutInflater.from(getActivity()).inflate(R.layout.x_toast_view, (ViewGroup) getActivity().findViewById(R.id.toast_layoutt));
        TextView textView = (TextView) toastView.findViewById(R.id.text);
        //显示信息
        textView.setText(str);
        Toast toastStart = Toast.makeText(getActivity(), "Toast置中顯示", duration);
        //setGravity方法用于设置位置，此处为CENTER居中显示
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        //设置视图
        toastStart.setView(toastView);
        //开始显示Toast对象
        toastStart.show();
    }

    @Override
    public boolean OpenView(Object data, String toViewName, Activity toViewContext)
    {
        // The base class opens the view first; a null body then keeps the previous navigation
        // values.
        super.OpenView(data, toViewName, toViewContext);

        if (null != data)
        {
            viewData = (m_ViewManager.m_ViewData) data;

            _skipBack = JObjectUtil.GetString(viewData.getData(), "skipBack");
            _skipBackMode = JObjectUtil.GetString(viewData.getData(), "skipBackMode");
            _backUrl = JObjectUtil.GetString(viewData.getData(), "backUrl");
            _type = JObjectUtil.GetString(viewData.getData(), "type");
            // These values are read again by the result handlers and the guest, terms and privacy
            // actions, so they must be set before the user acts.
            _mode = JObjectUtil.GetString(viewData.getData(), "mode");
        }

        return true;
    }

    @Override
    public boolean BackView(Object data, String fromViewName, Activity fromViewContext)
    {
        super.BackView(data, fromViewName, fromViewContext);

        return true;
    }

    @Override
    public boolean CloseView(Object data, String fromViewName)
    {
        // After the base close the hosting activity is finished.
        super.CloseView(data, fromViewName);

        if (getActivity() != null)
        {
            getActivity().finish();
        }

        return true;
    }

    @Override
    public void onRemove()
    {
        // Removing the mediator also finishes its activity.
        if (getActivity() != null)
        {
            getActivity().finish();
        }
    }

    /**
     * dp to px
     */
    private int dpToPixels(int dp)
    {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Multiplies by the resource density and truncates: 66 dp at density 2.75 gives 181.5,
        // stored as 181.
        return (int) (dp * getActivity().getResources().getDisplayMetrics().density);
    }

    /**
     * Get Height Pixels
     */
    private int getHeightPixels()
    {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Screen height in pixels from the default display, used as the upper bound for the
        // country popup.
        return dm.heightPixels;
    }

    /**
     * Asks each language-aware widget to reload its text; every field must already be bound by
     * CreateView.
     */
    private void updateLanguage()
    {
        _txtTitlePhone.UpdateLanguage();
        _txtTitleCode.UpdateLanguage();
        _editPhone.UpdateLanguage();
        _editCode.UpdateLanguage();
        _btnGuest.UpdateLanguage();
        _btnLogin.UpdateLanguage();
        _txtSendCode.UpdateLanguage();
        _txtLogin.UpdateLanguage();
        _txtDescription.UpdateLanguage();
        _hintPhone.UpdateLanguage();
    }

    /**
     * Casts the view component to Activity; with no component set it returns null.
     */
    public Activity getActivity()
    {
        if (null == viewComponent)
        {
            return null;
        }

        return (Activity) viewComponent;
    }

    /**
     * Counts downloaded lesson folders in four packages; only when all four are empty is the
     * offline-listen close request sent.
     */
    private void checkOfflineAudio()
    {
        int sentence = checkPackageCount("sentence");
        int preview = checkPackageCount("preview");
        int explanation = checkPackageCount("explanation");
        int essay = checkPackageCount("essay");

        if (sentence < 1 && preview < 1 && explanation < 1 && essay < 1)
        {
            closePageOfflineListen();
        }
    }

    private int checkPackageCount(String packageName)
    {
        int count = 0;
        // Counts subfolders of lesson/packageName under the app's external files folder; a missing
        // folder or a plain file counts as 0, and plain files inside it are not counted.
        String folderPath = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/lesson/" + packageName;

        File fileReturn = new File(folderPath);
        if (fileReturn.isDirectory())
        {
            File[] fileArr = fileReturn.listFiles();
            if (null != fileArr && fileArr.length > 0)
            {
                for (int i = 0; i < fileArr.length; i++)
                {
                    if (fileArr[i].isDirectory())
                    {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    private void closePageOfflineListen()
    {
        JSONObject viewData = new JSONObject();

        try
        {
            // The uid is included only when one is known; otherwise the request goes with an empty
            // body.
            if (!GlobalData.UID().equals(""))
            {
                viewData.put("uid", GlobalData.UID());
            }

            sendNotification("a_Login_general_result", viewData, "a_Login_close_page_offline_listen");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void closePageOfflineListenResult(Object data)
    {
        // Only a RestApiModel body is accepted; the reply changes nothing on this screen.
        if (data instanceof RestApiModel)
        {
            RestApiModel result = (RestApiModel) data;
        }
    }
}
