/*
 * Wraps the AppsFlyer singleton so other code can report named in-app events with the Context
 * given at construction. The purchase and subscribe methods read price, ptid and iabType from a
 * JSON object into the revenue, content-type and content-id parameters, with a fixed currency. The
 * other methods send a fixed event name with either no parameters or a single value.
 */
package org.obvoza.utils.AppsFlyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apps Flyer
 */
public class AFInAppEvent {
    private final String LOG_TAG = "AFInAppEvent";
    /**
     * Every logEvent call passes this Context, so it must stay usable for as long as the instance
     * is used.
     */
    private Context mContext;

    public AFInAppEvent(Context context) {
        this.mContext = context;
    }

    public void afFirstOpen() {
        AppsFlyerLib.getInstance().logEvent(mContext, "af_app_opened", null);
    }

    /**
     * A null data object sends nothing. A missing key makes getString throw JSONException, which
     * is printed, and the event is dropped. A price that is not numeric makes parseDouble throw
     * NumberFormatException, which passes out of the method. For example, price "90" becomes
     * af_revenue 90.0.
     */
    public void afPurchase(JSONObject data) {
        if (data != null)
            try {
                String price = data.getString("price");
                String ptid = data.getString("ptid");
                String iabType = data.getString("iabType");

                Map<String, Object> eventValue = new HashMap<>();
                eventValue.put("af_revenue", Double.parseDouble(price));
                eventValue.put("af_content_type", iabType);
                eventValue.put("af_content_id", ptid);
                eventValue.put("af_currency", "TWD");

                AppsFlyerLib.getInstance().logEvent(mContext, "af_purchase", eventValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Follows the same parsing and failure rules as afPurchase; only the event name differs.
     */
    public void afSubscribe(JSONObject data) {
        if (data != null)
            try {
                String price = data.getString("price");
                String ptid = data.getString("ptid");
                String iabType = data.getString("iabType");

                Map<String, Object> eventValue = new HashMap<>();
                eventValue.put("af_revenue", Double.parseDouble(price));
                eventValue.put("af_content_type", iabType);
                eventValue.put("af_content_id", ptid);
                eventValue.put("af_currency", "TWD");

                AppsFlyerLib.getInstance().logEvent(mContext, "af_subscribe", eventValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * distId is stored as-is under af_param_1, even when it is null.
     */
    public void afCompleteRegistration(String distId) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_param_1", distId);

        AppsFlyerLib.getInstance().logEvent(mContext, "af_complete_registration", eventValue);
    }

    public void afSevenOpened() {
        AppsFlyerLib.getInstance().logEvent(mContext, "af_seven_opened", null);
    }

    public void afAdClick() {
        AppsFlyerLib.getInstance().logEvent(mContext, "af_ad_click", null);
    }

    public void afCancelPurchase(JSONObject data) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_revenue", -200);
        eventValue.put("af_content_type", "shoes");
        eventValue.put("af_content_id", "4875");
        eventValue.put("af_currency", "USD");

        AppsFlyerLib.getInstance().logEvent(mContext, "cancel_purchase", eventValue);
    }

    /**
     * This is the only method that passes a request listener, so delivery success, or the error
     * code and description, is written to the error log.
     */
    public void afTestCallback() {
        AppsFlyerRequestListener listener = new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.e(LOG_TAG, "Event sent successfully");
            }

            @Override
            public void onError(int i, String s) {
                Log.e(LOG_TAG, "Event failed to be sent:\n" +
                        "Error code: " + i + "\n"
                        + "Error description: " + s);
            }
        };

        AppsFlyerLib.getInstance().logEvent(mContext, "af_login", null, listener);
    }

    public void afInstall() {
        /* 安裝計量 */
        AppsFlyerLib.getInstance().logEvent(mContext, "Install", null);
    }
}
