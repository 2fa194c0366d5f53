/*
 * Handles purchase and user-activity requests for a web view, using two transports.
 * BaseProxy.SendApi carries the "product/..." paths, and RestApiUtil's shared instance carries the
 * history and subscription endpoints. Every method sends its payload under an action name cmd and
 * relays a reply to sendNotification as cmd plus "_result". SendApi replies are relayed only when
 * their action name matches, RestApiUtil replies through success, and RestApiUtil failures are
 * only logged. SendApi-based methods accept any non-null object and cast it; the RestApiUtil ones
 * require a JSONObject, except googlePlayOrderGetSubscription, which checks neither.
 */
package com.obvoza.zen.ui.proxy;

import android.util.Log;

import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;

import org.json.JSONObject;

public class p_WebView extends BaseProxy {

    public final static String NAME = "p_WebView";

    public p_WebView(){
        super(NAME, null);
    }

    /**
     * The caller supplies cmd, so the notification name is chosen by the caller: passing "x"
     * yields replies on "x_result". A non-null argument that is not a JSONObject throws
     * ClassCastException.
     */
    public void getReceiptAndroid(Object obj, String cmd) {
        if(obj != null) {
            JSONObject jsonObject = (JSONObject) obj;
            super.SendApi(jsonObject, "product/getReceiptAndroid", cmd, (apiModel, actionName) -> {
                // Only replies carrying the same action name are relayed, which keeps replies for
                // other requests out of this listener.
                if( actionName.equals(cmd) ) {
                    sendNotification(cmd + "_result", apiModel);
                }
            }, false, false);
        }
    }

    /**
     * Fixed action name, unlike getReceiptAndroid; results arrive as
     * "a_WebView_set_receipt_android_result".
     */
    public void setReceiptAndroid(Object obj) {
        final String cmd = "a_WebView_set_receipt_android";
        if(obj != null) {
            JSONObject jsonObject = (JSONObject) obj;
            super.SendApi(jsonObject, "product/setReceiptAndroid", cmd, (apiModel, actionName) -> {
                if( actionName.equals(cmd) ) {
                    sendNotification(cmd + "_result", apiModel);
                }
            }, false, false);
        }
    }

    /**
     * Posts to "product/insertProductHistory" via SendApi; the null check guards only the send,
     * and the cast still throws for non-JSONObject input.
     */
    public void insertProductHistory(Object obj){
        final String cmd = "a_WebView_insert_product_history";
        if(obj != null) {
            JSONObject jsonObject = (JSONObject) obj;
            super.SendApi(jsonObject, "product/insertProductHistory", cmd, (apiModel, actionName) -> {
                if( actionName.equals(cmd) ) {
                    sendNotification(cmd + "_result", apiModel);
                }
            }, false, false);
        }
    }

    /**
     * Unlike insertProductHistory, this goes through RestApiUtil as a POST to
     * "history_user_product" and silently ignores anything that is not a JSONObject.
     */
    public void addMySelfProductHistory(Object o) {
        final String cmd = "a_WebView_add_myself_product_history";
        if(o instanceof JSONObject) {
            RestApiUtil.GetInstance()
                    .SendPost((JSONObject)o, "history_user_product", cmd, new RestApiCallBack(){
                        @Override
                        public void success(RestApiModel restApiModel) {
                            sendNotification(cmd + "_result", restApiModel);
                        }
                        @Override
                        public void fail(RestApiModel restApiModel) {
                            Log.e("xxx", "addMySelfProductHistory Fail");
                        }
                    });
        }
    }

    /**
     * Sends the payload to "product/setAndroidBuyout" and relays matching replies as
     * "a_WebView_set_android_buyout_result".
     */
    public void setAndroidBuyout(Object o) {
        final String cmd = "a_WebView_set_android_buyout";
        if(o != null) {
            JSONObject jsonObject = (JSONObject) o;
            super.SendApi(jsonObject, "product/setAndroidBuyout", cmd, (apiModel, actionName) -> {
                if( actionName.equals(cmd) ) {
                    sendNotification(cmd + "_result", apiModel);
                }
            }, false, false);
        }
    }

    /**
     * The four postHistoryUserAct methods all POST to "history_user_act" and differ only in cmd.
     * Listeners therefore learn from the notification name alone whether an open, cancel, complete
     * or fail record was acknowledged.
     */
    public void postHistoryUserActOpen(Object o) {
        final String cmd = "a_WebView_post_history_user_act_open";
        if(o != null) {
            if(o instanceof JSONObject) {
                RestApiUtil.GetInstance()
                        .SendPost((JSONObject)o, "history_user_act", cmd, new RestApiCallBack(){
                            @Override
                            public void success(RestApiModel restApiModel) {
                                sendNotification(cmd + "_result", restApiModel);
                            }
                            @Override
                            public void fail(RestApiModel restApiModel) {
                                Log.e("xxx", "postHistoryUserActOpen Fail");
                            }
                        });
            }
        }
    }

    /**
     * Same request as postHistoryUserActOpen, relayed as
     * "a_WebView_post_history_user_act_cancel_result".
     */
    public void postHistoryUserActCancel(Object o) {
        final String cmd = "a_WebView_post_history_user_act_cancel";
        if(o != null) {
            if(o instanceof JSONObject) {
                RestApiUtil.GetInstance()
                        .SendPost((JSONObject)o, "history_user_act", cmd, new RestApiCallBack(){
                            @Override
                            public void success(RestApiModel restApiModel) {
                                sendNotification(cmd + "_result", restApiModel);
                            }
                            @Override
                            public void fail(RestApiModel restApiModel) {
                                Log.e("xxx", "postHistoryUserActCancel Fail");
                            }
                        });
            }
        }
    }

    /**
     * Same request again, relayed as "a_WebView_post_history_user_act_complete_result".
     */
    public void postHistoryUserActComplete(Object o) {
        final String cmd = "a_WebView_post_history_user_act_complete";
        if(o != null) {
            if(o instanceof JSONObject) {
                RestApiUtil.GetInstance()
                        .SendPost((JSONObject)o, "history_user_act", cmd, new RestApiCallBack(){
                            @Override
                            public void success(RestApiModel restApiModel) {
                                sendNotification(cmd + "_result", restApiModel);
                            }
                            @Override
                            public void fail(RestApiModel restApiModel) {
                                Log.e("xxx", "postHistoryUserActComplete Fail");
                            }
                        });
            }
        }
    }

    /**
     * Same request again, relayed as "a_WebView_post_history_user_act_fail_result"; a transport
     * failure is only logged.
     */
    public void postHistoryUserActFail(Object o) {
        final String cmd = "a_WebView_post_history_user_act_fail";
        if(o != null) {
            if(o instanceof JSONObject) {
                RestApiUtil.GetInstance()
                        .SendPost((JSONObject)o, "history_user_act", cmd, new RestApiCallBack(){
                            @Override
                            public void success(RestApiModel restApiModel) {
                                sendNotification(cmd + "_result", restApiModel);
                            }
                            @Override
                            public void fail(RestApiModel restApiModel) {
                                Log.e("xxx", "postHistoryUserActFail Fail");
                            }
                        });
            }
        }
    }

    /**
     * No type or null check precedes use: a non-JSONObject throws ClassCastException, and null
     * throws NullPointerException at toString before any request is sent. The payload is logged at
     * debug level, then sent as a GET.
     */
    public void googlePlayOrderGetSubscription(final Object o){
        JSONObject jsonObject = (JSONObject) o;
        Log.d("xxx", jsonObject.toString());
        final String cmd = "a_WebView_google_play_order_get_subscriptions";
        RestApiUtil.GetInstance()
                .SendGet(jsonObject, "google_play_order_get_subscriptions", cmd, new RestApiCallBack(){
                    @Override
                    public void success(RestApiModel restApiModel) {
                        sendNotification(cmd + "_result", restApiModel);
                    }

                    @Override
                    public void fail(RestApiModel restApiModel) {
                        Log.e("xxx", "googlePlayOrderGetSubscription Fail");
                        // After the error line, the failed model's data is also logged at debug
                        // level for diagnosis; no notification is sent on failure.
                        Log.d("xxx", restApiModel.data.toString());
                    }
                });
    }
}
