package com.obvoza.zen.ui.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.berwin.cocoadialog.CocoaDialog;
import com.berwin.cocoadialog.CocoaDialogAction;
import com.berwin.cocoadialog.CocoaDialogActionStyle;
import com.berwin.cocoadialog.CocoaDialogStyle;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.activity.a_ViewManager;
import com.obvoza.zen.ui.model.m_ViewManager;
import com.ol.apisdk.ApiAbstract;
import com.ol.apisdk.ApiModel;
import com.ol.apisdk.ApiUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.InstallationUtil;
import org.obvoza.utils.JObjectUtil;
import org.obvoza.utils.LanguageUtil;
import org.obvoza.utils.OfflineDialog;
import org.obvoza.utils.SweetAlertDialogUtil;
import org.obvoza.utils.background.BackgroundTimerCallback;
import org.obvoza.utils.background.BackgroundTimerUtil;
import org.puremvc.java.interfaces.INotification;

/**
 * Holds navigation state for the whole app: the main stack in the static viewList, a separate
 * sub-view list, the activity used for intents and transitions, and a single alert and loading
 * dialog at a time.
 */
public class v_ViewManager extends BaseView {
    /**
     * Secondary list of sub-view entries, matched by sbid; closeSubView() pops its last entry and
     * backSubView builds a notification name from it together with the top of viewList.
     */
    public List<m_ViewManager.m_ViewData> subViewList;
    /**
     * Static so the static GetViewData can read it; index 0 is the bottom of the stack and the
     * last entry is the screen on top. Each constructor call replaces it with an empty list, and
     * defineExitApp sets it to null, after which every method that checks for null skips its work.
     */
    public static List<m_ViewManager.m_ViewData> viewList;
    /**
     * Activity used to start intents, show dialogs and apply transitions; startup, offline,
     * removeView and SetCurrentActivity change it, so it must be set before any navigation or
     * dialog call runs.
     */
    public Activity currentActivity;
    /**
     * Only one alert is kept; singleAlert and confirmAlert dismiss the previous one first, and
     * each button handler sets this back to null.
     */
    public AlertDialog currentAlert;
    /**
     * One dialog shared by both loading kinds; whichever open call runs first creates it, and the
     * close calls drop the reference once neither kind is active.
     */
    public SweetAlertDialogUtil currentLoading;
    /**
     * Set by openUiLoading; while this or isApiLoading is true, closeView, closeSubView,
     * backSubView and closeSubView() do nothing.
     */
    public boolean isUiLoading;
    public boolean isApiLoading;
    public static v_ViewManager sharedInstance;
    /**
     * Written out by saveVersionData only when it is non-null.
     */
    private ApiModel _versionData;
    private static final Double _ANIMATION_SPEED = 0.4;
    /**
     * Starts empty and is set from the newest purchase's productId in queryPurchaseHistoryAsync;
     * InsertProductHistory later sends whatever value it holds, so the purchase query must run
     * before the receipt reply is handled.
     */
    private String product_number = "";

    /**
     * Registers this instance as sharedInstance and starts both lists empty; because viewList is
     * static, constructing a second instance discards the stack built by the first.
     */
    public v_ViewManager(String name, Object viewComponent) {
        super(name, viewComponent);

        sharedInstance = this;

        viewList = new ArrayList<>();
        this.subViewList = new ArrayList<>();

        isUiLoading = false;
        isApiLoading = false;
    }

    /**
     * Names here must match the case labels in handleNotification exactly; note that the exit
     * notification is "a_ViewManagerdefine_exit_app" with no underscore before "define", and
     * exitApp's confirmation sends that same string.
     */
    @Override
    public String[] listNotificationInterests() {
        String[] notificationList = {
                "a_ViewManager_open",
                "a_ViewManager_open_sub",
                "a_ViewManager_close",
                "a_ViewManager_close_sub",
                "a_ViewManager_back",
                "a_ViewManager_back_sub",
                "a_ViewManager_start_up",
                "a_ViewManager_single_alert",
                "a_ViewManager_confirm_alert",
                "a_ViewManager_open_ui_loading",
                "a_ViewManager_open_api_loading",
                "a_ViewManager_colse_ui_loading",
                "a_ViewManager_close_api_loading",
                "a_ViewManager_exit_app",
                "a_ViewManagerdefine_exit_app",
                "a_ViewManager_get_access_key_result",
                "a_ViewManager_close_sub_view",
                "a_ViewManager_auto_login_result",
                "a_ViewManager_startup_background_timer",
                "a_ViewManager_check_daily_learn_result",
                "a_ViewManager_update_daily_learn_result",
                "a_ViewManager_update_daily_learn_time_by_minute_result",
                "a_ViewManager_offline",
                "a_ViewManager_get_version_result",
                "a_ViewManager_check_order_receipt_result",
                "a_ViewManager_get_app_latest_version_result"
        };
        return notificationList;
    }

    /**
     * Dispatches on the notification name and hands the raw body to each handler, which casts it:
     * m_ViewData for open and back, a String sbid for close, close_sub and back_sub, an Activity
     * for start_up and offline, and an ApiModel for the "_result" replies. A body of the wrong
     * type throws ClassCastException inside the handler, and unknown names fall through to the
     * default branch and are ignored.
     */
    @Override
    public void handleNotification(INotification notification)
    {
        switch (notification.getName())
        {
            case "a_ViewManager_open":
                if (this.openView(notification.getBody())) {
                }
                break;
            case "a_ViewManager_open_sub":
                if (this.openSubView(notification.getBody())) {
                }
                break;
            case "a_ViewManager_close":
                if (this.closeView(notification.getBody())) {
                }
                break;
            case "a_ViewManager_close_sub":
                if (this.closeSubView(notification.getBody())) {
                }
                break;
            case "a_ViewManager_back":
                if (this.backView(notification.getBody())) {
                }
                break;
            case "a_ViewManager_back_sub":
                if (this.backSubView(notification.getBody())) {
                }
                break;
            // The body is the launching Activity; a null body only records the root activity and
            // sends no access-key request.
            case "a_ViewManager_start_up":
                startup(notification.getBody());
                break;
            case "a_ViewManager_auto_login_result":
                autoLoginResult(notification.getBody());
                break;
            case "a_ViewManager_single_alert":
                singleAlert(notification.getBody());
                break;
            case "a_ViewManager_confirm_alert":
                confirmAlert(notification.getBody());
                break;
            case "a_ViewManager_open_ui_loading":
                openUiLoading();
                break;
            case "a_ViewManager_open_api_loading":
                openApiLoading();
                break;
            case "a_ViewManager_colse_ui_loading":
                closeUiLoading();
                break;
            case "a_ViewManager_close_api_loading":
                closeApiLoading();
                break;
            case "a_ViewManager_get_loading_state":
                getLoadingState();
                break;
            case "a_ViewManagerdefine_exit_app":
                defineExitApp();
                break;
            case "a_ViewManager_exit_app":
                exitApp();
                break;
            case "a_ViewManager_get_access_key_result":
                getAccessKeyResult(notification.getBody());
                break;
            case "a_ViewManager_close_sub_view":
                closeSubView();
                break;
            case "a_ViewManager_startup_background_timer":
                startupBackgroundTimer();
                break;
            case "a_ViewManager_check_daily_learn_result":
                checkDailyLearnResult(notification.getBody());
                break;
            case "a_ViewManager_update_daily_learn_result":
                updateDailyLearnResult(notification.getBody());
                break;
            case "a_ViewManager_update_daily_learn_time_by_minute_result":
                updateDailyLearnTimeByMinuteResult(notification.getBody());
                break;
            case "a_ViewManager_offline":
                offline(notification.getBody());
                break;
            case "a_ViewManager_insert_product_history_result":
                InsertProductHistoryResult(notification.getBody());
                break;
            case "a_ViewManager_check_order_receipt_result":
                checkOldReceiptResult(notification.getBody());
                break;
            case "a_ViewManager_get_app_latest_version_result":
                getAppLatestVersionResult(notification.getBody());
                break;
            default:
                break;
        }
    }

    /**
     * Builds the update dialog inside runOnUiThread and does nothing at all when there is no
     * current activity or it is finishing, in which case startup does not continue into
     * openFirstView from here. Type "normal" gives an update button and a later button that
     * resumes startup, "force" gives only the update button so the dialog offers no way into the
     * app, and any other type shows the dialog with no buttons.
     */
    private void showVersionAlert(final String type) {
        if (this.currentActivity != null && !this.currentActivity.isFinishing()) {
            this.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 產生 Builder 物件
                    CocoaDialog.Builder builder =
                            new CocoaDialog.Builder(currentActivity, CocoaDialogStyle.alert)
                                    .setTitle("更新提醒")
                                    .setMessage("進行版本更新，可使用APP最新功能");
                    if (type.equals("normal")) {
                        builder.addAction(new CocoaDialogAction("立即更新",
                                        CocoaDialogActionStyle.normal,
                                        Color.rgb(75, 200, 174),
                                        new CocoaDialogAction.OnClickListener() {
                                            @Override
                                            public void onClick(CocoaDialog dialog) {
                                                // The link is the protocol string resource, then
                                                // "://", then the domain string resource, then the
                                                // fixed path "/open_app_android".
                                                String linkString = currentActivity.getString(R.string.protocol) + "://"
                                                        + currentActivity.getString(R.string.domain) + "/open_app_android";
                                                if (linkString == null || linkString.isEmpty()) {
                                                    return;
                                                }

                                                Uri webpage = Uri.parse(linkString);
                                                if (webpage != null) {
                                                    // ACTION_VIEW with the parsed URI hands the link to
                                                    // whichever installed app handles it, leaving this
                                                    // app in the background.
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                                    currentActivity.startActivity(intent);
                                                }
                                            }
                                        }
                                ));

                        builder.addAction(new CocoaDialogAction("稍後更新",
                                        CocoaDialogActionStyle.normal,
                                        Color.rgb(75, 200, 174),
                                        new CocoaDialogAction.OnClickListener() {
                                            @Override
                                            public void onClick(CocoaDialog dialog) {
                                                // Choosing to update later continues the normal
                                                // startup path exactly as if the version had
                                                // matched.
                                                v_ViewManager.this.openFirstView();
                                            }
                                        }
                                ));
                    } else if (type.equals("force")) {
                        builder.addAction(new CocoaDialogAction("立即更新",
                                        CocoaDialogActionStyle.normal,
                                        Color.rgb(75, 200, 174),
                                        new CocoaDialogAction.OnClickListener() {
                                            @Override
                                            public void onClick(CocoaDialog dialog) {
                                                String linkString = currentActivity.getString(R.string.protocol) + "://"
                                                        + currentActivity.getString(R.string.domain) + "/open_app_android";
                                                if (linkString == null || linkString.isEmpty()) {
                                                    return;
                                                }

                                                Uri webpage = Uri.parse(linkString);
                                                if (webpage != null) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                                    currentActivity.startActivity(intent);
                                                }
                                            }
                                        }
                                ));
                    }
                    // 產生警告視窗
                    builder.build().show();
                }
            });
        }
    }

    /**
     * Decides whether to show the update alert; a null result, a non-empty error code, an empty
     * record list or a parse failure all fall back to openFirstView so startup always moves on.
     * Only the first record whose device is "android" is read: it sets IS_LOCAL, the switch and
     * the version type, and the alert shows only when the installed versionName differs from that
     * row's "name" and switch is not "N". Example: row {device "android", name "2.1", version_type
     * "normal", switch "Y"} with installed "2.0" gives isCompatible false and isSwitch true, so
     * the normal alert shows; the same row with switch "N" goes to openFirstView.
     */
    private void getAppLatestVersionResult(Object result) {
        if (result != null) {
            ApiModel apiModel = (ApiModel)result;
            if (!apiModel.error_code.isEmpty())
            {
                this.openFirstView();
            }
            else {
                // Stays true unless an android entry reports a different version
                boolean isCompatible = true;
                // The default "force" never reaches the alert by itself, because isCompatible can
                // only turn false inside the android row, which also overwrites this value.
                String versionType = "force";
                // A missing "switch" key keeps this true, so only an explicit "N" suppresses the
                // alert.
                boolean isSwitch = true;
                if (apiModel.record != null &&
                    apiModel.record.length() > 0) {
                    try {
                        for (int i = 0; i < apiModel.record.length(); i++) {
                            JSONObject rowData = apiModel.record.getJSONObject(i);
                            if (rowData != null &&
                                rowData.has("device") &&
                                rowData.getString("device").equals("android")) {
                                if (rowData.has("switch")) {
                                    isSwitch = rowData.getString("switch").equals("N") == false;
                                }

                                // Any value other than "N" turns local mode on, while a missing
                                // key turns it off.
                                if (rowData.has("is_local")) {
                                    if (rowData.getString("is_local").equals("N")) {
                                        GlobalData.IS_LOCAL(false);
                                    }
                                    else {
                                        GlobalData.IS_LOCAL(true);
                                    }
                                }
                                else {
                                    GlobalData.IS_LOCAL(false);
                                }

                                // getString throws JSONException when "version_type" or "name" is
                                // absent, which lands in the catch below and continues with
                                // openFirstView.
                                versionType = rowData.getString("version_type");
                                String androidVersion = rowData.getString("name");
                                // The installed versionName is saved under "version" before the
                                // comparison, so it is stored even when the alert follows.
                                String version = this.currentActivity.getPackageManager().getPackageInfo(this.currentActivity.getPackageName(),0).versionName;
                                ApplicationState.getInstance(this.currentActivity).saveData("version", version);
                                // An empty installed version stops the scan with isCompatible
                                // still true, which leads to openFirstView instead of an alert.
                                if (version.equals("")) {
                                    break;
                                }

                                if (version.equals(androidVersion) == false) {
                                    isCompatible = false;
                                }

                                // Stops after the first android row, so later android rows never
                                // affect the decision.
                                break;
                            }
                        }
                    } catch (JSONException | PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        this.openFirstView();
                        return;
                    }
                }
                else {
                    this.openFirstView();
                    return;
                }

                if (isCompatible == false &&
                    isSwitch) {
                    String finalVersionType = versionType;
                    showVersionAlert(finalVersionType);
                }
                else {
                    this.openFirstView();
                }
            }
        }
        else {
            this.openFirstView();
        }
    }

    /**
     * Deletes depth-first so each directory is already empty when its own delete runs, since
     * File.delete removes only empty directories; a missing path returns at once and the boolean
     * results of delete are not checked.
     */
    private void deleteAll(File path){
        if(!path.exists())
            return;
        else if(path.isFile()){
            path.delete();
            return;
        }
        File[] files = path.listFiles();
        for(int i=0;i<files.length;i++){
            deleteAll(files[i]);
        }
        path.delete();
    }

    /**
     * Uses the passed Activity when given and the root activity otherwise, then routes the offline
     * screen through the open notification so it enters the view stack like any other screen, with
     * no transition.
     */
    private void offline(Object body) {
        this.currentActivity = this.rootActivity();

        if (body != null) {
            this.currentActivity = (Activity)body;
        }

        this.sendNotification("a_ViewManager_open", new m_ViewManager.m_ViewData("", "a_OfflineListen", "none", null));
    }

    /**
     * Acts only on a failed reply: a non-empty error code schedules one more update request 600000
     * ms later under the "signin_key" monitor, while a successful reply or a null result does
     * nothing.
     */
    private void updateDailyLearnResult(Object result) {
        if ((result != null) &&
                (!((ApiModel)result).error_code.isEmpty())) {
            BackgroundTimerUtil.getInstance().AddMonitor(new BackgroundTimerCallback() {
                @Override
                public void onCallback() {
                    // Removing its own monitor first makes the callback fire once; a later failure
                    // registers a fresh monitor under the same key.
                    BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.SIGNIN_KEY);

                    JSONObject data = new JSONObject();

                    try {
                        data.put("uid", GlobalData.UID());

                        sendNotification("_general_result", data, "a_ViewManager_update_daily_learn");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 600000, GlobalData.SIGNIN_KEY); // 10 minutes later.
        }
    }

    /**
     * On success reads is_signin from the first record, and only "N" schedules a one-shot update
     * ten minutes later; any other value does nothing. A reply with an error code opens a_WebView
     * directly through openView instead of through a notification.
     */
    private void checkDailyLearnResult(Object body) {
        if (body != null) {
            ApiModel result = (ApiModel)body;

            if (result.error_code.isEmpty()) {
                try {
                    // An empty record list makes getJSONObject(0) throw; the catch prints it and
                    // no monitor is scheduled.
                    JSONObject record = result.record.getJSONObject(0);

                    if (JObjectUtil.GetString(record, "is_signin").equals("N")) {
                        BackgroundTimerUtil.getInstance().AddMonitor(new BackgroundTimerCallback() {
                            @Override
                            public void onCallback() {
                                BackgroundTimerUtil.getInstance().RemoveMonitor(GlobalData.SIGNIN_KEY);

                                // UID is checked when the timer fires rather than when it is
                                // scheduled, so a user who logged out in the meantime causes no
                                // request.
                                if ((GlobalData.UID() != null) &&
                                        (GlobalData.UID().length() > 0)) {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("uid", GlobalData.UID());
                                        sendNotification("_general_result", data, "a_ViewManager_update_daily_learn");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 600000, GlobalData.SIGNIN_KEY); // 10 minutes later checking for user login.
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                this.openView(new m_ViewManager.m_ViewData("", "a_WebView", "none", null));
            }
        }
    }

    /**
     * Starts the timer, registers the per-minute learning-time monitor under "learn_key" and, when
     * a UID exists, immediately requests the daily sign-in check whose reply goes to
     * checkDailyLearnResult. Unlike the sign-in monitors, this callback never removes "learn_key",
     * so it stays registered after firing.
     */
    private void startupBackgroundTimer() {
        BackgroundTimerUtil.getInstance().Startup();
        BackgroundTimerUtil.getInstance().AddMonitor(new BackgroundTimerCallback() {
            @Override
            public void onCallback() {
                // The UID check runs at every firing, so the monitor sends nothing while no user
                // is logged in.
                if ((GlobalData.UID() != null) &&
                        (GlobalData.UID().length() > 0)) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("uid", GlobalData.UID());
                        sendNotification("_general_result", data, "a_ViewManager_update_daily_learn_time_by_minute");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 60000, GlobalData.LEARN_KEY); // 1 minute later updating user learning time.

        if ((GlobalData.UID() != null) &&
                (GlobalData.UID().length() > 0)) {
            try {
                JSONObject data = new JSONObject();
                data.put("uid", GlobalData.UID());

                sendNotification("_general_result", data, "a_ViewManager_check_daily_learn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success stores the user object {record, rt, token}, the UID from the first record, phone,
     * email and country code from rt.user[0], and saves the cid so the next openFirstView
     * auto-logs in again; then it opens a_WebView and starts the background timer. On an error
     * code it clears the saved cid, so the next openFirstView opens the web view without trying
     * auto-login. A null result does nothing.
     */
    private void autoLoginResult(Object result) {
        if (result != null) {
            ApiModel apiModel = (ApiModel)result;
            if (apiModel.error_code.isEmpty()) {
                try {
                    JSONObject onese = apiModel.record.getJSONObject(0);

                    {
                        JSONObject userData = new JSONObject();
                        userData.put("record", apiModel.record);
                        userData.put("rt", apiModel.rt);
                        userData.put("token", GlobalData.TOKEN());

                        GlobalData.USER(userData);
                    }

                    String cid = JObjectUtil.GetString(onese, "cid");
                    GlobalData.UID(JObjectUtil.GetString(onese, "uid"));

                    // getJSONArray throws when "user" is absent; the catch then leaves USER and
                    // UID already set while the cid is not saved and no view opens.
                    JSONArray users = apiModel.rt.getJSONArray("user");

                    if (users != null &&
                        users.length() > 0) {
                        JSONObject user = users.getJSONObject(0);

                        GlobalData.PHONE(JObjectUtil.GetString(user, "phone"));
                        GlobalData.EMAIL(JObjectUtil.GetString(user, "email"));
                        GlobalData.COUNTRY_CODE(JObjectUtil.GetString(user, "country_code"));
                    }

                    ApplicationState.getInstance(this.currentActivity).saveData("cid", cid);
                    // The web view is opened before the timer starts, so the screen is already in
                    // the stack when the first learning checks run.
                    this.openView(new m_ViewManager.m_ViewData("", "a_WebView", "none", null));

                    sendNotification("a_ViewManager_startup_background_timer");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                ApplicationState.getInstance(this.currentActivity).saveData("cid", "");
                this.openView(new m_ViewManager.m_ViewData("", "a_WebView", "none", null));
            }
        }
    }

    /**
     * Reads every regular file under the app's files directory in "language", joins its lines,
     * passes the text through ApiAbstract.rotate, Base64-decodes it, parses the UTF-8 result as
     * JSON and merges it into the map chosen by the file name. The walk needs java.nio.file, so
     * below API 26 nothing is loaded but openFirstView still runs. If the directory does not exist
     * Files.walk throws IOException, which is caught before openFirstView is reached.
     */
    private void loadLanguagePackage() {
        try {
            String path = this.currentActivity.getFilesDir().getPath() + "/language";
            List<File> paths = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                paths = Files.walk(Paths.get(path))
                        .filter(Files::isRegularFile)
                        .map(Path::toFile)
                        .collect(Collectors.toList());

                if ((paths != null) &&
                        (paths.size() > 0)) {
                    for (int i = 0; i < paths.size(); i++) {
                        StringBuilder textData = new StringBuilder();

                        try (Stream<String> stream
                                     = Files.lines(Paths.get(paths.get(i).getPath()), StandardCharsets.UTF_8)) {
                            // Lines are appended without separators, so line breaks in the file
                            // are dropped before decoding.
                            stream.forEach(s -> textData.append(s));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // An unreadable or empty file leaves the builder empty and is skipped
                        // without touching any map.
                        if (!textData.toString().isEmpty()) {
                            JSONObject languagePackage = null;

                            try {
                                languagePackage = new JSONObject(
                                        new String(
                                                Base64.decode(
                                                        ApiAbstract.rotate(textData.toString())), "UTF-8"));

                                // The bare file name must match exactly, with no extension; files
                                // with any other name are decoded but ignored.
                                switch (paths.get(i).getName()) {
                                    case "ui":
                                        // Each merge receives the current map and its return value
                                        // replaces it, so packages add to what is already loaded.
                                        GlobalData.LANGUAGE_UI_MAP(
                                            LanguageUtil.UpdateUiMap(languagePackage, GlobalData.LANGUAGE_UI_MAP())
                                        );
                                        break;
                                    case "api_error":
                                        GlobalData.LANGUAGE_API_ERROR_MAP(
                                                LanguageUtil.UpdateApiErrorMap(languagePackage, GlobalData.LANGUAGE_API_ERROR_MAP())
                                        );
                                        break;
                                    case "language_table_item":
                                        GlobalData.LANGUAGE_TABLE_MAP(
                                                LanguageUtil.UpdateTableMap(languagePackage, GlobalData.LANGUAGE_TABLE_MAP())
                                        );
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            this.openFirstView();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes {record, rt, page} from _versionData as Base64 text to "languageVersion" in the files
     * directory, replacing any earlier file; getBytes uses the platform default charset.
     */
    private void saveVersionData() {
        try {
            if (_versionData != null) {
                String path = this.currentActivity.getFilesDir().getPath() + "/languageVersion";
                JSONObject data = new JSONObject().put("record", _versionData.record)
                        .put("rt", _versionData.rt)
                        .put("page", _versionData.page);
                BufferedWriter bw = new BufferedWriter(new FileWriter(path));
                String s = Base64.toBase64String(data.toString().getBytes());
                bw.write(s);
                bw.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every startup path ends here: it wipes the WebCache directory and sets IS_CLEAR_CACHE, then
     * picks the first screen from the mode string resource. "test" starts the timer and opens
     * a_UnitTest sliding from the bottom; "official" with no saved cid opens a_WebView; "official"
     * with a saved cid sends the auto-login request and leaves first null, so the open
     * notification below is ignored by openView's null check and the screen opens later from
     * autoLoginResult. Any other mode also sends null and opens nothing.
     */
    private void openFirstView() {
        String path = this.currentActivity.getFilesDir().getPath() + "/WebCache";
        File cacheFolder = new File(path);
        deleteAll(cacheFolder);
        GlobalData.IS_CLEAR_CACHE(true);

        m_ViewManager.m_ViewData first = null;

        String mode = this.currentActivity.getString(R.string.mode);

        if (mode.equals("test")) {
            BackgroundTimerUtil.getInstance().Startup();
            first = new m_ViewManager.m_ViewData("", "a_UnitTest", "bottom", null);
        }
        else if (mode.equals("official")) {
            // The cid is read through the root activity, which stays valid even while
            // currentActivity points at another screen.
            final String cidInfo = ApplicationState.getInstance(this.rootActivity()).loadData("cid");
            if (cidInfo.isEmpty()) {
                first = new m_ViewManager.m_ViewData("", "a_WebView", "none", null);
            }
            else {
                try {
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("cid", cidInfo);
                    userInfo.put("token", GlobalData.TOKEN());

                    this.sendNotification("_general_result", userInfo, "a_ViewManager_auto_login");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        this.sendNotification("a_ViewManager_open", first);
    }

    /**
     * Installs the AES key and IV on the shared ApiUtil before sending the next request, so the
     * version request and everything after it use them. An error code or a JSON failure shows the
     * offline dialog and the startup chain stops there; a null result does nothing.
     */
    private void getAccessKeyResult(Object result) {
        if (result != null) {
            ApiModel apiModel = (ApiModel)result;
            if (apiModel.error_code.isEmpty()) {
                ApiUtil.GetSingleInstance().SetAesKey(apiModel.aes_key).SetAesIv(apiModel.aes_iv);
                JSONObject object = new JSONObject();

                try {
                    object.put("object_id", GlobalData.OBJECT_ID());
                    this.sendNotification("_general_result", object, "a_ViewManager_get_app_latest_version");
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.offlineAlert();
                }
            }
            else {
                this.offlineAlert();
            }
        }
    }

    /**
     * The offline dialog is obtained for currentActivity, so that activity must be set, as startup
     * does, before this runs.
     */
    public void offlineAlert() {
        OfflineDialog.GetInstance(this.currentActivity).show();
    }

    /**
     * Falls back to the root activity, and only when an Activity body is passed does it switch to
     * it and send the access-key request with the installation id, device model, token and type
     * "ANDROID". CURRENT_ACTIVITY is set last so it reflects whichever activity was chosen.
     */
    private void startup(Object body) {
        this.currentActivity = this.rootActivity();

        if (body != null) {
            this.currentActivity = (Activity)body;

            JSONObject object = new JSONObject();

            try {
                object.put("object_id", InstallationUtil.id(this.currentActivity))
                        .put("object_name", android.os.Build.MODEL)
                        .put("object_token", GlobalData.TOKEN())
                        .put("object_type", "ANDROID");

                this.sendNotification("_general_result", object, "a_ViewManager_get_access_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        GlobalData.CURRENT_ACTIVITY = this.currentActivity;
    }

    /**
     * Removes the mediator registered under each sbid in both lists, nulls the lists and dialog
     * state, finishes the root activity and ends the process. After this, viewList is null, so
     * GetViewData returns null and AddViewList ignores new entries if any code still runs before
     * the process ends.
     */
    private void defineExitApp() {
        if ((viewList != null) &&
                (viewList.size() > 0)) {
            for (m_ViewManager.m_ViewData rowData : viewList) {
                this.facade.removeMediator(rowData.getSbid());
            }

            viewList.clear();
        }

        viewList = null;

        if ((this.subViewList != null) &&
                (this.subViewList.size() > 0)) {
            for (m_ViewManager.m_ViewData rowData : this.subViewList) {
                this.facade.removeMediator(rowData.getSbid());
            }

            this.subViewList.clear();
        }

        this.subViewList = null;
        this.currentAlert = null;
        this.isUiLoading = false;
        this.isApiLoading = false;
        this.currentActivity = null;

        this.rootActivity().finish();
        // killProcess and System.exit follow finish, so the process ends without waiting for
        // normal activity teardown.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Asks for confirmation first; the last argument is the notification name that confirmAlert
     * sends from its button, which routes to defineExitApp.
     */
    private void exitApp() {
        this.confirmAlert(new m_ViewManager.m_ConfirmAlertData("", "Are you sure to leave", "No", "Yes", "", "a_ViewManagerdefine_exit_app"));
    }

    /**
     * Dismisses the shared dialog only when no API loading is active. The finally block runs in
     * every case, so after this call isUiLoading is false, and currentLoading is kept while
     * isApiLoading holds the dialog on screen.
     */
    private void closeUiLoading() {
        try {
            if (this.isApiLoading == false) {
                if ((this.currentLoading != null) &&
                        this.currentLoading.isShowing()) {
                    this.currentLoading.dismiss();
                    this.currentLoading = null;
                }

                this.isUiLoading = false;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.isUiLoading = false;
            if (this.isApiLoading == false) {
                this.currentLoading = null;
            }
        }
    }

    /**
     * Mirror of closeUiLoading for the API flag: the dialog is dismissed only when no UI loading
     * is active, and the finally block always clears isApiLoading, and clears currentLoading
     * unless UI loading still holds it.
     */
    private void closeApiLoading() {
        try {
            if (this.isUiLoading == false) {
                if ((this.currentLoading != null) &&
                        this.currentLoading.isShowing()) {
                    this.currentLoading.dismiss();
                    this.currentLoading = null;
                }

                this.isApiLoading = false;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.isApiLoading = false;
            if (this.isUiLoading == false) {
                this.currentLoading = null;
            }
        }
    }

    /**
     * Does nothing when either loading flag is already set, so a second request does not stack a
     * second dialog. A leftover dialog reference is dismissed and replaced so only one shows. The
     * flag is set after show, so an exception while showing leaves it false.
     */
    private void openUiLoading() {
        try {
            if ((this.isApiLoading == false)
                    && (this.isUiLoading == false)) {
                if ((this.currentLoading == null))
                {
                    this.currentLoading = new SweetAlertDialogUtil(this.currentActivity);
                    this.currentLoading.show();
                }
                else {
                    this.currentLoading.dismiss();
                    this.currentLoading = new SweetAlertDialogUtil(this.currentActivity);
                    this.currentLoading.show();
                }

                this.isUiLoading = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as openUiLoading but marks the dialog as owned by an API call, so only closeApiLoading
     * or closeUiLoading after the API flag clears will dismiss it.
     */
    private void openApiLoading() {
        try {
            if ((this.isApiLoading == false)
                    && (this.isUiLoading == false)) {
                if ((this.currentLoading == null))
                {
                    this.currentLoading = new SweetAlertDialogUtil(this.currentActivity);
                    this.currentLoading.show();
                }
                else {
                    this.currentLoading.dismiss();
                    this.currentLoading = new SweetAlertDialogUtil(this.currentActivity);
                    this.currentLoading.show();
                }

                this.isApiLoading = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getLoadingState() {

    }

    /**
     * Body must be m_SingleAlertData; a null body shows nothing. Any open alert is dismissed
     * first, then a one-button alert is shown.
     */
    private void singleAlert(Object body) {
        final m_ViewManager.m_SingleAlertData data = (m_ViewManager.m_SingleAlertData)body;

        if (data != null) {
            if (this.currentAlert != null) {
                this.currentAlert.dismiss();
                this.currentAlert = null;
            }

            this.currentAlert = new AlertDialog.Builder(this.currentActivity)
                    .setTitle(data.getTitle())
                    .setMessage(data.getMsg())
                    .setPositiveButton(data.getBtnName(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // An empty event only closes the alert. For the titles "tokenKeyError"
                            // and "tokenKeyExpired" the user logout notification replaces the
                            // data's own event; the single "|" evaluates both comparisons but
                            // gives the same result as "||".
                            if (data.getEvent().isEmpty() == false) {
                                if (data.getTitle().equals("tokenKeyError") |
                                        data.getTitle().equals("tokenKeyExpired")) {
                                    sendNotification("e_GenerallyEvents_user_logout");
                                }
                                else {
                                    sendNotification(data.getEvent());
                                }
                            }

                            // Clearing the field here stops the next alert from trying to dismiss
                            // a dialog that is already closed.
                            currentAlert = null;
                        }
                    })
                    .show();
        }
    }

    /**
     * Body must be m_ConfirmAlertData; a null body shows nothing. The right button is the positive
     * button and the left is the negative, each sending its own event only when that event is
     * non-empty.
     */
    private void confirmAlert(Object body) {
        final m_ViewManager.m_ConfirmAlertData data = (m_ViewManager.m_ConfirmAlertData)body;

        if (data != null) {
            if (this.currentAlert != null) {
                this.currentAlert.dismiss();
                this.currentAlert = null;
            }

            this.currentAlert = new AlertDialog.Builder(this.currentActivity)
                    .setTitle(data.getTitle())
                    .setMessage(data.getMsg())
                    .setPositiveButton(data.getRightBtnName(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (data.getRightEvent().isEmpty() == false) {
                                sendNotification(data.getRightEvent());
                            }

                            currentAlert = null;
                        }
                    })
                    .setNegativeButton(data.getLeftBtnName(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (data.getLeftEvent().isEmpty() == false) {
                                sendNotification(data.getLeftEvent());
                            }

                            currentAlert = null;
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns to a screen by sbid. If it is already on the stack but not on top, the activities
     * above it are finished, sbid plus "_back" is sent unless data has a "type" value, and the
     * entries above are removed from the top down. If it is already on top nothing happens, and if
     * it is not on the stack it is opened like a new screen. Example: stack [A, B, C], back to A
     * finishes C's and B's activities, sends "A_back", then removeView(C) and removeView(B).
     */
    private boolean backView(Object body) {
        if (body != null) {

            m_ViewManager.m_ViewData viewData = (m_ViewManager.m_ViewData) body;

            String sbid = viewData.getSbid();
            String animation = viewData.getAnimation();
            JSONObject data = viewData.getData();

            if (!sbid.isEmpty()) {
                int targetIndex = -1;
                boolean isExist = false;

                if ((viewList != null) &&
                        (viewList.size() > 0)) {
                    for (int i = 0; i < viewList.size(); i++) {
                        if ((viewList.get(i) != null) &&
                                (viewList.get(i) != null) &&
                                (viewList.get(i).getSbid().equals(sbid))) {
                            targetIndex = i;
                            isExist = true;
                            break;
                        }
                    }
                }

                if (isExist) {
                    if (targetIndex != viewList.size() - 1) {
                        List<String> closeList = new ArrayList<>();

                        for (int i = targetIndex + 1; i < viewList.size(); i++) {
                            if ((viewList.get(i) != null) &&
                                    (!viewList.get(i).getSbid().isEmpty())) {
                                final String _sbid = viewList.get(i).getSbid();
                                final Activity activity = viewList.get(i).getActivity();

                                if (activity != null) {
                                    activity.finish();
                                }

                                closeList.add(_sbid);
                            }
                        }

                        if ((viewList.get(targetIndex) != null) &&
                                (!viewList.get(targetIndex).getSbid().isEmpty()) &&
                                (viewList.get(targetIndex).getSbid().equals(sbid))) {
                            m_ViewManager.m_ViewData __viewData = viewList.get(targetIndex);

                            if (__viewData != null) {
                                // The dismiss transition reverses the animation stored for the
                                // entry whose activity is currentActivity, which is the screen
                                // being left.
                                this.setDismissAnimation(this.getCurrentAnimated());

                                String type = "";

                                if (data != null) {
                                    try {
                                        // When data has no "type" key getString throws, the catch
                                        // leaves type empty and "_back" is still sent; any
                                        // non-empty type suppresses it.
                                        type = data.getString("type");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (type.equals("")) {
                                    this.sendNotification(sbid + "_back", viewData);
                                }
                            }
                        }

                        if (closeList.size() > 0) {
                            // Removing from the top down lets each removeView move currentActivity
                            // to the entry below, so it ends on the target's activity when that
                            // activity is set.
                            for (int i = closeList.size() - 1; i >= 0; i--) {
                                this.removeView(closeList.get(i));
                            }
                        }
                    }
                } else {
                    Class clazz = null;

                    try {
                        // The sbid must equal a class name in com.obvoza.zen.ui.activity; an
                        // unknown sbid throws ClassNotFoundException before the entry is added, so
                        // the stack is left unchanged.
                        clazz = Class.forName("com.obvoza.zen.ui.activity." + sbid);
                        Intent intent = new Intent(this.currentActivity, clazz);

                        this.AddViewList(viewData);

                        this.currentActivity.startActivity(intent);

                        // overridePendingTransition must follow startActivity to apply to that
                        // transition.
                        this.setAnimation(animation);

                        this.sendNotification(sbid + "_open", viewData);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Ignored while either loading flag is set or the body is null. It removes the sub entry with
     * the given sbid and, when entries remain, sends a notification named by the top main view's
     * sbid directly followed by the sub entry just below the removed one, with no separator; for
     * example top "X" and sub entry "Y" give "XY", carrying Y's data.
     */
    private boolean backSubView(Object body) {
        if ((this.isUiLoading == false) &&
                ((this.isApiLoading == false)) &&
                (body != null)) {
            // RemoveQueueAll on the shared ApiUtil runs before the list changes, as in openView,
            // closeView and closeSubView.
            ApiUtil.GetSingleInstance().RemoveQueueAll();

            String sbid = (String)body;

            if (!sbid.isEmpty()) {
                int targetIndex = -1;
                boolean isExist = false;

                if ((this.subViewList != null) &&
                        (this.subViewList.size() > 0)) {
                    for (int i = 0; i < this.subViewList.size(); i++) {
                        if ((this.subViewList.get(i) != null) &&
                                (!this.subViewList.get(i).getSbid().isEmpty()) &&
                                (this.subViewList.get(i).getSbid().equals(sbid))) {
                            targetIndex = i;
                            isExist = true;
                            break;
                        }
                    }
                }

                if (isExist) {
                    if (targetIndex >= 0) {
                        this.subViewList.remove(targetIndex);

                        if ((this.subViewList != null) &&
                                (this.subViewList.size() > 0) &&
                                (targetIndex > 0) &&
                                (viewList != null) &&
                                (viewList.size() > 0)) {
                            m_ViewManager.m_ViewData targetViewData = this.subViewList.get(targetIndex - 1);

                            this.setDismissAnimation(targetViewData.getAnimation());

                            this.sendNotification(viewList.get(viewList.size() - 1).getSbid() + this.subViewList.get(targetIndex - 1).getSbid(), targetViewData);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Opens a screen by sbid; a null body is ignored, which is how openFirstView's null open does
     * nothing. A new sbid is pushed, started with its own animation and announced with "_open". An
     * sbid below the top has its entry replaced in place, its activity started again with the
     * reversed current animation, and the entries above removed from the top down; unlike
     * backView, the activities above are not finished here. An sbid already on top is a no-op.
     */
    private boolean openView(Object body) {
        if (body != null) {
            // Runs for every non-null body, even when the sbid is empty or already on top.
            ApiUtil.GetSingleInstance().RemoveQueueAll();

            m_ViewManager.m_ViewData viewData = (m_ViewManager.m_ViewData)body;

            String sbid = viewData.getSbid();
            String animation = viewData.getAnimation();

            if (!sbid.isEmpty()) {
                int targetIndex = -1;
                boolean isExist = false;

                if ((viewList != null) &&
                        (viewList.size() > 0)) {
                    for (int i = 0; i < viewList.size(); i++) {
                        if ((viewList.get(i) != null) &&
                                (viewList.get(i) != null) &&
                                (viewList.get(i).getSbid().equals(sbid))) {
                            targetIndex = i;
                            isExist = true;
                            break;
                        }
                    }
                }

                if (isExist) {
                    if (targetIndex != viewList.size() - 1) {
                        List<String> closeList = new ArrayList<>();

                        for (int i = targetIndex + 1; i < viewList.size(); i++) {
                            if ((viewList.get(i) != null) &&
                                    (!viewList.get(i).getSbid().isEmpty())) {
                                closeList.add(viewList.get(i).getSbid());
                            }
                        }

                        if ((viewList.get(targetIndex) != null) &&
                                (!viewList.get(targetIndex).getSbid().isEmpty()) &&
                                (viewList.get(targetIndex).getSbid().equals(sbid))) {
                            m_ViewManager.m_ViewData __viewData = viewList.get(targetIndex);

                            if (__viewData != null) {
                                Class clazz = null;

                                try {
                                    clazz = Class.forName("com.obvoza.zen.ui.activity." + __viewData.getSbid());
                                    // AddViewList replaces the stored entry at its position, so
                                    // the stored activity reference becomes whatever the new data
                                    // carries until UpdateViewActivity sets it again.
                                    this.AddViewList(viewData);

                                    Intent intent = new Intent(this.currentActivity, clazz);
                                    this.currentActivity.startActivity(intent);

                                    this.setDismissAnimation(this.getCurrentAnimated());
                                    this.sendNotification(sbid + "_open", viewData);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (closeList.size() > 0) {
                            // Example: stack [A, B, C] and open A collects [B, C] and removes C
                            // then B, each sending its "_close" and moving currentActivity down
                            // one entry.
                            for (int i = closeList.size() - 1; i >= 0; i--) {
                                this.removeView(closeList.get(i));
                            }
                        }
                    }
                } else {
                    Class clazz = null;

                    try {
                        clazz = Class.forName("com.obvoza.zen.ui.activity." + sbid);
                        // The entry is added before startActivity, so it already exists when the
                        // new activity starts and calls UpdateViewActivity or GetViewData.
                        this.AddViewList(viewData);

                        Intent intent = new Intent(this.currentActivity, clazz);
                        this.currentActivity.startActivity(intent);

                        this.setAnimation(animation);
                        this.sendNotification(sbid + "_open", viewData);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Removes one entry from the stack and moves currentActivity to the entry below: to the root
     * activity when the bottom entry is removed, and unchanged when the entry below has no
     * activity yet. sbid plus "_close" is sent even when the sbid is not in the stack; an empty
     * sbid does nothing.
     */
    private void removeView(String sbid) {
        if (!sbid.isEmpty()) {
            if ((viewList != null) &&
                    (viewList.size() > 0)) {
                int targetIndex = -1;

                for (int i = 0; i < viewList.size(); i++) {
                    if ((viewList.get(i) != null) &&
                            (!viewList.get(i).getSbid().isEmpty()) &&
                            (viewList.get(i).getSbid().equals(sbid))) {
                        targetIndex = i;
                        break;
                    }
                }

                if (targetIndex >= 0) {
                    if (targetIndex == 0) {
                        this.currentActivity = this.rootActivity();
                    } else if ((viewList.get(targetIndex - 1) != null) &&
                            (viewList.get(targetIndex - 1).getActivity() != null)) {
                        this.currentActivity = viewList.get(targetIndex - 1).getActivity();
                    }

                    viewList.remove(targetIndex);
                }
            }

            this.sendNotification(sbid + "_close");
        }
    }

    /**
     * Body is a String sbid; ignored while either loading flag is set or the body is null. The
     * target and every entry above it have their activities finished and are then removed from the
     * top down. Example: stack [A, B, C] and close B finishes B and C, then removeView(C) and
     * removeView(B) send "C_close" and "B_close" and leave currentActivity on A's activity.
     */
    private boolean closeView(Object body) {
        if ((this.isUiLoading == false) &&
                ((this.isApiLoading == false)) &&
                (body != null)) {
            ApiUtil.GetSingleInstance().RemoveQueueAll();

            String sbid = (String)body;

            if (!sbid.isEmpty()) {
                int targetIndex = -1;
                boolean isExist = false;

                if ((viewList != null) &&
                        (viewList.size() > 0)) {
                    for (int i = 0; i < viewList.size(); i++) {
                        if ((viewList.get(i) != null) &&
                                (!viewList.get(i).getSbid().isEmpty()) &&
                                (viewList.get(i).getSbid().equals(sbid))) {
                            targetIndex = i;
                            isExist = true;
                            break;
                        }
                    }
                }

                if (isExist) {
                    List<String> closeList = new ArrayList<>();

                    for (int i = targetIndex; i < viewList.size(); i++) {
                        if ((viewList.get(i) != null) &&
                                (!viewList.get(i).getSbid().isEmpty())) {
                            final String _sbid = viewList.get(i).getSbid();
                            final Activity activity = viewList.get(i).getActivity();

                            if (activity != null) {
                                activity.finish();
                            }

                            closeList.add(_sbid);
                        }
                    }

                    if (targetIndex > -1) {
                        if ((targetIndex - 1 >= 0) &&
                                (viewList.get(targetIndex) != null) &&
                                (!viewList.get(targetIndex).getSbid().isEmpty()) &&
                                (viewList.get(targetIndex).getSbid().equals(sbid))) {
                            m_ViewManager.m_ViewData __viewData
                                    = (m_ViewManager.m_ViewData)viewList.get(targetIndex);

                            if (__viewData != null) {
                                m_ViewManager.m_ViewData _viewData
                                    = (m_ViewManager.m_ViewData)viewList.get(targetIndex - 1);

                                if (_viewData != null) {
                                    this.setDismissAnimation(_viewData.getAnimation());
                                    this.sendNotification(_viewData.getSbid() + "_open", _viewData);
                                }
                            }
                        }
                    }

                    if (closeList.size() > 0) {
                        for (int i = closeList.size() - 1; i >= 0; i--) {
                            this.removeView(closeList.get(i));
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Removes the first sub entry with the given sbid and sends no notification; ignored while
     * either loading flag is set, for a null body or for an empty sbid.
     */
    private boolean closeSubView(Object body) {
        if ((this.isUiLoading == false) &&
                ((this.isApiLoading == false)) &&
                (body != null)) {
            ApiUtil.GetSingleInstance().RemoveQueueAll();

            String sbid = (String)body;

            if (!sbid.isEmpty()) {
                int targetIndex = -1;
                boolean isExist = false;

                if ((this.subViewList != null) &&
                        (this.subViewList.size() > 0)) {
                    for (int i = 0; i < this.subViewList.size(); i++) {
                        if ((this.subViewList.get(i) != null) &&
                                (!this.subViewList.get(i).getSbid().isEmpty()) &&
                                (this.subViewList.get(i).getSbid().equals(sbid))) {
                            targetIndex = i;
                            isExist = true;
                            break;
                        }
                    }
                }

                if (isExist) {
                    if (targetIndex >= 0) {
                        this.subViewList.remove(targetIndex);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Leaves subViewList unchanged; sub entries are added through the public AddSubViewList.
     */
    private boolean openSubView(Object body) {
        return true;
    }

    /**
     * Maps a direction to an enter and exit animation pair for the next transition on
     * currentActivity: "left" pairs amin_left_in with amin_right_out, "bottom" pairs
     * amin_bottom_in with amin_top_out, and "none" turns the transition off with 0 and 0. An empty
     * or unknown direction leaves the platform default.
     */
    private void setAnimation(String animation) {
        switch (animation) {
            case "left":
                this.currentActivity.overridePendingTransition(R.anim.amin_left_in, R.anim.amin_right_out);
                break;
            case "right":
                this.currentActivity.overridePendingTransition(R.anim.amin_right_in, R.anim.amin_left_out);
                break;
            case "top":
                this.currentActivity.overridePendingTransition(R.anim.amin_top_in, R.anim.amin_bottom_out);
                break;
            case "bottom":
                this.currentActivity.overridePendingTransition(R.anim.amin_bottom_in, R.anim.amin_top_out);
                break;
            case "none":
                this.currentActivity.overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the reverse pair of setAnimation so closing mirrors opening; for example a screen
     * opened with "left" (left in, right out) is dismissed with right in and left out.
     */
    private void setDismissAnimation(String animation) {
        switch (animation) {
            case "left":
                this.currentActivity.overridePendingTransition(R.anim.amin_right_in, R.anim.amin_left_out);
                break;
            case "right":
                this.currentActivity.overridePendingTransition(R.anim.amin_left_in, R.anim.amin_right_out);
                break;
            case "top":
                this.currentActivity.overridePendingTransition(R.anim.amin_bottom_in, R.anim.amin_top_out);
                break;
            case "bottom":
                this.currentActivity.overridePendingTransition(R.anim.amin_top_in, R.anim.amin_bottom_out);
                break;
            case "none":
                this.currentActivity.overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Scans the whole stack and keeps the last entry whose activity is currentActivity, returning
     * its animation; when none matches it returns an empty string, which makes setDismissAnimation
     * do nothing.
     */
    private String getCurrentAnimated() {
        String animation = "";

        if ((viewList != null) &&
                (viewList.size() > 0)) {
            for (int i = 0; i < viewList.size(); i++) {
                if ((viewList.get(i) != null) &&
                        (viewList.get(i).getActivity() != null) &&
                        (viewList.get(i).getActivity() == this.currentActivity)) {
                    animation = viewList.get(i).getAnimation();
                }
            }
        }

        return animation;
    }

    /**
     * Static lookup of the first entry with the given sbid; returns null when the stack is null,
     * the sbid is empty or no entry matches.
     */
    public static m_ViewManager.m_ViewData GetViewData(String sbid)
    {
        if ((viewList != null) &&
                (!sbid.isEmpty()) &&
                (viewList.size() > 0)) {
            for (int i = 0; i < viewList.size(); i++) {
                if ((viewList.get(i) != null) &&
                        (viewList.get(i).getSbid().equals(sbid))) {
                    return viewList.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Adds or replaces by sbid: an existing entry is overwritten at its position, otherwise the
     * data is appended as the new top. Example: [A, B] plus a new A gives [A', B], plus C gives
     * [A, B, C]. A null stack ignores the call.
     */
    public void AddViewList(m_ViewManager.m_ViewData viewData)
    {
        if (viewList != null) {
            if ((viewList.size() > 0)) {
                for (int i = 0; i < viewList.size(); i++) {
                    if ((viewList.get(i) != null) &&
                            (viewList.get(i).getSbid().equals(viewData.getSbid()))) {
                        viewList.set(i, viewData);
                        return;
                    }
                }
            }

            viewList.add(viewData);
        }
    }

    /**
     * Attaches the started activity to its stack entry so finishing, going back and removeView can
     * later find it; the entry object itself is changed, and only the first match is updated.
     */
    public void UpdateViewActivity(String sbid, Activity activity) {
        if ((viewList != null) &&
                (!sbid.isEmpty()) &&
                (viewList.size() > 0)) {
            for (int i = 0; i < viewList.size(); i++) {
                if ((viewList.get(i) != null) &&
                        (viewList.get(i).getSbid().equals(sbid))) {
                    m_ViewManager.m_ViewData viewData = viewList.get(i);
                    viewData.setActivity(activity);

                    viewList.set(i, viewData);
                    break;
                }
            }
        }
    }

    /**
     * Same add-or-replace by sbid as AddViewList, applied to the sub-view list.
     */
    public void AddSubViewList(m_ViewManager.m_ViewData viewData)
    {
        if (this.subViewList != null) {
            if ((this.subViewList.size() > 0)) {
                for (int i = 0; i < this.subViewList.size(); i++) {
                    if ((this.subViewList.get(i) != null) &&
                            (this.subViewList.get(i).getSbid().equals(viewData.getSbid()))) {
                        this.subViewList.set(i, viewData);
                        return;
                    }
                }
            }

            this.subViewList.add(viewData);
        }
    }

    /**
     * Removes only the first sub entry whose sbid matches the given data; a missing sbid leaves
     * the list unchanged.
     */
    public void RemoveSubView(m_ViewManager.m_ViewData viewData)
    {
        if (this.subViewList != null) {
            int targetIndex = -1;
            boolean isExist = false;

            if ((this.subViewList != null) &&
                    (this.subViewList.size() > 0)) {
                for (int i = 0; i < this.subViewList.size(); i++) {
                    if ((this.subViewList.get(i) != null) &&
                            (this.subViewList.get(i).getSbid().equals(viewData.getSbid()))) {
                        targetIndex = i;
                        isExist = true;
                        break;
                    }
                }
            }

            if (isExist) {
                if (targetIndex >= 0) {
                    this.subViewList.remove(targetIndex);
                }
            }
        }
    }

    /**
     * The mediator's view component must be an a_ViewManager, otherwise this cast throws
     * ClassCastException.
     */
    public a_ViewManager rootActivity() {
        return (a_ViewManager)this.viewComponent;
    }

    public Activity GetCurrentActivity()
    {
        return this.currentActivity;
    }

    /**
     * Changes only this field; GlobalData.CURRENT_ACTIVITY is set only by startup.
     */
    public void SetCurrentActivity(Activity activity)
    {
        this.currentActivity = activity;
    }

    /**
     * Pops the last sub entry unless its sbid is "_open_search", which is kept; ignored while
     * either loading flag is set or the list is empty or null.
     */
    private void closeSubView() {
        if ((this.isUiLoading == false) &&
                (this.isApiLoading == false) &&
                (this.subViewList != null) &&
                (this.subViewList.size() > 0)) {
            if (this.subViewList.get(this.subViewList.size() - 1).getSbid().equals("_open_search")) {
                return;
            }

            this.subViewList.remove(this.subViewList.size() - 1);
        }
    }

    /**
     * On a reply with no error code, passes the "androidpublisher" object from rt to
     * InsertProductHistory; a reply with an error code is ignored, and a missing key is caught and
     * printed.
     */
    private void checkOldReceiptResult(Object body) {
        if (body != null) {
            ApiModel apiModel = (ApiModel)body;
            if (apiModel != null) {
                if (!apiModel.error_code.isEmpty()) {

                } else {
                    try {
                        JSONObject rt = apiModel.rt.getJSONObject("androidpublisher");
                        this.InsertProductHistory(rt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Converts the subscription's start and expiry millisecond strings to "yyyy-MM-dd HH:mm:ss" in
     * the device's default time zone and reports an auto-renewing purchase with the product_number
     * held from the purchase query. Example: expiryTimeMillis "86400000" becomes "1970-01-02
     * 00:00:00" in a UTC zone.
     */
    private void InsertProductHistory(JSONObject object) {
        try {
            String startTimeStr = JObjectUtil.GetString(object, "startTimeMillis");
            String endTimeStr = JObjectUtil.GetString(object, "expiryTimeMillis");
            Boolean is_auto_renew = false;
            if (object.has("autoRenewing")) {
                if ((Boolean) object.get("autoRenewing")) {
                    is_auto_renew = true;
                }
            }
            String order_no = JObjectUtil.GetString(object, "orderId");
            Integer cancel_reason = null;
            if (object.has("cancelReason")) {
                cancel_reason = (Integer) object.get("cancelReason");
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String start_time = sdf.format(new java.util.Date(Long.parseLong(startTimeStr)));
            String end_time = sdf.format(new java.util.Date(Long.parseLong(endTimeStr)));

            // Returns before saving or sending anything when autoRenewing is missing or false, so
            // only auto-renewing subscriptions are stored and reported.
            if (!is_auto_renew) {
                return;
            }

            if (is_auto_renew) {
                // The expiry is stored as the formatted date string, not in milliseconds, even
                // though the key says millis.
                ApplicationState.getInstance(this.currentActivity).saveData("expiryTimeMillis", end_time);
            }
            if (is_auto_renew) {
                ApplicationState.getInstance(this.currentActivity).saveData("autoRenewing", "Y");
            } else {
                ApplicationState.getInstance(this.currentActivity).saveData("autoRenewing", "N");
            }

            JSONObject data = new JSONObject();
            data.put("uid", GlobalData.UID()).
                    put("order_no", order_no).
                    put("device", "android").
                    put("start_time", start_time).
                    put("end_time", end_time).
                    put("iap_type", "subscription").
                    put("product_number", this.product_number).
                    put("auto_renew", is_auto_renew + "");

            // The request type here is "a_ViewManager_insert_product_history", and auto_renew is
            // sent as the text "true".
            this.sendNotification("_general_result", data, "a_ViewManager_insert_product_history");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects a BillingClient whose purchase listener does nothing and, once setup reports OK,
     * asks for the subscription purchase history and passes the records to
     * queryPurchaseHistoryAsync. A setup result other than OK or a service disconnect does
     * nothing, so no receipt check follows.
     */
    private void getPurchaseToken() {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            }
        };

        final BillingClient billingClient = BillingClient.newBuilder(this.currentActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        BillingClientStateListener listener = new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d("xxx", "OK");

                    billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(), new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List list) {
                            v_ViewManager.this.queryPurchaseHistoryAsync(list);
                        }
                    });
                }
            }
            public void onBillingServiceDisconnected() {
            }
        };
        billingClient.startConnection(listener);
    }

    /**
     * Picks the record with the largest purchaseTime; ties keep the earlier index, and a record
     * whose JSON fails to parse counts as time 0. If no time exceeds 0, index 0 is used. It sets
     * product_number and sends the receipt check with the package name, product id and purchase
     * token; that reply goes to checkOldReceiptResult and then InsertProductHistory, which reads
     * the product_number set here.
     */
    private void queryPurchaseHistoryAsync(List<PurchaseHistoryRecord> list) {
        if ((list != null) && (list.size() > 0)) {
            // 取出時間最新的一筆訂單
            long nMaxTime = 0;
            int nIdx = 0;

            for (int i=0; i<list.size(); i++) {
                try {
                    JSONObject receipt = new JSONObject(list.get(i).getOriginalJson());
                    Long purchaseTime = 0L;
                    if (receipt.has("purchaseTime")) {
                        purchaseTime = (Long)receipt.get("purchaseTime");
                    }

                    if (purchaseTime > nMaxTime) {
                        nMaxTime = purchaseTime;
                        nIdx = i;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                JSONObject receipt = new JSONObject(list.get(nIdx).getOriginalJson());

                if (receipt.has("productId")) {
                    this.product_number = receipt.getString("productId");
                }
                // A record without purchaseToken sends an empty token rather than skipping the
                // check.
                String purchaseToken = "";
                if (receipt.has("purchaseToken")) {
                    purchaseToken = receipt.getString("purchaseToken");
                }

                JSONObject data = new JSONObject().put("aid", this.currentActivity.getPackageName())
                        .put("pid", this.product_number)
                        .put("ptoken", purchaseToken);

                sendNotification("_general_result", data, "a_ViewManager_check_order_receipt");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void InsertProductHistoryResult(Object body) {

    }

    private void updateDailyLearnTimeByMinuteResult(Object body) {

    }

}
