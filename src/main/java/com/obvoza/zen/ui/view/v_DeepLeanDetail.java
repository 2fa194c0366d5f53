/*
 * Runs a course detail screen as a notification mediator: registration reads the product id from
 * the view data, builds the views, the embedded web page, an ExoPlayer and in-app billing, then
 * sends a detail request whose answer comes back through handleNotification. Each request goes out
 * as "a_DeepLearnDetail_general_result" carrying a target action name, and its reply returns as
 * the matching "_result" notification, so every remote step is split into a send method and a
 * result method. The detail result fills the model, picks the buy button state, starts the video
 * token and image fetch chains, and wires related products. A completed store purchase flows
 * through an order lookup and a purchase record and ends by fetching the detail again so the
 * button reflects the new state. The model, ptid, buyStatues, the image counters and the
 * fullscreen flags are shared between these callbacks.
 */
package com.obvoza.zen.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.berwin.cocoadialog.CocoaDialog;
import com.berwin.cocoadialog.CocoaDialogAction;
import com.berwin.cocoadialog.CocoaDialogActionStyle;
import com.berwin.cocoadialog.CocoaDialogStyle;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.model.m_DeepLearnDetail;
import com.obvoza.zen.ui.model.m_ViewManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.BitmapUtil;
import org.obvoza.utils.CustomHtmlTag.CustomText;
import org.obvoza.utils.JObjectUtil;
import org.obvoza.utils.WebCacheUtil;
import org.obvoza.utils.iab.IabHandler;
import org.obvoza.utils.iab.IabUtil;
import org.obvoza.utils.iab.IabUtilMode;
import org.obvoza.utils.webview.VideoEnabledWebChromeClient;
import org.obvoza.utils.webview.VideoEnabledWebView;
import org.puremvc.java.interfaces.INotification;

/**
 * Besides mediating notifications, the class receives billing callbacks as the IabHandler and is
 * exposed to the page's JavaScript as the "android" object, so its public methods can be reached
 * from three different sources.
 */
public class v_DeepLeanDetail extends BaseView implements IabHandler {
    /**
     * Looked up by mediator name in the constructor; InitView may swap its JSON for a decoded
     * copy, and openMyCustomDetail and the login prompt reuse whatever it holds at that time.
     */
    private m_ViewManager.m_ViewData m_viewData;
    private m_DeepLearnDetail model;
    private ImageView ivBack;
    private NestedScrollView scrollView;
    private ImageView ivProduct1;
    private ImageView ivProduct2;
    private ImageView ivProduct3;
    private ImageView ivProduct4;
    private TextView tvProduct1;
    private TextView tvProduct2;
    private TextView tvProduct3;
    private TextView tvProduct4;
    private TextView tvTitle;
    private TextView tvProductMode;
    private TextView tvProductDescription;
    private TextView tvLessons;
    private TextView tvPrice;
    private ImageView ivTeacher;
    private View VideoPlayer;
    private TextView tvNotice;
    private ImageView ivBuy;
    /**
     * Empty until InitView finds a "ptid" entry; getDeepLearnDetailResult replaces it with the
     * server's value, and every later request and web page URL uses the current value.
     */
    private String ptid = "";
    /**
     * Set only in onProductPurchased, as the model price times 1000000 in text form, for example
     * "990" becomes "990000000"; it stays empty if no purchase happened on this screen.
     */
    private String price = "";
    /**
     * Copied from the detail record and used as the product id for the store purchase, so a
     * purchase before the first detail result would pass an empty string.
     */
    private String productNumber = "";
    private ImageView imageView6;
    private ImageView imageView9;
    private ImageView imageView10;
    private ImageView imageView11;
    private ImageView ivBanner;
    /**
     * Counters for the sequential image fetch chain in getImageResult: position 0 is the banner
     * and positions 1 to 4 are the related product slots; both are reset on every detail result.
     */
    private int getImagePosition = 0;
    private int getImageTotal = 0;
    private PlayerView playerView;
    private ExoPlayer player;
    /**
     * Guards enterFullScreen and exitFullScreen so a repeated call with the same state does
     * nothing.
     */
    private boolean isFullScreen = false;
    /**
     * True only after onBillingConnected reports success; initIab resets it and a failed
     * initialization clears it.
     */
    private boolean _isReadyIab;
    View includeFooter;

    /**
     * Three button states chosen in getDeepLearnDetailResult; anything other than isBuy or isFree
     * makes the buy button start a store purchase.
     */
    private final int isBuy = 0;
    private final int isFree = 1;
    private final int isNone = 2;
    private int buyStatues = isNone;
    /**
     * Action codes passed to showCommonAlert to decide what its main button does.
     */
    private final int CHECK_LOGIN = 1;
    private final int SHOW_FREE_PRODUCT = 2;
    /**
     * Layout values saved by extendedVideo before fullscreen and restored by resetVideoView; they
     * stay zero until the first fullscreen entry.
     */
    private int defaultVideoHeight = 0;
    private int defaultTopMargin = 0;

    /**
     * The view data is fetched here, before registration, so InitView can read ptid from it.
     */
    public v_DeepLeanDetail(String name, Object component) {
        super(name, component);
        m_viewData = v_ViewManager.GetViewData(name);
    }

    @Override
    public String[] listNotificationInterests() {
        // Each name here that has a case in handleNotification is dispatched to one handler; the
        // "_result" names carry the replies to requests this class sends.
        return new String[]{
                "a_DeepLearnDetail_register",
                "a_DeepLearnDetail_open",
                "a_DeepLearnDetail_close",
                "a_DeepLearnDetail_create",
                "a_DeepLearnDetail_back",
                "a_DeepLearnDetail_exit_fullscreen",
                "a_DeepLearnDetail_get_video_token_result",
                "a_DeepLearnDetail_on_resume",
                "a_DeepLearnDetail_on_pause",
                "a_DeepLearnDetail_get_deep_learn_detail_result",
                "a_DeepLearnDetail_get_teacher_image_result",
                "a_DeepLearnDetail_get_image_result",
                "a_DeepLearnDetail_insert_product_history_free_result",
                "a_DeepLearnDetail_post_history_event_product_list_result",
                "a_DeepLearnDetail_google_play_order_get_products_result",
                "a_DeepLearnDetail_post_history_user_product_result"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        // Body types differ per name: open, close and back forward the raw body, while the result
        // names expect a RestApiModel and ignore anything else.
        switch (notification.getName()) {
            case "a_DeepLearnDetail_register":
                super.registerView(notification.getBody());
                break;
            case "a_DeepLearnDetail_open":
                super.OpenView(notification.getBody(), "a_DeepLearnDetail", getActivity());
                break;
            case "a_DeepLearnDetail_close":
                CloseView(notification.getBody(), "a_DeepLearnDetail");
                break;
            case "a_DeepLearnDetail_back":
                BackView(notification.getBody(), "a_DeepLearnDetail", getActivity());
                break;
            case "a_DeepLearnDetail_exit_fullscreen":
                exitFullScreen();
                break;
            case "a_DeepLearnDetail_get_video_token_result":
                getVideoTokenResult(notification.getBody());
                break;
            case "a_DeepLearnDetail_on_resume":
                onResume();
                break;
            case "a_DeepLearnDetail_on_pause":
                onPause();
                break;
            case "a_DeepLearnDetail_get_deep_learn_detail_result":
                getDeepLearnDetailResult(notification.getBody());
                break;
            case "a_DeepLearnDetail_get_teacher_image_result":
                getTeacherImageResult(notification.getBody());
                break;
            case "a_DeepLearnDetail_get_image_result":
                getImageResult(notification.getBody());
                break;
            case "a_DeepLearnDetail_insert_product_history_free_result":
                getFreeProductResult(notification.getBody());
                break;
            // The view event log needs no screen update, so its reply is consumed with no action.
            case "a_DeepLearnDetail_post_history_event_product_list_result":
                break;
            case "a_DeepLearnDetail_google_play_order_get_products_result":
                googlePlayOrderGetProductsResult(notification.getBody());
                break;
            case "a_DeepLearnDetail_post_history_user_product_result":
                postHistoryUserProductResult(notification.getBody());
                break;
        }
    }

    /**
     * Final step of the purchase chain; with an empty error_code it refetches the detail so the
     * server's isBuy flag updates buyStatues and the button image.
     */
    private void postHistoryUserProductResult(Object body) {
        if (body != null) {
            if (body instanceof RestApiModel) {
                RestApiModel restApiModel = (RestApiModel) body;
                if (restApiModel != null && restApiModel.data != null) {
                    String error_code = JObjectUtil.GetString(restApiModel.data, "error_code");
                    String error_message = JObjectUtil.GetString(restApiModel.data, "error_message");
                    if (error_code.isEmpty()) {
                        getDeepLearnDetail(ptid);
                    }
                }
            }
        }
    }

    /**
     * Second step of the purchase chain: it turns the store order details into the purchase record
     * request sent as "a_DeepLearnDetail_post_history_user_product".
     */
    private void googlePlayOrderGetProductsResult(Object body) {
        if (body != null) {
            if (body instanceof RestApiModel) {
                RestApiModel restApiModel = (RestApiModel) body;
                if (restApiModel != null && restApiModel.data != null) {
                    String error_code = JObjectUtil.GetString(restApiModel.data, "error_code");
                    String error_message = JObjectUtil.GetString(restApiModel.data, "error_message");
                    if (error_code.isEmpty()) {
                        String purchaseTimeMillis = JObjectUtil.GetString(restApiModel.data, "purchaseTimeMillis");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(Long.parseLong(purchaseTimeMillis));
                        // Calendar.MONTH counts from zero, hence the plus one; fields are not zero
                        // padded, so a March purchase at 9:07:03 gives month 3 and a time of
                        // "9:7:3".
                        String purchaseDate = String.format(Locale.TAIWAN, "%s-%s-%s %s:%s:%s", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                        String orderId = JObjectUtil.GetString(restApiModel.data, "orderId");
                        try {
                            // The record is sent as a buyout with a fixed far expiry, using the
                            // price computed in onProductPurchased and the ptid of the product
                            // shown.
                            sendNotification("a_DeepLearnDetail_general_result",
                                    new JSONObject()
                                            .put("uid", GlobalData.UID())
                                            .put("token", GlobalData.TOKEN())
                                            .put("device", "android")
                                            .put("price", price)
                                            .put("ptid", ptid)
                                            .put("iapType", "buyout")
                                            .put("order_no", orderId)
                                            .put("purchaseDate", purchaseDate)
                                            .put("expiresDate", "9999-12-31 23:59:59")
                                    , "a_DeepLearnDetail_post_history_user_product");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * InitView runs before CreateView because it sets ptid, which CreateView uses for the web page
     * URL and the first requests; CreateView is skipped when InitView returns false.
     */
    @Override
    public void onRegister() {
        super.registerView(viewComponent);
        super.OpenView(m_viewData, mediatorName, getActivity());
        if (InitView(getActivity())) {
            CreateView(getActivity());
        }
    }

    /**
     * Returns the base result unchanged; the body only prepares ptid and possibly swaps the view
     * data.
     */
    @Override
    public boolean InitView(Object view) {
        if (m_viewData != null) {
            if (m_viewData.getData() != null) {
                try {
                    if (m_viewData.getData().has("type") && m_viewData.getData().getString("type").equals("back") && m_viewData.getData().has("backUrl")) {
                        // A "back" entry carries its previous state as Base64 text of a JSON
                        // object, and that object replaces the view data so ptid is read from the
                        // restored state.
                        String backUrlBase64 = new String(Base64.decode(m_viewData.getData().getString("backUrl"), Base64.NO_WRAP), StandardCharsets.UTF_8);
                        JSONObject jo = new JSONObject(backUrlBase64);
                        m_viewData.setData(jo);
                    }
                    if (m_viewData.getData().has("ptid")) {
                        // ptid may arrive as text or as a number; the integer 42 becomes "42", and
                        // any other type leaves ptid empty.
                        if (m_viewData.getData().get("ptid") instanceof String) {
                            ptid = (String) m_viewData.getData().get("ptid");
                        } else if (m_viewData.getData().get("ptid") instanceof Integer) {
                            ptid = m_viewData.getData().get("ptid") + "";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return super.InitView(view);
    }

    @Override
    public boolean CreateView(Object view) {
        // Steps run in this order because initMediaPlayer needs VideoPlayer from initComponent,
        // and hideView later needs nonVideoLayout from initWebView.
        super.CreateView(view);
        // Clears the shared fullscreen flag, since a new screen always starts in portrait layout.
        GlobalData.IS_FULL_SCREEN = false;
        initComponent();
        initFooter();
        initWebView();
        initMediaPlayer();
        initIab();
        // The detail request goes first; its answer arrives later and fills the views, so until
        // then the screen shows its layout defaults.
        getDeepLearnDetail(ptid);
        postHistoryEventProductList();
        return true;
    }

    @Override
    public boolean CloseView(Object view, String name) {
        // Releases the player and finishes the activity before the mediator is removed, so no
        // playback outlives the screen.
        endActivity();
        UIFacade.GetInstance().removeMediator(name);
        return super.CloseView(view, name);
    }

    /**
     * Chooses where back leads from the view data's "type": "open" reopens the web view with the
     * same data, "back" decodes the stored state, and any other value goes to the Home route.
     */
    @Override
    public boolean BackView(Object view, String name, Activity activity) {
        if (m_viewData != null) {
            if (m_viewData.getData() != null) {
                try {
                    player.pause();
                    m_ViewManager.m_ViewData viewData = null;
                    JSONObject jsonObject;
                    // A missing "type" throws here and the outer catch skips navigation entirely.
                    String type = m_viewData.getData().getString("type");
                    if (type.equals("open")) {
                        viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", m_viewData.getData());
                    } else if (type.equals("back")) {
                        if (m_viewData.getData().has("backUrl")) {
                            String result = null;
                            try {
                                // The stored value is URL-encoded Base64 of JSON, the format
                                // openMyCustomDetail builds, so it is URL-decoded first, then
                                // Base64-decoded, then parsed.
                                result = URLDecoder.decode(m_viewData.getData().getString("backUrl"), "utf-8");
                                byte[] asBytes = result.getBytes();
                                byte[] decode = org.bouncycastle.util.encoders.Base64.decode(asBytes);
                                String myData = new String(decode);
                                jsonObject = new JSONObject(myData);
                                viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", jsonObject);
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (m_viewData.getData() != null) {
                                    if (m_viewData.getData().has("backUrl")) {
                                        jsonObject = new JSONObject(m_viewData.getData().getString("backUrl"));
                                        viewData = new m_ViewManager.m_ViewData("", "a_WebView", "none", jsonObject);
                                    }
                                }
                            }
                        }
                    } else {
                        jsonObject = new JSONObject()
                                .put("backUrl", "Home")
                                .put("mode", "vue");
                        viewData = new m_ViewManager.m_ViewData("",
                                "a_WebView",
                                "none",
                                jsonObject);
                    }
                    sendNotification("a_ViewManager_open", viewData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns false in every case, after any navigation notification has been sent.
        return false;
    }

    @Override
    public void onRemove() {
        endActivity();
    }

    /**
     * The view component is the hosting Activity; callers that use the result directly assume
     * registration has supplied it.
     */
    public Activity getActivity() {
        if (viewComponent == null) {
            return null;
        }
        return (Activity) viewComponent;
    }

    /**
     * Nulling the player after release makes onPause and setVideoPath skip it later.
     */
    private void endActivity() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onPause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Resume takes no action, so a video paused by onPause stays paused until the user plays it.
     */
    private void onResume() {
    }

    /**
     * Looks up views in the activity's content, so it must run after the layout is set; the back
     * and buy taps are wired here.
     */
    private void initComponent() {
        scrollView = getActivity().findViewById(R.id.scrollView);
        ivBanner = getActivity().findViewById(R.id.ivBanner);
        ivBack = getActivity().findViewById(R.id.ivBack);
        ivBack.setOnClickListener(onBack());
        tvTitle = getActivity().findViewById(R.id.tvTitle);
        tvProductMode = getActivity().findViewById(R.id.tvProductMode);
        tvProductDescription = getActivity().findViewById(R.id.tvProductDescription);
        tvLessons = getActivity().findViewById(R.id.tvLessons);
        tvPrice = getActivity().findViewById(R.id.tvPrice);
        ivTeacher = getActivity().findViewById(R.id.ivTeacher);
        VideoPlayer = getActivity().findViewById(R.id.VideoPlayer);
        tvNotice = getActivity().findViewById(R.id.tvNotice);
        ivBuy = getActivity().findViewById(R.id.ivBuy);
        ivBuy.setOnClickListener(onBuy());
        imageView6 = getActivity().findViewById(R.id.imageView6);
        imageView9 = getActivity().findViewById(R.id.imageView9);
        imageView10 = getActivity().findViewById(R.id.imageView10);
        imageView11 = getActivity().findViewById(R.id.imageView11);
    }

    private View.OnClickListener onBack() {
        return v -> {
            // A tap on the back icon takes the same path as the back notification, with an empty
            // body.
            BackView("", "a_DeepLearnDetail", getActivity());
        };
    }

    /**
     * A guest with an empty UID gets the prompt that opens the login view; a signed-in user's tap
     * is routed by the buyStatues value from the last detail result.
     */
    private View.OnClickListener onBuy() {
        return v -> {
            if (GlobalData.UID().equals("")) {
                String mgs = "想要體驗更多內容，立即註冊會員免費體驗三日";
                String ButtonText = "馬上註冊";
                int check_login = CHECK_LOGIN;
                showCommonAlert(mgs, ButtonText, check_login);
            } else {
                switch (buyStatues) {
                    case isBuy:
                        openMyCustomDetail();
                        break;
                    case isFree:
                        getFreeProduct();
                        break;
                    default:
                        iabPurchase();
                        break;
                }
            }
        };
    }

    /**
     * Wires the four footer tabs, each through both its icon and its label, and marks the current
     * tab by swapping its icon and text colour.
     */
    private void initFooter() {
        includeFooter = getActivity().findViewById(R.id.includeFooter);
        ImageView ivHome = includeFooter.findViewById(R.id.ivHome);
        ImageView ivDailyLearn = includeFooter.findViewById(R.id.ivDailyLearn);
        ImageView ivDeepLearn = includeFooter.findViewById(R.id.ivDeepLearn);
        ImageView ivMine = includeFooter.findViewById(R.id.ivMine);
        TextView tvHome = includeFooter.findViewById(R.id.tvHome);
        TextView tvDailyLearn = includeFooter.findViewById(R.id.tvDailyLearn);
        TextView tvDeepLearn = includeFooter.findViewById(R.id.tvDeepLearn);
        TextView tvMine = includeFooter.findViewById(R.id.tvMine);

        ivHome.setOnClickListener(onClickHome());
        tvHome.setOnClickListener(onClickHome());

        ivDailyLearn.setOnClickListener(onClickDailyLearn());
        tvDailyLearn.setOnClickListener(onClickDailyLearn());

        ivDeepLearn.setOnClickListener(onClickDeepLearn());
        tvDeepLearn.setOnClickListener(onClickDeepLearn());

        ivMine.setOnClickListener(onClickMine());
        tvMine.setOnClickListener(onClickMine());

        Glide.with(getActivity()).load(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tab_course)).into(ivDeepLearn);
        tvDeepLearn.setTextColor(getActivity().getColor(R.color.current_read_essay));
    }

    /**
     * Each footer tab opens the web view with a vue route name in "backUrl"; the four handlers
     * differ only in that route.
     */
    private View.OnClickListener onClickHome() {
        return v -> {
            try {
                m_ViewManager.m_ViewData viewData;
                viewData = new m_ViewManager.m_ViewData("",
                        "a_WebView",
                        "none",
                        new JSONObject()
                                .put("backUrl", "Home")
                                .put("mode", "vue"));
                sendNotification("a_ViewManager_open", viewData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    }

    private View.OnClickListener onClickDailyLearn() {
        return v -> {
            try {
                m_ViewManager.m_ViewData viewData;
                viewData = new m_ViewManager.m_ViewData("",
                        "a_WebView",
                        "none",
                        new JSONObject()
                                .put("backUrl", "DailyLearn")
                                .put("mode", "vue"));
                sendNotification("a_ViewManager_open", viewData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    }

    private View.OnClickListener onClickDeepLearn() {
        return v -> {
            try {
                m_ViewManager.m_ViewData viewData;
                viewData = new m_ViewManager.m_ViewData("",
                        "a_WebView",
                        "none",
                        new JSONObject()
                                .put("backUrl", "DeepLearn")
                                .put("mode", "vue"));
                sendNotification("a_ViewManager_open", viewData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    }

    private View.OnClickListener onClickMine() {
        return v -> {
            try {
                m_ViewManager.m_ViewData viewData;
                viewData = new m_ViewManager.m_ViewData("",
                        "a_WebView",
                        "none",
                        new JSONObject()
                                .put("backUrl", "Mine")
                                .put("mode", "vue"));
                sendNotification("a_ViewManager_open", viewData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Builds a dialog from a layout; func picks the main button action, and the second label only
     * dismisses.
     */
    private void showCommonAlert(String msg, String ButtonText, int func) {
        Dialog dialog = new Dialog(getActivity(), R.style.alert_dialog_light);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View loginView = inflater.inflate(R.layout.modal_upgrade_vip, null);
        dialog.setContentView(loginView);
        TextView tvMsg = loginView.findViewById(R.id.textView3);
        tvMsg.setText(msg);
        Button btnButtonText = loginView.findViewById(R.id.button2);
        btnButtonText.setText(ButtonText);
        btnButtonText.setOnClickListener((View view) -> {
            dialog.dismiss();
            switch (func) {
                case CHECK_LOGIN:
                    // The current view data is stored globally before opening login, so the login
                    // flow can come back to this product.
                    GlobalData.NATIVE_VIEW_DATA = m_viewData;
                    try {
                        sendNotification("a_ViewManager_open",
                                new m_ViewManager.m_ViewData("",
                                        "a_Login",
                                        "none",
                                        new JSONObject()
                                                .put("mode", "native")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case SHOW_FREE_PRODUCT:
                    openMyCustomDetail();
                    break;
            }
        });
        TextView tvClose = loginView.findViewById(R.id.textView4);
        tvClose.setText("繼續逛逛");
        tvClose.setOnClickListener(v -> dialog.dismiss());
        //設置點擊對話框外侧关闭視窗
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(dialogInterface -> {
        });
        // The width is changed after show(), on the window's live attributes.
        dialog.show();
        //獲取螢幕寬高
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // A 1080 pixel wide display gives a dialog 972 pixels wide.
        lp.width = (int) (d.getWidth() * 0.9);   //设置寬度為螢幕的0.9
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Fills up to four related product slots; a slot is shown and clickable only when its ptid is
     * non-empty, and otherwise it is hidden with its listener removed.
     */
    private void initLinkProduct() {
        ivProduct1 = getActivity().findViewById(R.id.ivProduct1);
        tvProduct1 = getActivity().findViewById(R.id.tvProduct1);
        ivProduct2 = getActivity().findViewById(R.id.ivProduct2);
        tvProduct2 = getActivity().findViewById(R.id.tvProduct2);
        ivProduct3 = getActivity().findViewById(R.id.ivProduct3);
        tvProduct3 = getActivity().findViewById(R.id.tvProduct3);
        ivProduct4 = getActivity().findViewById(R.id.ivProduct4);
        tvProduct4 = getActivity().findViewById(R.id.tvProduct4);

        if (model != null && !model.record.linkProductPtid1.equals("")) {
            ivProduct1.setOnClickListener(onClickLinkProduct(model.record.linkProductPtid1));
            tvProduct1.setOnClickListener(onClickLinkProduct(model.record.linkProductPtid1));
            tvProduct1.setText(model.record.linkProduct1);

            ivProduct1.setVisibility(View.VISIBLE);
            tvProduct1.setVisibility(View.VISIBLE);
            imageView6.setVisibility(View.VISIBLE);
        } else {
            ivProduct1.setOnClickListener(null);
            tvProduct1.setOnClickListener(null);
            ivProduct1.setVisibility(View.GONE);
            tvProduct1.setVisibility(View.GONE);
            imageView6.setVisibility(View.GONE);
            // The section header is tied to slot 1 alone: it is hidden when slot 1 is empty,
            // whatever the other slots hold.
            getActivity().findViewById(R.id.textView11).setVisibility(View.GONE);
        }
        if (model != null && !model.record.linkProductPtid2.equals("")) {
            ivProduct2.setOnClickListener(onClickLinkProduct(model.record.linkProductPtid2));
            tvProduct2.setOnClickListener(onClickLinkProduct(model.record.linkProductPtid2));
            tvProduct2.setText(model.record.linkProduct2);

            ivProduct2.setVisibility(View.VISIBLE);
            tvProduct2.setVisibility(View.VISIBLE);
            imageView9.setVisibility(View.VISIBLE);
        } else {
            ivProduct2.setOnClickListener(null);
            tvProduct2.setOnClickListener(null);
            ivProduct2.setVisibility(View.GONE);
            tvProduct2.setVisibility(View.GONE);
            imageView9.setVisibility(View.GONE);
        }
        if (model != null && !model.record.linkProductPtid3.equals("")) {
            ivProduct3.setOnClickListener(onClickLinkProduct(model.record.linkProductPtid3));
            tvProduct3.setOnClickListener(onClickLinkProduct(model.record.linkProductPtid3));
            tvProduct3.setText(model.record.linkProduct3);

            ivProduct3.setVisibility(View.VISIBLE);
            tvProduct3.setVisibility(View.VISIBLE);
            imageView10.setVisibility(View.VISIBLE);
        } else {
            ivProduct3.setOnClickListener(null);
            tvProduct3.setOnClickListener(null);
            ivProduct3.setVisibility(View.GONE);
            tvProduct3.setVisibility(View.GONE);
            imageView10.setVisibility(View.GONE);
        }
        if (model != null && !model.record.linkProductPtid4.equals("")) {
            tvProduct4.setText(model.record.linkProduct4);
            ivProduct4.setOnClickListener(onClickLinkProduct(model.record.linkProductPtid4));
            tvProduct4.setOnClickListener(onClickLinkProduct(model.record.linkProductPtid4));

            ivProduct4.setVisibility(View.VISIBLE);
            tvProduct4.setVisibility(View.VISIBLE);
            imageView11.setVisibility(View.VISIBLE);
        } else {
            ivProduct4.setOnClickListener(null);
            tvProduct4.setOnClickListener(null);
            ivProduct4.setVisibility(View.GONE);
            tvProduct4.setVisibility(View.GONE);
            imageView11.setVisibility(View.GONE);
        }
        // Images are loaded after the slots are set, since loadProductImage uses the same
        // non-empty ptid test.
        loadProductImage();
    }

    /**
     * Tapping a related product sends a detail request for its ptid; the answer replaces the model
     * and ptid in this same screen and reloads the web page.
     */
    private View.OnClickListener onClickLinkProduct(String ptid) {
        return v -> {
            try {
                JSONObject jo = new JSONObject();
                if (!GlobalData.UID().equals("")) {
                    jo.put("uid", GlobalData.UID());
                }
                jo.put("ptid", ptid);
                sendNotification("a_DeepLearnDetail_general_result", jo, "a_DeepLearnDetail_get_deep_learn_detail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Loads each related product image by URL; showView calls it again after fullscreen so the
     * slots get their images back.
     */
    private void loadProductImage() {
        if (model != null && !model.record.linkProductPtid1.equals("")) {
            Glide.with(getActivity()).load(model.record.linkProductImage1).into(ivProduct1);
        }
        if (model != null && !model.record.linkProductPtid2.equals("")) {
            Glide.with(getActivity()).load(model.record.linkProductImage2).into(ivProduct2);
        }
        if (model != null && !model.record.linkProductPtid3.equals("")) {
            Glide.with(getActivity()).load(model.record.linkProductImage3).into(ivProduct3);
        }
        if (model != null && !model.record.linkProductPtid4.equals("")) {
            Glide.with(getActivity()).load(model.record.linkProductImage4).into(ivProduct4);
        }
    }

    /**
     * Opens the course page in the web view and passes the current view data as Base64 then URL
     * encoding inside "backUrl", the format BackView decodes for a "back" entry.
     */
    private void openMyCustomDetail() {
        try {
            if (m_viewData.getData() != null) {
                String text = Base64.encodeToString(m_viewData.getData().toString().getBytes(), Base64.NO_WRAP);
                String backUrl = URLEncoder.encode(text, "UTF-8");
                JSONObject jsonObject = new JSONObject()
                        .put("backUrl", "MyCoursesDetail?ptid=" + ptid + "&native=deep_learn_detail?ptid=" + ptid + "&backUrl=" + backUrl)
                        .put("ptid", ptid)
                        .put("mode", "vue");
                sendNotification("a_ViewManager_open",
                        new m_ViewManager.m_ViewData("",
                                "a_WebView",
                                "none",
                                jsonObject));
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * One player is built per screen and released in endActivity; fill mode is the inline default
     * and fit mode is used in fullscreen.
     */
    private void initMediaPlayer() {
        playerView = (PlayerView) VideoPlayer.findViewById(R.id.player_view);
        player = new ExoPlayer.Builder(getActivity()).build();
        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerError(EventTime eventTime, @NonNull PlaybackException error) {
                // Only audio track initialization failures produce a message; other playback
                // errors are not shown to the user.
                if (error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED) {
                    Toast.makeText(getActivity(),
                            "ERROR_CODE_AUDIO_TRACK_INIT_FAILED",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        playerView.findViewById(R.id.exo_position).setVisibility(View.VISIBLE);
        playerView.findViewById(R.id.exo_duration).setVisibility(View.VISIBLE);
        playerView.findViewById(R.id.exo_progress).setVisibility(View.VISIBLE);
        playerView.findViewById(R.id.exo_fullscreen).setVisibility(View.VISIBLE);

        // The fullscreen control toggles; on entry extendedVideo runs first so the inline height
        // and margin are saved before they are zeroed.
        playerView.findViewById(R.id.exo_fullscreen).setOnClickListener(v -> {
            if (isFullScreen) {
                exitFullScreen();
            } else {
                extendedVideo();
                enterFullScreen();
            }
        });
    }

    /**
     * The item is prepared, started and paused at once, so it ends loaded but paused and waits for
     * the user's play control.
     */
    private void setVideoPath(String path) {
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(path));
        if (player != null) {
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
            player.pause();
        }

    }

    /**
     * Hides the page content, switches to landscape and sets the window flags; the shared flag
     * lets other code see the fullscreen state.
     */
    private void enterFullScreen() {
        if (isFullScreen) {
            return;
        }
        GlobalData.IS_FULL_SCREEN = true;
        hideView();
        // 影片顯示模式為符合比例
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // 切換為橫向螢幕
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 隱藏系統狀態列
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            attrs.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN | 0x8000003);
        } else {
            attrs.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN | 0x8000000);
        }
        getActivity().getWindow().setAttributes(attrs);
        isFullScreen = true;
    }

    /**
     * Also reached through the "a_DeepLearnDetail_exit_fullscreen" notification; the guard makes
     * it a no-op when the screen is already inline.
     */
    private void exitFullScreen() {
        if (!isFullScreen) {
            return;
        }
        GlobalData.IS_FULL_SCREEN = false;
        // 影片顯示模式為縮放到填滿
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        // Layout is restored before showView, reversing extendedVideo.
        resetVideoView();
        // 顯示標題
        showView();
        // 切換為直向螢幕
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 顯示系統狀態列
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Clears the same flag bits that enterFullScreen set for the running API level.
            attrs.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN | 0x8000003);
        } else {
            attrs.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN | 0x8000000);
        }
        getActivity().getWindow().setAttributes(attrs);
        isFullScreen = false;
    }

    /**
     * Touches the related product views, which initLinkProduct assigns after the detail result
     * arrives, and nonVideoLayout from initWebView, so both must have run first.
     */
    private void hideView() {
        nonVideoLayout.setVisibility(View.GONE);
        ivBanner.setVisibility(View.GONE);
        ivBack.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        getActivity().findViewById(R.id.textView17).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView7).setVisibility(View.GONE);
        tvProductMode.setVisibility(View.GONE);
        getActivity().findViewById(R.id.textView13).setVisibility(View.GONE);
        tvProductDescription.setVisibility(View.GONE);
        getActivity().findViewById(R.id.textView15).setVisibility(View.GONE);
        tvLessons.setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView8).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tvPrice).setVisibility(View.GONE);
        ivTeacher.setVisibility(View.GONE);
        getActivity().findViewById(R.id.textView18).setVisibility(View.GONE);
        tvNotice.setVisibility(View.GONE);
        getActivity().findViewById(R.id.textView11).setVisibility(View.GONE);
        ivProduct1.setVisibility(View.GONE);
        imageView6.setVisibility(View.GONE);
        tvProduct1.setVisibility(View.GONE);
        ivProduct2.setVisibility(View.GONE);
        imageView9.setVisibility(View.GONE);
        tvProduct2.setVisibility(View.GONE);
        ivProduct3.setVisibility(View.GONE);
        imageView10.setVisibility(View.GONE);
        tvProduct3.setVisibility(View.GONE);
        ivProduct4.setVisibility(View.GONE);
        imageView11.setVisibility(View.GONE);
        tvProduct4.setVisibility(View.GONE);
        getActivity().findViewById(R.id.textView19).setVisibility(View.GONE);
        includeFooter.setVisibility(View.GONE);
        ivBuy.setVisibility(View.GONE);
        // A black background leaves only the video visible in landscape.
        scrollView.setBackgroundColor(Color.BLACK);
    }

    /**
     * Unlike hideView, it shows related slots only for non-empty ptids and the section header only
     * when slot 1 is present, matching initLinkProduct.
     */
    private void showView() {
        loadTeacherImage();
        loadProductImage();
        nonVideoLayout.setVisibility(View.VISIBLE);
        ivBanner.setVisibility(View.VISIBLE);
        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.textView17).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView7).setVisibility(View.VISIBLE);
        tvProductMode.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.textView13).setVisibility(View.VISIBLE);
        tvProductDescription.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.textView15).setVisibility(View.VISIBLE);
        tvLessons.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView8).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.tvPrice).setVisibility(View.VISIBLE);
        ivTeacher.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.textView18).setVisibility(View.VISIBLE);
        tvNotice.setVisibility(View.VISIBLE);
        boolean isVisibility = false;
        if (model != null && !model.record.linkProductPtid1.equals("")) {
            ivProduct1.setVisibility(View.VISIBLE);
            tvProduct1.setVisibility(View.VISIBLE);
            imageView6.setVisibility(View.VISIBLE);
            isVisibility = true;
        }
        if (model != null && !model.record.linkProductPtid2.equals("")) {
            ivProduct2.setVisibility(View.VISIBLE);
            tvProduct2.setVisibility(View.VISIBLE);
            imageView9.setVisibility(View.VISIBLE);
        }
        if (model != null && !model.record.linkProductPtid3.equals("")) {
            ivProduct3.setVisibility(View.VISIBLE);
            tvProduct3.setVisibility(View.VISIBLE);
            imageView10.setVisibility(View.VISIBLE);
        }
        if (model != null && !model.record.linkProductPtid4.equals("")) {
            ivProduct4.setVisibility(View.VISIBLE);
            tvProduct4.setVisibility(View.VISIBLE);
            imageView11.setVisibility(View.VISIBLE);
        }
        if (isVisibility)
            getActivity().findViewById(R.id.textView11).setVisibility(View.VISIBLE);
        includeFooter.setVisibility(View.VISIBLE);
        ivBuy.setVisibility(View.VISIBLE);
        scrollView.setBackgroundColor(Color.WHITE);
        getActivity().findViewById(R.id.textView19).setVisibility(View.VISIBLE);
    }

    /**
     * In a ConstraintLayout a height of 0 means match constraints, so the player stretches to its
     * constraints while the container's top margin is removed.
     */
    private void extendedVideo() {
        if (playerView != null) {
            ConstraintLayout.LayoutParams parames = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
            defaultVideoHeight = parames.height;
            parames.height = 0;
            playerView.setLayoutParams(parames);
        }
        if (VideoPlayer != null) {
            ConstraintLayout.LayoutParams parames = (ConstraintLayout.LayoutParams) VideoPlayer.getLayoutParams();
            defaultTopMargin = parames.topMargin;
            parames.topMargin = 0;
            VideoPlayer.setLayoutParams(parames);
        }
    }

    /**
     * Puts back the values extendedVideo saved; without a prior save it would set a height and
     * margin of zero.
     */
    private void resetVideoView() {
        if (playerView != null) {
            ConstraintLayout.LayoutParams parames = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
            parames.height = defaultVideoHeight;
            playerView.setLayoutParams(parames);
        }
        if (VideoPlayer != null) {
            ConstraintLayout.LayoutParams parames = (ConstraintLayout.LayoutParams) VideoPlayer.getLayoutParams();
            parames.topMargin = defaultTopMargin;
            VideoPlayer.setLayoutParams(parames);
        }
    }

    /**
     * Assigned in initWebView; loadUrl checks the web view for null, while hideView and showView
     * use nonVideoLayout directly.
     */
    VideoEnabledWebView _vueWebView;
    View nonVideoLayout;

    /**
     * Sets up the embedded page: a chrome client able to show web video in videoLayout, a client
     * with local caching of script and style files, and this object exposed to scripts as
     * "android".
     */
    private void initWebView() {
        _vueWebView = getActivity().findViewById(R.id.webView);
        nonVideoLayout = getActivity().findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = getActivity().findViewById(R.id.videoLayout);
        //noinspection all
        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, _vueWebView)
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Console lines are logged only in debug builds; returning true marks each message
                // as handled.
                if (GlobalData.IS_DEBUG) {
                    Log.d("Console", String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId()));
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Empty implementation to avoid showing the default loading progress bar
            }
        };
        _vueWebView.setWebChromeClient(webChromeClient);
        _vueWebView.setWebViewClient(new InsideWebViewClient());

        WebSettings webSettings = _vueWebView.getSettings();
        webSettings.setMinimumFontSize(1);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        _vueWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        _vueWebView.getSettings().setUseWideViewPort(true);
        _vueWebView.getSettings().setLoadWithOverviewMode(true);
        _vueWebView.getSettings().setTextZoom(100);
        VideoEnabledWebView.setWebContentsDebuggingEnabled(true);
        _vueWebView.addJavascriptInterface(this, "android");
        _vueWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings1 = _vueWebView.getSettings();
        webSettings1.setMinimumFontSize(1);
        _vueWebView.requestFocusFromTouch();
        webSettings1.setJavaScriptEnabled(true); // 啟用 WebView JavaScript
        _vueWebView.addJavascriptInterface(this, "android");
        webSettings1.setPluginState(WebSettings.PluginState.ON); // 啟用 WebView 內建的外掛程式
        webSettings1.setUseWideViewPort(true); //將web單页屏幕適應手機大小
        webSettings1.setLoadWithOverviewMode(true); //将图片调整到适合webView的大小
        webSettings1.setSupportZoom(false);
        //隱藏縮放按鈕
        webSettings1.setDisplayZoomControls(false);
        webSettings1.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings1.supportMultipleWindows(); // 多窗口
        webSettings1.setSupportMultipleWindows(true);
        webSettings1.setDomStorageEnabled(true);
        webSettings1.setDatabaseEnabled(true);
        // The web view's own cache is turned off, while script and style files are cached by
        // shouldInterceptRequest instead.
        webSettings1.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings1.setAllowContentAccess(true); // 是否可访問Content Provider的資源，預設值 true
        webSettings1.setAllowFileAccess(true);    // 是否可訪問本機檔案，預設值 true
        webSettings1.setNeedInitialFocus(true);
        webSettings1.setLoadsImagesAutomatically(true);
        webSettings1.setNeedInitialFocus(true);
        webSettings1.setDefaultTextEncodingName("UTF-8");

        // load online web app
        String url = getActivity().getString(R.string.protocol) + "://" + getActivity().getString(R.string.vue_domain) + "/#/CustomEdit?ptid=" + ptid;
        _vueWebView.loadUrl(url);
    }

    /**
     * Returns lowercase hex of the MD5 digest, used as a cache file name; each byte is masked to 0
     * to 255 first, so a byte of -1 becomes 255 and appends "ff".
     */
    public String md5(String msg) {
        //創建一個提供信息摘要算法的對象，初始化為md5演算法物件
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            //計算後獲得位元組序列，一個byte為8位，算上正負號範圍為 -128-127
            byte[] bytes = md.digest(msg.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                //取低八位，去除符號擴展
                int bt = b & 0xff;
                sb.append(Integer.toHexString(bt));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // An empty string is returned only when MD5 is unavailable.
        return "";

    }

    /**
     * Controls navigation and caching for the embedded page.
     */
    private class InsideWebViewClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The view is hidden while a page loads and shown again in onPageFinished, so partial
            // renders are not seen.
            view.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) //網頁載入結束時調用
        {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl());
        }

        // 非 http(s) 連結交給系統開啟
        private boolean handleUri(final Uri uri) {
            final String _scheme = uri.getScheme();
            if (_scheme.contains("http") || _scheme.contains("https")) {
                return false;
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            getActivity().startActivity(intent);
            return true;
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            // A URL whose text contains "css" or "js" is cached under files/WebCache in a file
            // named by md5(url), and font-awesome URLs are excluded.
            String url = request.getUrl().toString();
            // font-awesome 不做快取
            if (url.contains("font-awesome")) {

            } else if (url.contains("css") || url.contains("js")) {
                String cachePath = getActivity().getFilesDir().getPath() + "/WebCache";
                //先判斷目錄是否存在沒有的話建立資料夾
                File mFile = new File(cachePath);
                // Trace for one URL: the first request only creates the folder and loads from the
                // network; the next sees no file, hands the file and URL to
                // WebCacheUtil.writeUrlToFile and still loads from the network; once the file
                // exists, it is served from WebCacheUtil.getWebResource.
                if (mFile.exists()) {
                    mFile = new File(cachePath + "/" + md5(url));
                    if (mFile.exists()) {
                        return WebCacheUtil.getWebResource(mFile, url);
                    } else {
                        WebCacheUtil.writeUrlToFile(mFile, url);
                    }
                } else {
                    mFile.mkdirs();
                }
            }
            // Everything not served from the cache is loaded normally.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    @Override
    public void onBillingError(IabUtilMode mode) {
        // Error code IEC011 is logged as a user cancel and every other code as a failure with its
        // message; both cases then show an alert titled with the code.
        if (mode.errorCode.equals("IEC011")) {
            postHistoryUserActCancel();
        } else {
            postHistoryUserActFail(mode);
        }
        String errorTitle = mode.errorCode;
        String errorMessage = mode.errorMessage;
        String errorBUttonText = "確認";
        errorAlert(errorTitle, errorMessage, errorBUttonText);
    }

    @Override
    public void onBillingConnected(boolean isSuccessful) {
        // Only this callback can make purchases possible, since iabPurchase checks the flag before
        // starting a purchase.
        _isReadyIab = isSuccessful;
    }

    @Override
    public void onBillingInitialized(boolean isSuccessful) {
        // A successful initialization leads to a connection attempt, whose result arrives in
        // onBillingConnected.
        if (isSuccessful) {
            IabUtil.getInstance().Connection(this);
        } else {
            _isReadyIab = false;
        }
    }

    @Override
    public void onProductDetails(IabUtilMode mode) {
    }

    /**
     * First step of the purchase chain: it logs completion with the order id, derives the price
     * and asks the server for the order details by product id and purchase token.
     */
    @Override
    public void onProductPurchased(IabUtilMode mode) {
        String msg = "深度學習訂購成功，訂單編號: " + mode.orderId;
        postHistoryUserActComplete(msg);
        if (model != null && !model.record.price.equals("")) {
            // The displayed price is scaled by 1000000, so "990" becomes "990000000".
            price = (Long.parseLong(model.record.price) * 1000000) + "";
        }
        try {
            sendNotification("a_DeepLearnDetail_general_result",
                    new JSONObject()
                            .put("sku", mode.productId)
                            .put("token", mode.purchaseToken),
                    "a_DeepLearnDetail_google_play_order_get_products");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onQueryPuarchased(IabUtilMode mode) {

    }

    @Override
    public void onConsumePuarchased() {

    }

    /**
     * Called from page JavaScript as android.openWebVue; any non-empty URL is handed to the system
     * to open outside the web view.
     */
    @JavascriptInterface
    public void openWebVue(String url, String params) {
        if (url != null && !url.isEmpty()) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Asks the loaded page to update and reload through its own functions, then loads the URL
     * directly; JSONObject.quote wraps the URL as a quoted, escaped script string.
     */
    private void loadUrl(String url) {
        if (_vueWebView != null) {
            String js = "updateView(" + JSONObject.quote(url) + ")";
            _vueWebView.evaluateJavascript(js, null);
            js = "reloadView(" + JSONObject.quote(url) + ")";
            _vueWebView.evaluateJavascript(js, null);
            _vueWebView.loadUrl(url);
        }
    }

    /**
     * Readiness is cleared before Init so purchases stay blocked until the billing callbacks
     * report success.
     */
    private void initIab() {
        _isReadyIab = false;
        // 設定為 false 可關閉 log 輸出
        IabUtil.getInstance().SetIsShowLog(false);
        IabUtil.getInstance().Init(getActivity(), this);
    }

    private void errorAlert(String errorTitle, String errorMessage, String errorBUttonText) {
        int g = Color.rgb(75, 200, 174);
        // The alert has one action in a fixed colour whose callback is empty, so tapping it just
        // closes the dialog.
        new CocoaDialog.Builder(getActivity(), CocoaDialogStyle.alert)
                .setTitle(errorTitle)
                .setMessage(errorMessage)
                .addAction(new CocoaDialogAction(
                        errorBUttonText,
                        CocoaDialogActionStyle.normal,
                        g,
                        dialog -> {
                        }))
                .build()
                .show();
    }

    /**
     * When billing is ready the open event is logged and the purchase starts, with the UID as
     * developer payload and productNumber as the product; otherwise an alert explains that
     * purchase is not available.
     */
    public void iabPurchase() {
        if (_isReadyIab) {
            postHistoryUserActOpen();
            String developerPayload = GlobalData.UID();
            IabUtil.getInstance().Purchase(developerPayload, productNumber, this, null);
        } else {
            String errorTitle = "錯誤回報";
            String errorMessage = "您目前的手機系統不支援您使用應用程式購買，請先聯繫手機廠商或Google Play，調整後再完成訂閱/訂購，謝謝。";
            String errorBUttonText = "我知道了";
            errorAlert(errorTitle, errorMessage, errorBUttonText);
        }
    }

    /**
     * The uid is added only for a signed-in user, so guests still get the detail, just without
     * per-user fields.
     */
    private void getDeepLearnDetail(String ptid) {
        JSONObject jo = new JSONObject();
        try {
            if (!GlobalData.UID().equals("")) {
                jo.put("uid", GlobalData.UID());
            }
            jo.put("ptid", ptid);
            sendNotification("a_DeepLearnDetail_general_result", jo, "a_DeepLearnDetail_get_deep_learn_detail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Central result handler: it builds the model, resyncs ptid and the page, resets the image
     * chain, starts the video fetch, fills the texts, picks the buy state and lays out the related
     * products.
     */
    private void getDeepLearnDetailResult(Object body) {
        if (body instanceof RestApiModel) {
            model = new m_DeepLearnDetail(body);
            // Differs on first load when ptid came in empty, and after a related product tap; in
            // both cases the page is reloaded for the new product.
            if (!ptid.equals(model.record.ptid)) {
                ptid = model.record.ptid;
                String url = getActivity().getString(R.string.protocol) + "://" + getActivity().getString(R.string.vue_domain) + "/#/CustomEdit?ptid=" + ptid;
                loadUrl(url);
            }
            NestedScrollView sv = getActivity().findViewById(R.id.scrollView);
            // Scrolls to the top, so a product opened from a related slot starts at its header.
            sv.scrollTo(0, 0);
            getImageTotal = 0;
            getImagePosition = 0;
            // With no video URL the player block is hidden; otherwise the video plays only after
            // the token result arrives.
            if (model.record.audio_url_m3u8.length() > 0) {
                // 影片資源
                getVideoToken(model.record.audio_url_m3u8);
            } else {
                VideoPlayer.setVisibility(View.GONE);
            }
            // 產品名稱
            tvTitle.setText(CustomText.ReplaceHtml(model.record.name));
            // 產品類型
            tvProductMode.setText(CustomText.ReplaceHtml(model.record.productModeName));
            // Banner
            ivBanner = getActivity().findViewById(R.id.ivBanner);
            // A direct image URL goes to Glide; otherwise imageUrl is fetched through getImage,
            // and getImageTotal counts that one request.
            if (model.record.image.length() > 0) {
                getImageTotal++;
                Glide.with(getActivity()).load(model.record.image).into(ivBanner);
            } else {
                if (model.record.imageUrl.length() > 0) {
                    getImageTotal++;
                    // With getImageTotal at 1, the banner result moves the position to 1, which is
                    // not below 1, so the chain ends after the banner.
                    getImage(model.record.imageUrl);
                }
            }
            // 教師照片
            loadTeacherImage();
            // 產品說明
            ViewGroup.LayoutParams params = tvProductDescription.getLayoutParams();
            // A height of 0 collapses the description view.
            params.height = 0;
            tvProductDescription.setLayoutParams(params);
            // 權益說明
            tvNotice.setText(CustomText.ReplaceHtml(model.record.rightsDescription));
            tvLessons.setText(model.record.lessons + "堂課，共" + model.record.minutes + "分鐘");
            tvPrice.setText("NT$ " + model.record.price);
            productNumber = model.record.product_number;
            // A bought product gets isBuy; an unbought one priced exactly "0" gets isFree; any
            // other price, even "0.00", gets isNone and leads to a store purchase.
            if (model.record.isBuy) {
                buyStatues = isBuy;
                Glide.with(getActivity()).load(ContextCompat.getDrawable(getActivity(), R.drawable.already_purchased)).into(ivBuy);
            } else {
                if (model.record.price.equals("0")) {
                    buyStatues = isFree;
                    Glide.with(getActivity()).load(ContextCompat.getDrawable(getActivity(), R.drawable.free_lesson)).into(ivBuy);
                } else {
                    buyStatues = isNone;
                    Glide.with(getActivity()).load(ContextCompat.getDrawable(getActivity(), R.drawable.buy)).into(ivBuy);
                }
            }
            // 產品連結
            initLinkProduct();
        }
    }

    /**
     * When the resource flag sprint4 is "N" the teacher image is fetched through the server as
     * Base64; otherwise Glide loads the URL; an empty URL shows a placeholder.
     */
    private void loadTeacherImage() {
        if (model != null && !model.record.teacherImageStraight.equals("")) {
            if (getActivity().getResources().getString(R.string.sprint4).equals("N")) {
                getTeacherImage(model.record.teacherImageStraight);
            } else {
                Glide.with(getActivity()).load(model.record.teacherImageStraight).into(ivTeacher);
            }
        } else {
            Glide.with(getActivity()).load(ContextCompat.getDrawable(getActivity(), R.drawable.no_empty)).into(ivTeacher);
        }
    }

    /**
     * Sends the stream URL so the server can return an access token for it.
     */
    private void getVideoToken(String audio_url_m3u8) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("src", audio_url_m3u8);
            sendNotification("a_DeepLearnDetail_general_result", jo, "a_DeepLearnDetail_get_video_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads data.get_video_token.data.token, appends it as a query parameter and starts the
     * player, so "a.m3u8" with token "t1" becomes "a.m3u8?token=t1".
     */
    private void getVideoTokenResult(Object body) {
        if (body instanceof RestApiModel) {
            RestApiModel restApiModel = (RestApiModel) body;
            if (restApiModel.error_code.isEmpty()) {
                if (restApiModel.data != null) {
                    try {
                        JSONObject jo1 = null;
                        JSONObject jo2 = null;
                        if (restApiModel.data.has("get_video_token"))
                            jo1 = (JSONObject) restApiModel.data.get("get_video_token");
                        if (jo1 != null) {
                            if (jo1.has("data"))
                                jo2 = (JSONObject) jo1.get("data");
                            if (jo2 != null) {
                                String token = "";
                                // A missing token still appends "?token=" with an empty value.
                                if (jo2.has("token"))
                                    token = jo2.getString("token");
                                model.record.audio_url_m3u8 += "?token=" + token;
                                setVideoPath(model.record.audio_url_m3u8);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The reply arrives in getImageResult, which uses getImagePosition to know which view it is
     * for.
     */
    private void getImage(String url) {
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("url", url);
            sendNotification("a_DeepLearnDetail_general_result",
                    jsonObject,
                    "a_DeepLearnDetail_get_image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getImagePosition picks the target: 0 is the banner, decoded with Android Base64 and loaded
     * by Glide; 1 to 4 are the related product slots, decoded to a bitmap and made visible.
     */
    private void getImageResult(Object body) {
        if (body instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) body;
            if (ra.error_code.isEmpty()) {
                if (ra.data.has("image")) {
                    try {
                        switch (getImagePosition) {
                            case 0:
                                byte[] decode;
                                decode = Base64.decode(ra.data.getString("image"), Base64.DEFAULT);
                                Glide.with(getActivity()).load(decode).into(ivBanner);
                                break;
                            case 1:
                                ivProduct1.setImageBitmap(BitmapUtil.byteToBitmap(com.migcomponents.migbase64.Base64.decode(ra.data.getString("image"))));
                                ivProduct1.setVisibility(View.VISIBLE);
                                tvProduct1.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                ivProduct2.setImageBitmap(BitmapUtil.byteToBitmap(com.migcomponents.migbase64.Base64.decode(ra.data.getString("image"))));
                                ivProduct2.setVisibility(View.VISIBLE);
                                tvProduct2.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                ivProduct3.setImageBitmap(BitmapUtil.byteToBitmap(com.migcomponents.migbase64.Base64.decode(ra.data.getString("image"))));
                                ivProduct3.setVisibility(View.VISIBLE);
                                tvProduct3.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                ivProduct4.setImageBitmap(BitmapUtil.byteToBitmap(com.migcomponents.migbase64.Base64.decode(ra.data.getString("image"))));
                                ivProduct4.setVisibility(View.VISIBLE);
                                tvProduct4.setVisibility(View.VISIBLE);
                                break;
                        }
                        // After each image the position advances, and the next URL is requested
                        // only while it stays below getImageTotal, so one request is in flight at
                        // a time.
                        getImagePosition++;
                        if (getImagePosition < getImageTotal) {
                            switch (getImagePosition) {
                                case 0:
                                    getImage(model.record.imageUrl);
                                    break;
                                case 1:
                                    getImage(model.record.linkProductImage1);
                                    break;
                                case 2:
                                    getImage(model.record.linkProductImage2);
                                    break;
                                case 3:
                                    getImage(model.record.linkProductImage3);
                                    break;
                                case 4:
                                    getImage(model.record.linkProductImage4);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The reply comes back as Base64 image data through getTeacherImageResult.
     */
    private void getTeacherImage(String url) {
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("url", url);
            sendNotification("a_DeepLearnDetail_general_result",
                    jsonObject,
                    "a_DeepLearnDetail_get_teacher_image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with an error code or without an "image" entry leave the current teacher image
     * unchanged.
     */
    private void getTeacherImageResult(Object body) {
        if (body instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) body;
            if (ra.error_code.isEmpty()) {
                if (ra.data.has("image")) {
                    try {
                        byte[] decode;
                        decode = Base64.decode(ra.data.getString("image"), Base64.DEFAULT);
                        Glide.with(getActivity()).load(decode).into(ivTeacher);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Asks the server to add this free product to the user's history; the buy button calls it only
     * for signed-in users.
     */
    private void getFreeProduct() {
        try {
            sendNotification("a_DeepLearnDetail_general_result",
                    new JSONObject()
                            .put("uid", GlobalData.UID())
                            .put("ptid", ptid)
                            .put("device", "android"),
                    "a_DeepLearnDetail_insert_product_history_free");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success only the button image switches to purchased, and buyStatues stays isFree until
     * the next detail result; the dialog's main button opens the course page through
     * openMyCustomDetail.
     */
    private void getFreeProductResult(Object body) {
        if (body instanceof RestApiModel) {
            RestApiModel ra = (RestApiModel) body;
            if (ra.error_code.isEmpty()) {
                // 按鈕轉為 已購買
                Glide.with(getActivity()).load(ContextCompat.getDrawable(getActivity(), R.drawable.already_purchased)).into(ivBuy);
                String mgs = "免費課程立即體驗";
                String ButtonText = "立即上課";
                int check_login = SHOW_FREE_PRODUCT;
                showCommonAlert(mgs, ButtonText, check_login);
            } else {
                String errorTitle = "錯誤";
                // The raw error code is shown as the alert message.
                String errorMessage = ra.error_code;
                String errorBUttonText = "確認";
                errorAlert(errorTitle, errorMessage, errorBUttonText);
            }
        }
    }

    /**
     * Logs a view event for this product with the app's version name; the "model" field is always
     * "phone" here.
     */
    private void postHistoryEventProductList() {
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            sendNotification("a_DeepLearnDetail_general_result",
                    new JSONObject()
                            .put("uid", GlobalData.UID())
                            .put("ptid", ptid)
                            .put("device", "android")
                            .put("model", "phone")
                            .put("version", packageInfo.versionName),
                    "a_DeepLearnDetail_post_history_event_product_list");

        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any device reporting a phone type other than none counts as a phone; without a telephony
     * service it counts as not a phone, which callers report as "pad".
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The four purchase event loggers send the same payload shape and differ only in the comment
     * text and the action name; this one runs just before a purchase starts.
     */
    private void postHistoryUserActOpen() {
        try {
            String device = isPhone() ? "phone" : "pad";
            sendNotification("a_DeepLearnDetail_general_result",
                    new JSONObject()
                            .put("uid", GlobalData.UID())
                            .put("act", "insert")
                            .put("fun", "zen_history")
                            .put("utid", "zen_history_user_product")
                            .put("comment", "打開付費")
                            .put("device", device)
                            .put("operating_system", "android")
                    , "a_DeepLearnDetail_post_history_user_act_open");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent from onBillingError for the cancel code IEC011.
     */
    private void postHistoryUserActCancel() {
        try {
            String device = isPhone() ? "phone" : "pad";
            sendNotification("a_DeepLearnDetail_general_result",
                    new JSONObject()
                            .put("uid", GlobalData.UID())
                            .put("act", "insert")
                            .put("fun", "zen_history")
                            .put("utid", "zen_history_user_product")
                            .put("comment", "取消付費")
                            .put("device", device)
                            .put("operating_system", "android")
                    , "a_DeepLearnDetail_post_history_user_act_cancel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The comment carries the order id message built in onProductPurchased.
     */
    private void postHistoryUserActComplete(String msg) {
        try {
            String device = isPhone() ? "phone" : "pad";
            sendNotification("a_DeepLearnDetail_general_result",
                    new JSONObject()
                            .put("uid", GlobalData.UID())
                            .put("act", "insert")
                            .put("fun", "zen_history")
                            .put("utid", "zen_history_user_product")
                            .put("comment", msg)
                            .put("device", device)
                            .put("operating_system", "android")
                    , "a_DeepLearnDetail_post_history_user_act_complete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The store's error message becomes the logged comment.
     */
    private void postHistoryUserActFail(IabUtilMode mode) {
        try {
            String device = isPhone() ? "phone" : "pad";
            sendNotification("a_DeepLearnDetail_general_result",
                    new JSONObject()
                            .put("uid", GlobalData.UID())
                            .put("act", "insert")
                            .put("fun", "zen_history")
                            .put("utid", "zen_history_user_product")
                            .put("comment", mode.errorMessage)
                            .put("device", device)
                            .put("operating_system", "android")
                    , "a_DeepLearnDetail_post_history_user_act_fail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
