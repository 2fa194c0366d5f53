/*
 * Runs a user-profile form (country code, phone, email, birthday, sex) as a PureMVC-style mediator
 * whose notifications all carry the "a_Information" prefix. OpenView stores the page data in
 * _fireViewData, and registerView then calls InitView and CreateView. CreateView binds the
 * widgets, prefills them from that data or from GlobalData, and asks for the country and sex
 * lists. The list results build the two picker popups. Every edit calls checkButtonSend, which
 * enables sending only when all five required values are present. onSend logs a history record and
 * asks for the user update, and modifyUserInfoResult stores the returned user and can navigate on
 * to a back URL. SaveView and UpdateView snapshot and restore the form across a rebuild.
 */
package com.obvoza.zen.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.adapter.ap_InformationCountryPopup;
import com.obvoza.zen.ui.adapter.ap_InformationSexPopup;
import com.obvoza.zen.ui.expansion.InformationPopup;
import com.obvoza.zen.ui.expansion.language.LanguageCustomButton;
import com.obvoza.zen.ui.expansion.language.LanguageEditText;
import com.obvoza.zen.ui.expansion.language.LanguageTextView;
import com.obvoza.zen.ui.model.m_ViewManager;
import com.ol.apisdk.ApiModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.JObjectUtil;
import org.obvoza.utils.regex.RegexUtils;
import org.puremvc.java.interfaces.INotification;

public class v_Information extends BaseView {

    /**
     * This is the same path that modifyUserInfoResult builds inline for the "web" mode back URL.
     */
    private static final String _SAVE_USER = "/user/saveUserData?uid=";

    /**
     * Header texts placed on the country and sex popups when their lists arrive.
     */
    private final String  _TITLE_COUNTRY = "選擇國碼";
    private final String  _TITLE_SEX = "選擇性別";

    /**
     * Used to cap popup list height: rows times the item height are compared with the screen
     * height minus this gap, both converted from dp to pixels by dpToPixels.
     */
    private final static int _POPUP_GAP_DP_HEIGHT = 120;
    private final static int _POPUP_ITEM_DP_HEIGHT = 66;

    private TextView _txtCountryCode;   //選擇國碼
    private LanguageEditText _editPhone;        //手機號碼
    private LanguageEditText _editEmail;        //信箱
    private LanguageEditText _editBirthday;     //生日
    private LanguageEditText _editSex;          //性別
    private LanguageEditText _editCode;         //推薦碼
    private LanguageTextView _txtTitleEmail;    //信箱標題
    private LanguageTextView _txtTitlePhone;    //手機號碼標題
    private LanguageTextView _txtTitleBirthday; //生日標題
    private LanguageTextView _txtTitleSex;      //性別標題
    private LanguageTextView _txtTitleCode;      //推薦碼標題
    /**
     * Only InitView and checkButtonSend write this flag; the send button's click handler returns
     * early while it is false.
     */
    private boolean _isSend;                    //可以按確認
    private LanguageCustomButton _btnSend;      //按確認
    private InformationPopup _countryPopup;     //選取國碼子畫面
    private InformationPopup _sexPopup;         //選性別子畫面

    /**
     * _fireViewData is assigned only in OpenView and read by CreateView for prefilling and by the
     * next button for forwarding; _viewData is the snapshot written by SaveView and read back by
     * UpdateView.
     */
    private JSONObject _fireViewData;
    private JSONObject _viewData;
    private TimePickerView _timePickerView;

    /**
     * Value that onSend submits; the email text watcher and UpdateView set it to the typed text
     * only when it passes the email check, otherwise to an empty string, so checkButtonSend treats
     * an invalid address as missing.
     */
    private String _email;
    /**
     * _ctid holds the country code without the leading "+" that the label shows, and _gid holds
     * the selected sex id; both are submitted by onSend and checked by checkButtonSend.
     */
    private String _ctid;
    private String _gid;
    private String _backUrl;
    /**
     * _type and _mode are read from the page data only when it has a non-empty backUrl; InitView
     * does not reset them, so values from an earlier CreateView stay.
     */
    private String _type = "";
    private String _mode = "";

    /**
     * The viewName argument is not used: super always receives "a_Information", which matches the
     * prefix of every notification name below.
     */
    public v_Information(String viewName, Object viewComponent) {
        super("a_Information", viewComponent);
    }

    @Override
    public String[] listNotificationInterests() {

        return new String[]{

                "a_Information_register",                               //註冊
                "a_Information_open",                                   //開啟
                "a_Information_close",                                  //關閉
                "a_Information_create",                                 //建立
                "a_Information_back",                                   //回前一頁
                "a_Information_save",                                   //儲存
                "a_Information_update",                                 //更新
                "a_Information_get_country_list_result",    //取得國碼清單
                "a_Information_get_sex_list_result",        //取得性別清單
                "a_Information_modify_user_info_result",   //更新用戶資料

        };
    }

    @Override
    public void handleNotification(INotification notification)
    {
        switch (notification.getName())
        {
            case "a_Information_register":                            //註冊
                registerView(notification.getBody());
                break;
            case "a_Information_open":                                //開啟
                OpenView(notification.getBody(), "a_Information", getActivity());
                break;
            case "a_Information_close":                               //關閉
                CloseView(notification.getBody(), "a_Information");
                break;
            case "a_Information_back":                                //回前一頁
                BackView(notification.getBody(), "a_Information", getActivity());
                break;
            case "a_Information_save":                                //儲存
                SaveView();
                break;
            case "a_Information_update":                              //更新
                UpdateView(notification.getBody());
                break;
            case "a_Information_get_country_list_result":  //取得國碼清單結果
                getCountryListResult(notification.getBody());
                break;
            case "a_Information_get_sex_list_result":      //取得性別清單結果
                getSexListResult(notification.getBody());
                break;
            case "a_Information_modify_user_info_result": //修改用戶資料結果
                modifyUserInfoResult(notification.getBody());
                break;
        }
    }

    /**
     * An empty error_code means success; any other code goes to showErrorAlert with the server's
     * message.
     */
    private void modifyUserInfoResult(Object data)
    {
        if(data == null) return;

        ApiModel apiModel = (ApiModel)data;
        if(apiModel == null) return;


        if(apiModel.error_code.isEmpty()) {

            // getJSONObject(0) throws JSONException when record is empty; the catch then skips
            // both storing the user and the navigation.
            try {

                //儲存會員資料
                JSONObject record = apiModel.record.getJSONObject(0);
                // The stored user object combines the response's record and rt with the token
                // already in GlobalData.
                JSONObject viewData = new JSONObject();
                viewData.put("record", apiModel.record);
                viewData.put("rt", apiModel.rt);
                viewData.put("token", GlobalData.TOKEN());
                GlobalData.USER(viewData); //全域使用者資訊

                if(_backUrl != null && !_backUrl.isEmpty()) {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mode", _mode);

                    // The payload depends on _mode. For example, "web" with uid 7 and backUrl "/a"
                    // gives "/user/saveUserData?uid=7&url=/a&token=<token>", while "vue" passes
                    // backUrl and type as they are. Any other mode sends only "mode".
                    switch (_mode) {
                        case "web":
                            jsonObject.put("backUrl", "/user/saveUserData?uid=" + GlobalData.UID() + "&url="+_backUrl+"&token="+GlobalData.TOKEN());
                            break;
                        case "vue":
                            jsonObject.put("backUrl", _backUrl);
                            jsonObject.put("type", _type);
                            break;
                    }
                    // The third argument is the notification type, and it selects
                    // "a_Information_open_other" as the action carried by the general result.
                    sendNotification("a_Information_general_result", jsonObject, "a_Information_open_other");
                }

            }catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            //顯示錯誤訊息
            showErrorAlert(apiModel.error_code, apiModel.error_message);
        }
    }

    /**
     * Fills in the sex name for a preset _gid, then builds a new sex popup each time the result
     * arrives, replacing any earlier one.
     */
    private void getSexListResult(Object data)
    {
        if(data == null) return;

        ApiModel apiModel = (ApiModel)data;
        if(apiModel == null) return;


        if(apiModel.error_code.isEmpty()) {

            try {

                // _gid is never null here only because InitView sets it to "" before CreateView
                // requests this list; it is non-empty when page data or UpdateView supplied a gid.
                if(!_gid.isEmpty()) {
                    JSONArray jsonArray = apiModel.rt.getJSONArray("gender");

                    if (jsonArray != null && jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            if (jsonArray.get(i) != null) {

                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                                // Ids are compared as strings, and the break keeps only the first
                                // matching entry's name.
                                if (JObjectUtil.GetString(jsonObject, "gid").equals(_gid)) {

                                    String name = JObjectUtil.GetString(jsonObject, "name");
                                    if (_editSex != null) {
                                        _editSex.setText(name);

                                        checkButtonSend();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // The row click handler ignores positions outside the list. Otherwise it takes the
                // row's gid and name, closes the popup, shows the sex title and re-checks the send
                // button.
                ap_InformationSexPopup adapter = new ap_InformationSexPopup(getActivity(),  new ap_InformationSexPopup.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, JSONArray list, int position) {

                        if(list == null || list.length() <= position) return;

                        try {

                            // _sexPopup is read inside this handler but assigned further down;
                            // this works because a row can only be clicked after the popup exists.
                            JSONObject jsonObject = list.getJSONObject(position);
                            String name = JObjectUtil.GetString(jsonObject, "name");
                            _gid = JObjectUtil.GetString(jsonObject, "gid");

                            if(_editSex != null) {
                                _editSex.setText(name);
                            }
                            //關閉選單
                            _sexPopup.dismiss();
                            //顯示標題
                            _txtTitleSex.setVisibility(View.VISIBLE);

                            checkButtonSend();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The sex rows come from rt's "gender" array, unlike the country popup, which
                // lists record.
                adapter.SetList(apiModel.rt.getJSONArray("gender"));

                //取得Popup
                _sexPopup = new InformationPopup(getActivity());
                //設置Popup標題名
                LanguageTextView txtPopupTitle = _sexPopup.findViewById(R.id.information_text_popup_title);
                txtPopupTitle.setText(_TITLE_SEX);

                //關閉按鈕
                ImageButton btnPopupClose = _sexPopup.findViewById(R.id.information_btn_popup_close);
                btnPopupClose.setOnClickListener(v -> {
                    _sexPopup.dismiss();
                });

                //取得列表
                RecyclerView recyclerView = _sexPopup.findViewById(R.id.information_layout_popup_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                //放入Adapter
                recyclerView.setAdapter(adapter);

                //取得列表元件大小
                int itemView = apiModel.rt.getJSONArray("gender").length() * dpToPixels(_POPUP_ITEM_DP_HEIGHT);
                // Worked example at density 2: 10 rows take 10*132 = 1320 px, and the gap is 240
                // px; on a 1280 px screen, 1280-240 = 1040 < 1320, so the list is limited to 1040
                // px. The row count used is the gender array's length.
                int gapPixel = dpToPixels(_POPUP_GAP_DP_HEIGHT);
                int screenPixel = getHeightPixels();

                if(screenPixel - gapPixel < itemView) {

                    ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                    layoutParams.height = screenPixel - gapPixel;
                    recyclerView.setLayoutParams(layoutParams);
                }

            }catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            //顯示錯誤訊息
            showErrorAlert(apiModel.error_code, apiModel.error_message);
        }
    }

    /**
     * Makes the first record's code the default country, then builds a new country popup from the
     * full record list.
     */
    private void getCountryListResult(Object data)
    {
        if(data == null) return;

        ApiModel apiModel = (ApiModel)data;
        if(apiModel == null) return;


        if(apiModel.error_code.isEmpty()) {


            try {

                // When record is empty this throws and the catch leaves _ctid unchanged. The popup
                // is still built below, because the try ends before it.
                JSONObject record = apiModel.record.getJSONObject(0);

                //改變顯示畫面
                if(_txtCountryCode.getText().toString().isEmpty()) {
                    _ctid = JObjectUtil.GetString(record, "code");
                    _txtCountryCode.setText("+" + _ctid);
                }

            }catch (JSONException e) {
                e.printStackTrace();
            }

            // The row click handler ignores positions outside the list. Otherwise it sets _ctid,
            // shows it with "+", closes the popup and re-checks the send button.
            ap_InformationCountryPopup adapter = new ap_InformationCountryPopup(getActivity(),  new ap_InformationCountryPopup.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, JSONArray list, int position) {

                            if(list == null || list.length() <= position) return;

                            try {

                                JSONObject jsonObject = list.getJSONObject(position);
                                _ctid = JObjectUtil.GetString(jsonObject, "code");

                                if(_txtCountryCode != null) {
                                    _txtCountryCode.setText("+" + _ctid);
                                }
                                //關閉選單
                                _countryPopup.dismiss();

                                checkButtonSend();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            adapter.SetList(apiModel.record);

            //取得Popup
            _countryPopup = new InformationPopup(getActivity());
            //設置Popup標題名
            LanguageTextView txtPopupTitle = _countryPopup.findViewById(R.id.information_text_popup_title);
            txtPopupTitle.setText(_TITLE_COUNTRY);

            //關閉按鈕
            ImageButton btnPopupClose = _countryPopup.findViewById(R.id.information_btn_popup_close);
            btnPopupClose.setOnClickListener(v -> {
                _countryPopup.dismiss();
            });

            //取得列表
            RecyclerView recyclerView = _countryPopup.findViewById(R.id.information_layout_popup_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            //放入Adapter
            recyclerView.setAdapter(adapter);

            //取得列表元件大小
            int itemView = apiModel.record.length() * dpToPixels(_POPUP_ITEM_DP_HEIGHT);
            // Same height cap as the sex popup: rows times 66 dp are compared with the screen
            // height minus 120 dp.
            int gapPixel = dpToPixels(_POPUP_GAP_DP_HEIGHT);
            int screenPixel = getHeightPixels();

            if(screenPixel - gapPixel < itemView) {

                ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                layoutParams.height = screenPixel - gapPixel;
                recyclerView.setLayoutParams(layoutParams);
            }

        } else {

            //顯示錯誤訊息
            showErrorAlert(apiModel.error_code, apiModel.error_message);
        }
    }

    //頁面初次生成
    @Override
    public boolean registerView(Object data)
    {
        // A null body returns without registering anything. Otherwise the form state is reset and
        // the widgets are built right away.
        if(data == null) return true;

        super.registerView(data);

        if(InitView(null))
        {
            CreateView(null);
        }

        return true;
    }

    //初始化資料
    @Override
    public boolean InitView(Object data)
    {
        // Every string starts empty rather than null, because checkButtonSend and getSexListResult
        // call isEmpty on them without a null check.
        super.InitView(data);

        _isSend = false;
        _email = "";
        _gid = "";
        _ctid = "";
        _backUrl = "";

        return true;
    }

    //建立頁面顯示
    @Override
    public boolean CreateView(Object data)
    {
        // Binds all widgets and listeners, prefills them and requests both lists. Prefilling from
        // _fireViewData happens only if OpenView ran before this call, for example when UpdateView
        // re-runs it. Prefilled text is set before the text watchers are attached, so no watcher,
        // and therefore no checkButtonSend, runs before _btnSend is looked up further down.
        super.CreateView(data);

        try {

            // backUrl, type and mode are taken together and only when backUrl is present and
            // non-empty.
            if(_fireViewData != null && _fireViewData.has("backUrl") && !_fireViewData.getString("backUrl").isEmpty()){

                _backUrl = JObjectUtil.GetString(_fireViewData, "backUrl");
                _type = JObjectUtil.GetString(_fireViewData, "type");
                _mode = JObjectUtil.GetString(_fireViewData, "mode");
            }

            //初始化TimePicker
            _timePickerView = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {

                    onDateSelect(date);
                }
            })
                    .setCancelText("取消")
                    .setSubmitText("確定")
                    .setTitleText("選擇生日")
                    .setTitleColor(Color.parseColor("#474747"))
                    .setSubmitColor(Color.parseColor("#4bc8ae"))
                    .setCancelColor(Color.parseColor("#474747"))
                    .setTitleSize(17)
                    .setSubCalSize(17)
                    .setSubCalSize(17)
                    .setTitleBgColor(Color.WHITE)
                    .build();

            //選擇國碼
            _txtCountryCode = getActivity().findViewById(R.id.information_text_country_code);
            // Page data takes priority over the code stored in GlobalData; with neither, the label
            // stays empty until getCountryListResult fills it.
            if(_fireViewData != null && _fireViewData.has("country_code") && !_fireViewData.getString("country_code").isEmpty()){
                _txtCountryCode.setText("+" + _fireViewData.getString("country_code"));
                _ctid = _fireViewData.getString("country_code");

            }else if(!GlobalData.COUNTRY_CODE().isEmpty()) {
                _txtCountryCode.setText("+" + GlobalData.COUNTRY_CODE());
                _ctid = GlobalData.COUNTRY_CODE();
            }

            //手機號碼
            _editPhone = getActivity().findViewById(R.id.information_text_phone);
            // The field is re-enabled first because CreateView can run again; it is locked
            // whenever a phone number is already known from page data or GlobalData.
            _editPhone.setEnabled(true);

            if(_fireViewData != null && _fireViewData.has("phone") && !_fireViewData.getString("phone").isEmpty()){
                _editPhone.setText(_fireViewData.getString("phone"));
                _editPhone.setEnabled(false);
            }else if(!GlobalData.PHONE().isEmpty()) {
                _editPhone.setText(GlobalData.PHONE());
                _editPhone.setEnabled(false);
            }

            //監聽輸入方塊
            _editPhone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // A field's floating title is shown only while the field has text. The title
                    // views are looked up later in CreateView, hence the null checks.
                    if (_editPhone.getText().toString().isEmpty()) {
                        if (_txtTitlePhone != null) {
                            _txtTitlePhone.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (_txtTitlePhone != null) {
                            _txtTitlePhone.setVisibility(View.VISIBLE);
                        }
                    }
                    checkButtonSend();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            //信箱
            _txtTitleEmail = getActivity().findViewById(R.id.information_email_title);
            if(_fireViewData != null && _fireViewData.has("email") && !_fireViewData.getString("email").isEmpty()){
                _email = _fireViewData.getString("email");
            }else if(!GlobalData.EMAIL().isEmpty()) {
                _email = GlobalData.EMAIL();
            }
            _txtTitleEmail.setVisibility(View.INVISIBLE);

            _editEmail = getActivity().findViewById(R.id.information_text_email);
            _editEmail.setText(_email);

            _editEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (_editEmail.getText().toString().isEmpty()) {
                        if (_txtTitleEmail != null) {
                            _txtTitleEmail.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (_txtTitleEmail != null) {
                            _txtTitleEmail.setVisibility(View.VISIBLE);
                        }
                    }

                        // The email is re-validated on every keystroke, so _email is empty while
                        // the typed text is not a valid address.
                        RegexUtils regexUtils = new RegexUtils(RegexUtils.RegexType.Common);
                        if(regexUtils.CheckEmail(_editEmail.getText().toString())) {
                            _email =  _editEmail.getText().toString();
                        }else {
                            _email =  "";
                        }

                    checkButtonSend();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            //生日
            _editBirthday =  getActivity().findViewById(R.id.information_text_birthday);

            // Page data is expected as "yyyy-MM-dd HH:mm:ss", so "1990-05-17 00:00:00" shows as
            // "1990/05/17". If parsing fails, the raw string is shown unchanged.
            if(_fireViewData != null && _fireViewData.has("birthday") && !_fireViewData.getString("birthday").isEmpty()){

                String strBirthday = _fireViewData.getString("birthday");

                try {

                    Date date = new Date();
                    SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    date = simpleDateFormat1.parse(strBirthday);

                    SimpleDateFormat simpleDateForma2 = new SimpleDateFormat("yyyy/MM/dd");
                    strBirthday = simpleDateForma2.format(date);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                _editBirthday.setText(strBirthday);
            }

            //性別
            _editSex =  getActivity().findViewById(R.id.information_sex_text);
            // Only the id is kept here; the visible sex name is filled in later by
            // getSexListResult, which matches this id against the gender list.
            if(_fireViewData != null && _fireViewData.has("gid") && !_fireViewData.getString("gid").isEmpty()){

                _gid = _fireViewData.getString("gid");

            }


            //推薦碼
            _editCode =  getActivity().findViewById(R.id.information_text_code);

            //監聽輸入方塊
            _editCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (_editCode.getText().toString().isEmpty()) {
                        if (_txtTitleCode != null) {
                            _txtTitleCode.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (_txtTitleCode != null) {
                            _txtTitleCode.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The referral code row and its divider are hidden, but SaveView and UpdateView still
            // save and restore _editCode's text.
            LinearLayout layoutCode = getActivity().findViewById(R.id.information_code_layout);
            layoutCode.setVisibility(View.GONE);

            View viewCode = getActivity().findViewById(R.id.information_view_code);
            viewCode.setVisibility(View.GONE);
            //標題
            _txtTitlePhone = getActivity().findViewById(R.id.information_phone_title);
            _txtTitlePhone.setVisibility(View.INVISIBLE);

            _txtTitleBirthday = getActivity().findViewById(R.id.information_birthday_title);
            _txtTitleBirthday.setVisibility(View.INVISIBLE);

            _txtTitleSex = getActivity().findViewById(R.id.information_sex_title);
            _txtTitleSex.setVisibility(View.INVISIBLE);

            _txtTitleCode = getActivity().findViewById(R.id.information_code_title);
            _txtTitleCode.setVisibility(View.GONE);

            //送出按鈕
            _btnSend =  getActivity().findViewById(R.id.information_send_btn);
            // Taps do nothing until checkButtonSend has set _isSend.
            _btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!_isSend) {
                        return;
                    }

                    onSend();
                }
            });

            LinearLayout btnBirthday = getActivity().findViewById(R.id.information_birthday_btn);
            btnBirthday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBirthday();
                }
            });

            LinearLayout btnCountry = getActivity().findViewById(R.id.information_layout_country_code);
            btnCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The popups stay null until their list results arrive, so taps before then do
                    // nothing.
                    if(_countryPopup != null) {
                        _countryPopup.showPopupWindow();
                    }
                }
            });

            LinearLayout btnSex = getActivity().findViewById(R.id.information_sex_btn);
            btnSex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(_sexPopup != null) {
                        _sexPopup.showPopupWindow();
                    }
                }
            });

            LanguageCustomButton btnFinal = getActivity().findViewById(R.id.information_final_btn);
            btnFinal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            LinearLayout btnNext = getActivity().findViewById(R.id.information_next_btn);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Forwards the original page data unchanged, with "a_Information_open_home" as
                    // the action.
                    sendNotification("a_Information_general_result", _fireViewData, "a_Information_open_home");
                }
            });

            // The same page-1 request body is used for both list requests; their answers come back
            // as the *_list_result notifications handled above.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", 1);
            sendNotification("a_Information_general_result", jsonObject, "a_Information_get_country_list");


            sendNotification("a_Information_general_result", jsonObject, "a_Information_get_sex_list");



        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    //判斷手機還是平版
    private boolean isPhone() {
        // A device without a telephony radio (PHONE_TYPE_NONE), or without the service, is
        // reported as "pad" in the history record.
        TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //歷程紀錄
    private void onUpdateDate(String uid, String comment)
    {
        // Posts a user-activity history entry through RestApiUtil; the response is read but
        // affects nothing in the view, and failures are ignored.
        JSONObject data = new JSONObject();

        try {

            data.put("uid", uid+"");
            data.put("act", "update");
            data.put("fun", "user");
            data.put("utid", "member");
            data.put("comment", comment);
            if(isPhone()) {
                data.put("device", "phone");
            }else {
                data.put("device", "pad");
            }
            data.put("operating_system", "android");

            RestApiUtil.GetInstance().SendPost(data, "history_user_act", "history_user_act", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {

                    if(model == null
                            || !(model instanceof RestApiModel)) return;

                    if (model.data == null) return;

                    if (model.data.has("table")) {
                        try {

                            JSONObject table = (JSONObject) model.data.get("table");
                            if (table == null
                                    || table.length() <= 0 ) return;

                            String res = table.getString("res");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void fail(RestApiModel model) {

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //按下送出鍵
    private void onSend()
    {
        try {

            // The displayed birthday "1990/05/17" is sent as "1990-05-17". The email sent is the
            // validated _email, not the raw field text.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", GlobalData.UID());
            jsonObject.put("birthday", _editBirthday.getText().toString().replace("/", "-"));
            jsonObject.put("gid", _gid);
            jsonObject.put("country_code", _ctid);
            jsonObject.put("phone", _editPhone.getText().toString());
            jsonObject.put("email", _email);

            // The history entry is posted before the update request is sent, whatever the update's
            // result turns out to be.
            onUpdateDate(GlobalData.UID(), "讓我們更了解你");

            sendNotification("a_Information_general_result", jsonObject, "a_Information_modify_user_info");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //選取日期
    private void openBirthday()
    {
        if(_timePickerView != null) {

            //隱藏軟體鍵盤
            InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusView = getActivity().getCurrentFocus();
            if (focusView != null)
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            _timePickerView.show();
        }
    }

    //選完日期的Listener
    private void onDateSelect(Date date)
    {
        if(_editBirthday != null) {

            if(date == null) return;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            String year = String.valueOf(calendar.get(Calendar.YEAR));
            // Calendar months are zero-based, so 1 is added; single digits get a leading zero. For
            // example, March 9 gives month 2+1=3 -> "03" and day "09".
            String month = String.valueOf(calendar.get(Calendar.MONTH)+1).length() < 2 ? "0" + String.valueOf(calendar.get(Calendar.MONTH)+1) :  String.valueOf(calendar.get(Calendar.MONTH)+1);
            String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)).length() < 2 ? "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) :  String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            _editBirthday.setText(year + "/" + month + "/" + day);

            //顯示標題
            _txtTitleBirthday.setVisibility(View.VISIBLE);

            checkButtonSend();
        }

    }

    private void checkButtonSend()
    {
        // All five values are required, and the hidden referral code is not. The country is
        // checked through _ctid rather than the label, and the email through the validated _email.
        if(_ctid.isEmpty() || _editPhone.getText().length() <= 0
                || _email.isEmpty() || _editBirthday.getText().length() <= 0
                || _gid.isEmpty()){

            _btnSend.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.x_login_button_information_border));
            _isSend = false;
        }else {

            _btnSend.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.x_login_button_information_click_border));
            _isSend = true;
        }
    }


    //儲存資料
    private boolean SaveView()
    {
        // Takes the raw email text rather than the validated _email, and stores both the sex id
        // and its displayed name so UpdateView can restore both.
        _viewData = new JSONObject();

        try {
            _viewData.put("gid", _gid);
            _viewData.put("country_code", _ctid);
            _viewData.put("phone", _editPhone.getText().toString());
            if(_editEmail != null) {
                _viewData.put("email", _editEmail.getText().toString());
            }

            _viewData.put("birthday", _editBirthday.getText().toString());
            _viewData.put("sex", _editSex.getText().toString());
            _viewData.put("code", _editCode.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    //更新頁面顯示
    private boolean UpdateView(Object data)
    {
        // The body must be an Integer, since it is cast to int. The form is reset and rebuilt by
        // InitView and CreateView, which also request the lists again, and then the values from
        // SaveView's snapshot are written back.
        if(data == null) return true;

        int version = (int)data;

        if(InitView(null)) {

            if(CreateView(null)) {

                if(_viewData != null) {

                    try {

                        // getString throws when a key is absent, for example "email" when SaveView
                        // found no email field; the catch then skips every later field and the
                        // final checkButtonSend.
                        if(_txtCountryCode != null) {

                            _ctid = _viewData.getString("country_code");

                            if(!_ctid.isEmpty()) {
                                _txtCountryCode.setText("+" + _ctid);
                            }
                        }

                        if(_editPhone != null) {
                            // Setting the phone text fires its watcher, which runs checkButtonSend
                            // before the remaining fields are restored; the final call at the end
                            // settles the button state.
                            _editPhone.setText(_viewData.getString("phone"));
                        }

                        if(_editEmail != null) {
                            _email = _viewData.getString("email");
                            _editEmail.setText(_email);

                            RegexUtils regexUtils = new RegexUtils(RegexUtils.RegexType.Common);
                            if(!regexUtils.CheckEmail(_email)) {
                                _email = "";
                            }
                        }

                        if(_editBirthday != null) {
                            _editBirthday.setText(_viewData.getString("birthday"));

                            if(!_editBirthday.getText().toString().isEmpty()) {
                                //顯示標題
                                _txtTitleBirthday.setVisibility(View.VISIBLE);
                            }
                        }

                        if(_editSex != null) {
                            _editSex.setText(_viewData.getString("sex"));

                            if(!_editSex.getText().toString().isEmpty()) {
                                //顯示標題
                                _txtTitleSex.setVisibility(View.VISIBLE);
                            }
                        }

                        if(_editCode != null) {
                            _editCode.setText(_viewData.getString("code"));

                            if(!_editCode.getText().toString().isEmpty() && _txtTitleCode != null) {
                                //顯示標題
                                _txtTitleCode.setVisibility(View.VISIBLE);
                            }
                        }

                        // The gid is restored after the sex name so that checkButtonSend sees
                        // both.
                        _gid = _viewData.getString("gid");

                        checkButtonSend();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }
        }

        return true;
    }

    //開啟頁面顯示
    @Override
    public boolean OpenView(Object data, String vName, Activity activity)
    {
        super.OpenView(data, vName, activity);

        //頁面資料
        if(data != null) {

            // This is the only place where _fireViewData is set, so it must run before CreateView
            // for prefilling from page data to happen.
            m_ViewManager.m_ViewData viewData = (m_ViewManager.m_ViewData) data;
            if(viewData != null) {
                _fireViewData = viewData.getData();
            }
        }

        return true;
    }

    //回到頁面顯示
    @Override
    public boolean BackView(Object data, String vName, Activity activity)
    {
        super.BackView(data, vName, activity);

        return true;
    }

    //關閉頁面顯示
    @Override
    public boolean CloseView(Object data, String vName)
    {
        super.CloseView(data, vName);

        return true;
    }

    @Override
    public void onRemove()
    {
        // Removing this mediator also finishes its host Activity.
        if(getActivity() != null) {
            getActivity().finish();
        }

    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating, for example 66
     * dp at density 3 -> 198 px.
     */
    private int dpToPixels(int dp) {

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(new DisplayMetrics());
        float density = getActivity().getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    //取得APP高度
    private int getHeightPixels()
    {
        // Returns the default display's height in pixels; the popups use it as the upper bound for
        // their list height.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    //顯示錯誤提示
    private void showErrorAlert(String title, String message)
    {
        // The error code becomes the alert title, and the server message becomes its body, with a
        // single "OK" button.
        sendNotification("a_ViewManager_single_alert", new m_ViewManager.m_SingleAlertData(title, message, "OK", ""));
    }

    /**
     * The view component given to the constructor is used as the host Activity for every widget
     * lookup and system service.
     */
    public Activity getActivity(){return (Activity)viewComponent;}
}
