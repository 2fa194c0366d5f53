/*
 * Posts a removal request for offline-listen entries through the RestApiUtil singleton and reports
 * the outcome by notification, registering under NAME like the other proxies.
 */
package com.obvoza.zen.ui.proxy;

import android.util.Log;

import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;

import org.json.JSONObject;

public class p_OfflineListen extends BaseProxy {
    public static final String NAME = "p_OfflineListen";

    public p_OfflineListen(){
        super(p_OfflineListen.NAME, null);
    }

    // 刪除離線講解內的資料
    public void delPageOfflineListen(Object data) {
        // Input that is not a JSONObject, null included, is ignored. On success the raw
        // RestApiModel is forwarded; a failure is only logged and sends no notification.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "page_offline_listen", "a_OfflineListen_del_page_offline_listen", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_OfflineListen_del_page_offline_listen_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "delPageOfflineListen Fail");
                }
            });
        }
    }
}
