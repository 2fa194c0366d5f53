/*
 * Runs the launch screen: it starts analytics, configures the two API clients and the installation
 * id, then starts and binds the messaging and media services. When the network is up it fetches a
 * Firebase messaging token, and only after getting a non-empty one does it hand control to
 * UIFacade.Startup on the UI thread. Without network, or after three failed or empty token
 * results, it shows the offline alert and never starts up. On request, checkVersion reads the
 * store page on a worker thread and, if the scraped version differs from the installed one, shows
 * an update dialog. The back key does nothing here.
 */
package com.obvoza.zen.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.appsflyer.AppsFlyerLib;
import com.berwin.cocoadialog.CocoaDialog;
import com.berwin.cocoadialog.CocoaDialogAction;
import com.berwin.cocoadialog.CocoaDialogActionStyle;
import com.berwin.cocoadialog.CocoaDialogStyle;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obvoza.restapisdk.RestApiUtil;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.ol.apisdk.ApiUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.FCMService;
import org.obvoza.utils.InstallationUtil;
import org.obvoza.utils.MusicPlayer.MediaService;
import org.obvoza.utils.MusicPlayer.MusicBinder;

public class a_ViewManager extends BaseActivity {
    /**
     * Kept so the update dialog, which is built inside a posted lambda, has this activity as its
     * context.
     */
    private Activity _activity;

    /**
     * Written by the worker thread in checkVersion. If no matching row or no non-empty value is
     * found it keeps its last value, which is empty at first, and an empty value never matches a
     * real installed version name.
     */
    private String version = "";

    // FCM token retry count
    private int _tokenRetryCount;
    // retry count max
    private static final int _RETRY_COUNT_MAX = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x_view_manager);

        AppsFlyerLib.getInstance().start(this);

        // Reset on every creation so each new instance gets the full set of token attempts.
        _tokenRetryCount = 0;

        _activity = this;

        /**
         * 如果程式被系統強制關閉，即 savedInstanceState 不為 null，則重新發送 Session 資料
         */
        if (savedInstanceState != null) {
            sendSessionData(); //重新發送 Session 資料
        }

        //set show EDM
        ApplicationState.getInstance(this).saveData("isShowEdm", "Y");

        //計算簽章的 SHA 雜湊
        try {
            PackageInfo info;
            info = getPackageManager().getPackageInfo("com.obvoza.zen", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Api initial
        ApiUtil.GetSingleInstance()
                .SetTimeOutSeconds(60)
                .SetIsShowLog(GlobalData.IS_DEBUG)
                .SetIsShowDownloadLog(GlobalData.IS_DEBUG)
                .SetLanguage(GlobalData.DEFAULT_LANGUAGE())
                .SetTag(GlobalData.API_TAG)
                .SetObjectId(InstallationUtil.id(this))
                .SetSingleServerIp(getResources().getString(R.string.domain));

        // Object id initial
        GlobalData.OBJECT_ID(InstallationUtil.id(this));

        // RestApi initial
        RestApiUtil.GetInstance()
                .SetServerIp(getResources().getString(R.string.restapi_domain))
                .SetProtocol(getResources().getString(R.string.restapi_protocol))
                .SetToken("")
                .SetIsShowLog(GlobalData.IS_DEBUG);

        // check network
        if (checkNetwork()) {
            // Startup happens only through the token callback, so with no network the app stops at
            // the offline alert.
            getToken();
        } else {
            offlineAlert();
        }

        // FCM service
        Intent intentFCM = new Intent(this, FCMService.class);
        // Started as well as bound, so the service can keep running after the binding ends; the
        // connection callbacks below do nothing.
        startService(intentFCM);
        ServiceConnection sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };
        bindService(intentFCM, sc, BIND_AUTO_CREATE);

        //create media service
        CreateMediaService();

        /**
         * 當專案被放到最背景時，如果之後有通知的話會啟動，但不是 CLEAR_TOP 又會再開一個，故當識別已經到背景了，
         * 則將此Activity 銷毀話
         */
        try {
            // This check runs after all setup, so a duplicate instance still starts and binds both
            // services before it finishes.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Media service
     */
    private void CreateMediaService() {
        // Binds the player service and publishes its binder and component name through GlobalData
        // so other screens can reach it.
        Intent call = new Intent(this, MediaService.class);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binding is asynchronous, so GlobalData holds these values only after this
                // callback runs, not when onCreate returns.
                GlobalData.MUSIC_BINDER = (MusicBinder) service;
                GlobalData.COMPONENT_NAME = name;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(call, connection, BIND_AUTO_CREATE);
        // Binding with BIND_AUTO_CREATE creates the service. startService then keeps it alive
        // beyond this binding.
        startService(call);
    }

    private void startup(){
        // Posted to the main thread so UIFacade.Startup always runs there, whatever thread the
        // token callback uses.
        runOnUiThread(() -> {
            UIFacade.GetInstance().Startup(a_ViewManager.this);
        });
    }

    //Google FCM get Token
    private void getToken() {
        // With a maximum of 3, attempts run at counts 0, 1 and 2. A fourth call sees 3, resets the
        // count and shows the offline alert instead of retrying.
        if (_tokenRetryCount < _RETRY_COUNT_MAX) {
            // The topic subscription is repeated on every attempt, including retries.
            FirebaseMessaging.getInstance().subscribeToTopic("zen");

            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            // An unsuccessful task, a null token and an empty token all count as a
                            // failure and trigger another attempt through recursion.
                            if (!task.isSuccessful() || task.getResult() == null || task.getResult().isEmpty()) {
                                _tokenRetryCount++;
                                getToken();
                            } else {
                                // Reset on success so any later call starts again with full
                                // retries.
                                _tokenRetryCount = 0;

                                // The token is stored before startup so UIFacade can read it once
                                // it starts.
                                GlobalData.TOKEN(task.getResult());

                                startup();
                            }
                        })
                        .addOnFailureListener(e -> e.printStackTrace());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            _tokenRetryCount = 0;
            offlineAlert();
        }
    }

    /**
     * Left empty so the back key cannot close the launch screen.
     */
    @Override
    public void onBackPressed() {
        //取消 Back 鍵功能
    }

    /**
     * 檢查版本更新
     */
    //應用程式會到google play商店獲取版本號
    public void checkVersion() {
        // The page download runs on a new thread because Android does not allow network I/O on the
        // main thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The locale parameter is fixed because the row is found below by comparing
                    // its title to a literal string.
                    URL url = new URL("https://play.google.com/store/apps/details?id=com.obvoza.zen&hl=zh_TW");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    InputStreamReader isr = new InputStreamReader(con.getInputStream(), "utf-8");
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder page = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which is enough for HTML parsing.
                    while ((line = br.readLine()) != null) {
                        page.append(line);
                    }

                    org.jsoup.nodes.Document doc = Jsoup.parse(page.toString());
                    // Each matched div is one info row. Its title is in div.BgcNfc and its values
                    // are in span.htlgb.
                    Elements version_info = doc.select("div.hAyfc");

                    for (Element vi : version_info) {
                        Element version_Title_element = vi.select("div.BgcNfc").first();
                        Elements version_Text_elements = vi.select("span.htlgb");

                        String version_Title = null;
                        if (version_Title_element != null)
                            version_Title = version_Title_element.ownText();//get version title


                        // Only the row whose title equals the literal is used, and the outer loop
                        // stops after it.
                        if (version_Title != null && version_Title.equals("目前版本")) {

                            // Takes the first non-empty span text. If every span is empty, version
                            // ends up empty.
                            for (Element item : version_Text_elements) {
                                version = item.ownText();//get version code
                                if (!version.isEmpty())//抓到非空的版本號為止
                                    break;
                            }
                            break;
                        }
                    }

                    String mVersion_name = getVersionName();

                    //版本相同則不提醒
                    if (!mVersion_name.equals("") && mVersion_name.equals(version)) {
                        return;
                    }
                    // Called from the worker thread; showAlert posts itself to the UI thread.
                    showAlert(version);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Returns the installed versionName, or an empty string on any failure, which makes
     * checkVersion always show the alert.
     */
    private String getVersionName() {
        PackageManager packageManager = getPackageManager();
        String version_name = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version_name = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            version_name = "";
        }

        return version_name;
    }

    //showAlert 跳出更新提醒
    private void showAlert(String version) {
        // Posted with runOnUiThread because showAlert is called from the checkVersion worker
        // thread.
        runOnUiThread(() -> new CocoaDialog.Builder(
                _activity, CocoaDialogStyle.alert).setTitle("更新提醒")
                .setMessage("進行版本更新，可使用APP最新功能")
                .addAction(new CocoaDialogAction("立即更新", CocoaDialogActionStyle.normal, Color.rgb(75, 200, 174), new CocoaDialogAction.OnClickListener() {
                    @Override
                    public void onClick(CocoaDialog cocoaDialog) {
                        // The update action opens a fixed link through ACTION_VIEW, so the system
                        // picks the app that handles it.
                        Uri uri = Uri.parse("https://update.example/app");

                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                })).build().show());
    }

    //發送 Online Session
    private void sendSessionData() {
        // Sends a notification with no payload. Whatever handles this name through UIFacade
        // resends the session data.
        UIFacade.getInstance().sendNotification("a_WebView_send_session_data", null);
    }

}
