/*
 * Sends account, version, daily-learning and purchase requests through BaseProxy's SendApi and
 * GetAccessKey, then rebroadcasts the replies. Each method casts its parameter to JSONObject and
 * sends it to a fixed server path under a fixed action name. The callback forwards a reply to
 * sendNotification only when the returned action name equals the one sent, usually under that name
 * plus "_result". The trailing boolean flags vary per call and are interpreted by BaseProxy. The
 * class keeps no state between requests.
 */
package com.obvoza.zen.ui.proxy;

import com.ol.apisdk.ApiCallBack;
import com.ol.apisdk.ApiModel;

import org.json.JSONObject;

public class p_ViewManager extends BaseProxy
{
    public final static String NAME = "p_ViewManager";

    public p_ViewManager()
    {
        super(NAME, null);
    }


    /**
     * The cast is unchecked: a non-JSONObject argument throws ClassCastException before any
     * request, while null is passed through as a null payload.
     */
    public void GetAccessKey(Object obj)
    {
        super.GetAccessKey((JSONObject)obj, "sys/getAccessKey", "a_ViewManager", new ApiCallBack()
        {
            @Override
            public void result(ApiModel apiModel, String actionName)
            {
                // Replies with a null model or an empty action name are dropped; the equals test
                // then keeps only replies tagged "a_ViewManager", so nothing else reaches
                // getAccessKeyResult.
                if( apiModel != null && !actionName.isEmpty() )
                {
                    if( actionName.equals("a_ViewManager") )
                    {
                        getAccessKeyResult(apiModel);
                    }
                }
            }
        }, false, true, true);
    }

    /**
     * This notification name is not the action name plus "_result"; the action is "a_ViewManager"
     * but listeners must subscribe to "a_ViewManager_get_access_key_result".
     */
    private void getAccessKeyResult(ApiModel apiModel)
    {
        sendNotification("a_ViewManager_get_access_key_result", apiModel);
    }

    public void GetAppLatestVersion(Object param)
    {
        super.SendApi((JSONObject)param, "config/getAppLatestVersionVue","a_ViewManager_get_app_latest_version", new ApiCallBack(){
            @Override
            public void result(ApiModel apiModel, String actionName)
            {
                if( apiModel != null && !actionName.isEmpty() ){
                    if( actionName.equals("a_ViewManager_get_app_latest_version") ){
                        sendNotification("a_ViewManager_get_app_latest_version_result", apiModel );
                    }
                }
            }
        },false, false);
    }

    /**
     * AutoLogin is the only SendApi call in this class that passes true for both trailing flags;
     * the others pass false, false.
     */
    public void AutoLogin(Object param)
    {
        super.SendApi((JSONObject)param, "user/autoLogin","a_ViewManager_auto_login", new ApiCallBack(){
            @Override
            public void result(ApiModel apiModel, String actionName)
            {
                if( apiModel != null && !actionName.isEmpty() ){
                    if( actionName.equals("a_ViewManager_auto_login") ){
                        sendNotification("a_ViewManager_auto_login_result", apiModel );
                    }
                }
            }
        },true, true);
    }

    public void CheckDailyLearn(Object param)
    {
        super.SendApi((JSONObject)param, "user/checkDailyLearn","a_ViewManager_check_daily_learn", new ApiCallBack(){
            @Override
            public void result(ApiModel apiModel, String actionName)
            {
                if( apiModel != null && !actionName.isEmpty() ){
                    if( actionName.equals("a_ViewManager_check_daily_learn") ){
                        sendNotification("a_ViewManager_check_daily_learn_result", apiModel );
                    }
                }
            }
        },false, false);
    }

    public void UpdateDailyLearn(Object param)
    {
        super.SendApi((JSONObject)param, "user/updateDailyLearn","a_ViewManager_update_daily_learn", new ApiCallBack(){
            @Override
            public void result(ApiModel apiModel, String actionName)
            {
                if( apiModel != null && !actionName.isEmpty() ){
                    if( actionName.equals("a_ViewManager_update_daily_learn") ){
                        sendNotification("a_ViewManager_update_daily_learn_result", apiModel );
                    }
                }
            }
        },false, false);
    }

    /**
     * Same pattern as UpdateDailyLearn against "user/updateDailyLearnTimeByMinute", relayed as
     * "a_ViewManager_update_daily_learn_time_by_minute_result".
     */
    public void UpdateDailyLearnTimeByMinute(Object param)
    {
        super.SendApi((JSONObject)param, "user/updateDailyLearnTimeByMinute","a_ViewManager_update_daily_learn_time_by_minute", new ApiCallBack(){
            @Override
            public void result(ApiModel apiModel, String actionName)
            {
                if( apiModel != null && !actionName.isEmpty() ){
                    if( actionName.equals("a_ViewManager_update_daily_learn_time_by_minute") ){
                        sendNotification("a_ViewManager_update_daily_learn_time_by_minute_result", apiModel );
                    }
                }
            }
        },false, false);
    }

    /**
     * A null argument sends nothing. cmd serves as both the request's action name and the
     * notification prefix, so listeners receive "a_ViewManager_check_order_receipt_result".
     */
    public void SetReceiptAndroid(Object params) {
        if(params != null) {
            final String cmd = "a_ViewManager_check_order_receipt";
            JSONObject param = (JSONObject) params;
            if(param != null){
                // Unlike the anonymous callbacks above, this lambda does not test apiModel for
                // null, so whatever model arrives with a matching action name is forwarded.
                super.SendApi(param, "product/setReceiptAndroid", cmd, (apiModel, actionName) -> {
                    if(actionName.equals(cmd))
                        sendNotification(cmd + "_result", apiModel);
                }, false, false);
            }
        }
    }

    /**
     * Same flow as SetReceiptAndroid, posting to "product/insertProductHistory" and notifying
     * "a_ViewManager_insert_product_history_result".
     */
    public void InsertProductHistory(Object params) {
        if(params != null) {
            final String cmd = "a_ViewManager_insert_product_history";
            JSONObject param = (JSONObject) params;
            if(param != null){
                super.SendApi(param, "product/insertProductHistory", cmd, (apiModel, actionName) -> {
                    if(actionName.equals(cmd))
                        sendNotification(cmd + "_result", apiModel);
                }, false, false);
            }
        }
    }
}
