/*
 * Sends plain, upload, download and access-key requests through the ApiUtil singleton for PureMVC
 * proxy subclasses, and drives a shared loading overlay through notifications. Each send method
 * checks its input, may send the open-loading notification, records the caller's callback and an
 * end-loading flag in two maps keyed by group plus action, then hands ApiUtil an inner callback.
 * That inner callback builds a lookup key from the returned model and scropt_msg, removes and
 * invokes the matching caller callback, then sends the close-loading notification unless the
 * stored flag is false. The maps are instance state shared by every in-flight request of one
 * proxy.
 */
package com.obvoza.zen.ui.proxy;

import android.util.Log;

import com.obvoza.zen.ui.view.v_ViewManager;
import com.ol.apisdk.ApiCallBack;
import com.ol.apisdk.ApiDownloadProgressCallBack;
import com.ol.apisdk.ApiModel;
import com.ol.apisdk.ApiUploadProgressCallBack;
import com.ol.apisdk.ApiUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.obvoza.utils.InstallationUtil;
import org.puremvc.java.patterns.proxy.Proxy;

public class BaseProxy extends Proxy {
    private static final String _TAG = "BaseProxy";
    private String proxyName;
    private Object data;
    /**
     * Caller callbacks waiting for a reply; entries are put under group plus action and removed
     * when an inner callback looks them up.
     */
    private HashMap<String, ApiCallBack> _callBackMap = null;
    /**
     * Per-request close flag: false means the reply leaves the loading overlay open; true or no
     * entry means the reply closes it.
     */
    private HashMap<String,Boolean> _loadingCallBackMap = null;
    private HashMap<String,ApiUploadProgressCallBack> _uploadProgressCallBackMap = null;
    private HashMap<String,ApiDownloadProgressCallBack> _downloadProgressCallBackMap = null;

    private boolean isShowLog = false;

    /**
     * The maps are created once here and never replaced, so every request sent through this
     * instance shares them.
     */
    public BaseProxy(String proxyName, Object data) {
        super(proxyName, data);
        this.proxyName = proxyName;
        this.data = data;
        _callBackMap = new HashMap<String, ApiCallBack>();
        _loadingCallBackMap = new HashMap<String,Boolean>();
        _uploadProgressCallBackMap = new HashMap<String,ApiUploadProgressCallBack>();
    }

    public void SendApi() {
    }

    /**
     * Sends a JSON request and routes the reply to callBack; showLoading decides whether the
     * overlay opens, endLoading whether the reply closes it. Example: showLoading true with
     * endLoading false opens the overlay and leaves it open after the reply.
     */
    public void SendApi(JSONObject json_params, String api_group, String api_action, ApiCallBack callBack , boolean showLoading, boolean endLoading) {

        // A null json_params drops the request silently: no overlay opens and no callback ever
        // fires. A null api_group throws NullPointerException at the next check.
        if (json_params == null)
            return;
        // Only the group is checked; an empty action is sent as is.
        if (api_group.isEmpty()) {
            showLog("[BaseProxy] 缺少 query");
            return;
        }

        if (showLoading) {//start loading
            this.sendNotification("a_ViewManager_open_api_loading");
        }

        // The key is a plain concatenation, e.g. group "user" and action "login" give "userlogin";
        // a second request with the same pair before its reply replaces both the stored callback
        // and the flag.
        _callBackMap.put(api_group + api_action, callBack);
        _loadingCallBackMap.put(api_group + api_action,endLoading);
        try {
            // Writes the current activity's installation id into the caller's own JSONObject, so
            // the caller sees the object_id key afterwards; a JSONException is only printed and
            // the request is still sent.
            json_params.put("object_id",InstallationUtil.id(v_ViewManager.sharedInstance.GetCurrentActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The final true is forwarded to ApiUtil; the upload and download variants forward false.
        ApiUtil.GetSingleInstance().SendApi(json_params, api_group, api_action, new ApiCallBack() {
            @Override
            public void result(ApiModel model, String scropt_msg) {
                // A null model or empty scropt_msg ends here, so the caller's callback never runs
                // and the overlay is not closed; a null scropt_msg throws NullPointerException.
                if(model == null || scropt_msg.isEmpty())
                    return;
                // The lookup key is the model's group, a slash, its action, then scropt_msg, e.g.
                // "user/login" followed by the message; it is built from the reply, not from the
                // strings used when storing.
                String key = model.api_group +"/"+ model.api_action;
                if (_callBackMap != null && _callBackMap.size() > 0) {
                    ApiCallBack callback = _callBackMap.get( key + scropt_msg);
                    // Removed before the call, so each stored callback is delivered at most once.
                    _callBackMap.remove(key + scropt_msg);
                    if(callback != null){
                        callback.result(model, scropt_msg);
                    }
                }
                // With no flags stored for any request, the overlay is left as it is.
                if (_loadingCallBackMap== null || _loadingCallBackMap.size() <= 0){
                    return;
                }
                // Closes unless the flag is explicitly false: a true flag or a missing entry both
                // send the close notification, while endLoading false stored under this key keeps
                // the overlay open.
                if(_loadingCallBackMap.get(key + scropt_msg) == null || _loadingCallBackMap.get(key + scropt_msg) == true){
                    sendNotification("a_ViewManager_close_api_loading");
                }
                // Drops the flag so finished requests do not stay in the map.
                _loadingCallBackMap.remove(key + scropt_msg);
            }
        }, true);

    }
    /**
     * Same flow as the six-argument SendApi, but object_id is not added and showLoading serves
     * as both the open and the close flag, so an overlay opened here is closed by the reply.
     */
    public void SendApi(JSONObject json_params, String api_group, String api_action, ApiCallBack callBack , boolean showLoading) {
        if (json_params == null)
            return;
        if (api_group.isEmpty()) {
            showLog("[BaseProxy] 缺少 query");
            return;
        }

        if (showLoading) {//start loading
            this.sendNotification("a_ViewManager_open_api_loading");
        }

        _callBackMap.put(api_group + api_action, callBack);
        _loadingCallBackMap.put(api_group + api_action,showLoading);

        ApiUtil.GetSingleInstance().SendApi(json_params, api_group, api_action, new ApiCallBack() {
            @Override
            public void result(ApiModel model, String scropt_msg) {
                if(model == null || scropt_msg.isEmpty())
                    return;
                String key = model.api_group +"/"+ model.api_action;
                if (_callBackMap != null && _callBackMap.size() > 0) {
                    ApiCallBack callback = _callBackMap.get( key + scropt_msg);
                    _callBackMap.remove(key + scropt_msg);
                    if(callback != null){
                        callback.result(model, scropt_msg);
                    }
                }
                if (_loadingCallBackMap== null || _loadingCallBackMap.size() <= 0){
                    return;
                }
                if(_loadingCallBackMap.get(key + scropt_msg) == null || _loadingCallBackMap.get(key + scropt_msg) == true){
                    sendNotification("a_ViewManager_close_api_loading");
                }
                _loadingCallBackMap.remove(key + scropt_msg);
            }
        }, true);

    }

    /**
     * Uploads the file at file_path together with the JSON fields, with progress reported to
     * progressCallBack; reply routing follows SendApi, endLoading is the close flag, and object_id
     * is not added.
     */
    public void SendUploadApi(JSONObject json_params, String file_path, String api_group, String api_action, ApiCallBack callBack , ApiUploadProgressCallBack progressCallBack, boolean showLoading , boolean endLoading ) {
        if (json_params == null)
            return;
        if (api_group.isEmpty()) {
            showLog("[BaseProxy] 缺少 query");
            return;
        }

        if (showLoading) {//start loading
            this.sendNotification("a_ViewManager_open_api_loading");
        }

        _callBackMap.put(api_group + api_action, callBack);
        _loadingCallBackMap.put(api_group + api_action, endLoading);
        // file_path goes before the group, and false is the final ApiUtil argument.
        ApiUtil.GetSingleInstance().SendApi(json_params, file_path, api_group, api_action, new ApiCallBack() {
            @Override
            public void result(ApiModel model, String scropt_msg) {
                if(model == null || scropt_msg.isEmpty())
                    return;
                String key = model.api_group +"/"+ model.api_action;
                if (_callBackMap != null && _callBackMap.size() > 0) {
                    ApiCallBack callback = _callBackMap.get( key + scropt_msg);
                    _callBackMap.remove(key + scropt_msg);
                    if(callback != null){
                        callback.result(model, scropt_msg);
                    }
                }
                if (_loadingCallBackMap== null || _loadingCallBackMap.size() <= 0){
                    return;
                }
                if(_loadingCallBackMap.get(key + scropt_msg) == null || _loadingCallBackMap.get(key + scropt_msg) == true){
                    sendNotification("a_ViewManager_close_api_loading");
                }
                _loadingCallBackMap.remove(key + scropt_msg);
            }
        }, progressCallBack ,false);

    }
    /**
     * Upload variant whose close flag is showLoading, so an overlay it opens is also closed by
     * the reply.
     */
    public void SendUploadApi(JSONObject json_params, String file_path, String api_group, String api_action, ApiCallBack callBack , ApiUploadProgressCallBack progressCallBack, boolean showLoading ) {
        if (json_params == null)
            return;
        if (api_group.isEmpty()) {
            showLog("[BaseProxy] 缺少 query");
            return;
        }

        if (showLoading) {//start loading
            this.sendNotification("a_ViewManager_open_api_loading");
        }

        _callBackMap.put(api_group + api_action, callBack);
        _loadingCallBackMap.put(api_group + api_action,showLoading);
        ApiUtil.GetSingleInstance().SendApi(json_params, file_path, api_group, api_action, new ApiCallBack() {
            @Override
            public void result(ApiModel model, String scropt_msg) {
                if(model == null || scropt_msg.isEmpty())
                    return;
                String key = model.api_group +"/"+ model.api_action;
                if (_callBackMap != null && _callBackMap.size() > 0) {
                    ApiCallBack callback = _callBackMap.get( key + scropt_msg);
                    _callBackMap.remove(key + scropt_msg);
                    if(callback != null){
                        callback.result(model, scropt_msg);
                    }
                }
                if (_loadingCallBackMap== null || _loadingCallBackMap.size() <= 0){
                    return;
                }
                if(_loadingCallBackMap.get(key + scropt_msg) == null || _loadingCallBackMap.get(key + scropt_msg) == true){
                    sendNotification("a_ViewManager_close_api_loading");
                }
                _loadingCallBackMap.remove(key + scropt_msg);
            }
        }, progressCallBack ,false);

    }

    /**
     * Downloads to download_path with progress reported to progressCallBack; showLoading both
     * opens the overlay and, stored as the flag, lets the reply close it.
     */
    public void SendDownloadApi(JSONObject json_params, String download_path, String api_group, String api_action, ApiCallBack callBack , ApiDownloadProgressCallBack progressCallBack, boolean showLoading) {
        if (json_params == null)
            return;
        if (api_group.isEmpty()) {
            showLog("[BaseProxy] 缺少 query");
            return;
        }

        if (showLoading) {//start loading
            this.sendNotification("a_ViewManager_open_api_loading");
        }

        _callBackMap.put(api_group + api_action, callBack);
        _loadingCallBackMap.put(api_group + api_action,showLoading);
        // Here the path goes after the action, whereas the upload call passes file_path before the
        // group.
        ApiUtil.GetSingleInstance().SendApi(json_params, api_group, api_action, download_path, new ApiCallBack() {
            @Override
            public void result(ApiModel model, String scropt_msg) {
                if(model == null || scropt_msg.isEmpty())
                    return;
                String key = model.api_group +"/"+ model.api_action;
                if (_callBackMap != null && _callBackMap.size() > 0) {
                    ApiCallBack callback = _callBackMap.get( key + scropt_msg);
                    _callBackMap.remove(key + scropt_msg);
                    if(callback != null){
                        callback.result(model, scropt_msg);
                    }
                }
                if (_loadingCallBackMap== null || _loadingCallBackMap.size() <= 0){
                    return;
                }
                if(_loadingCallBackMap.get(key + scropt_msg) == null || _loadingCallBackMap.get(key + scropt_msg) == true){
                    sendNotification("a_ViewManager_close_api_loading");
                }
                _loadingCallBackMap.remove(key + scropt_msg);
            }
        }, progressCallBack ,false);
    }

    /**
     * Like SendDownloadApi but ApiUtil receives no target path; showLoading is both the open
     * and the close flag.
     */
    public void SendDownloadImageApi(JSONObject json_params, String api_group, String api_action, ApiCallBack callBack , ApiDownloadProgressCallBack progressCallBack, boolean showLoading) {
        if (json_params == null)
            return;
        if (api_group.isEmpty()) {
            showLog("[BaseProxy] 缺少 query");
            return;
        }

        if (showLoading) {//start loading
            this.sendNotification("a_ViewManager_open_api_loading");
        }
        _callBackMap.put(api_group + api_action, callBack);
        _loadingCallBackMap.put(api_group + api_action,showLoading);
        ApiUtil.GetSingleInstance().SendApi(json_params, api_group, api_action, new ApiCallBack() {
            @Override
            public void result(ApiModel model, String scropt_msg) {
                if(model == null || scropt_msg.isEmpty())
                    return;
                String key = model.api_group +"/"+ model.api_action;
                if (_callBackMap != null && _callBackMap.size() > 0) {
                    ApiCallBack callback = _callBackMap.get( key + scropt_msg);
                    _callBackMap.remove(key + scropt_msg);
                    if(callback != null){
                        callback.result(model, scropt_msg);
                    }
                }
                if (_loadingCallBackMap== null || _loadingCallBackMap.size() <= 0){
                    return;
                }
                if(_loadingCallBackMap.get(key + scropt_msg) == null || _loadingCallBackMap.get(key + scropt_msg) == true){
                    sendNotification("a_ViewManager_close_api_loading");
                }
                _loadingCallBackMap.remove(key + scropt_msg);
            }
        }, progressCallBack ,false);
    }
    /**
     * Image download variant where endLoading, not showLoading, decides whether the reply
     * closes the overlay.
     */
    public void SendDownloadImageApi(JSONObject json_params, String api_group, String api_action, ApiCallBack callBack , ApiDownloadProgressCallBack progressCallBack, boolean showLoading,boolean endLoading) {
        if (json_params == null)
            return;
        if (api_group.isEmpty()) {
            showLog("[BaseProxy] 缺少 query");
            return;
        }

        if (showLoading) {//start loading
            this.sendNotification("a_ViewManager_open_api_loading");
        }
        _callBackMap.put(api_group + api_action, callBack);
        _loadingCallBackMap.put(api_group + api_action,endLoading);
        ApiUtil.GetSingleInstance().SendApi(json_params, api_group, api_action, new ApiCallBack() {
            @Override
            public void result(ApiModel model, String scropt_msg) {
                if(model == null || scropt_msg.isEmpty())
                    return;
                String key = model.api_group +"/"+ model.api_action;
                if (_callBackMap != null && _callBackMap.size() > 0) {
                    ApiCallBack callback = _callBackMap.get( key + scropt_msg);
                    _callBackMap.remove(key + scropt_msg);
                    if(callback != null){
                        callback.result(model, scropt_msg);
                    }
                }
                if (_loadingCallBackMap== null || _loadingCallBackMap.size() <= 0){
                    return;
                }
                if(_loadingCallBackMap.get(key + scropt_msg) == null || _loadingCallBackMap.get(key + scropt_msg) == true){
                    sendNotification("a_ViewManager_close_api_loading");
                }
                _loadingCallBackMap.remove(key + scropt_msg);
            }
        }, progressCallBack ,false);
    }

    /**
     * Requests an access key through ApiUtil.GetAccessKey. Unlike the send methods, isStartLoading
     * opens the overlay, endLoading decides closing, and isGetAccessKey is only forwarded to
     * ApiUtil.
     */
    public void GetAccessKey(JSONObject json_params, String oauth_group, String oauth_action, ApiCallBack callBack , boolean isGetAccessKey , boolean isStartLoading, boolean endLoading) {

        if (json_params == null)
            return;
        // oauth_group takes the place of api_group, so the entry is stored under oauth_group +
        // oauth_action.
        if (oauth_group.isEmpty()) {
            showLog("[BaseProxy] 缺少 query");
            return;
        }

        if (isStartLoading) {//start loading
            this.sendNotification("a_ViewManager_open_api_loading");
        }

        _callBackMap.put(oauth_group + oauth_action, callBack);
        _loadingCallBackMap.put(oauth_group + oauth_action,endLoading);

        ApiUtil.GetSingleInstance().GetAccessKey(json_params, oauth_group, oauth_action, new ApiCallBack() {
            @Override
            public void result(ApiModel model, String scropt_msg) {
                if(model == null || scropt_msg.isEmpty())
                    return;
                String key = model.api_group +"/"+ model.api_action;
                if (_callBackMap != null && _callBackMap.size() > 0) {
                    ApiCallBack callback = _callBackMap.get( key + scropt_msg);
                    _callBackMap.remove(key + scropt_msg);
                    if(callback != null){
                        callback.result(model, scropt_msg);
                    }
                }
                if (_loadingCallBackMap== null || _loadingCallBackMap.size() <= 0){
                    return;
                }
                if(_loadingCallBackMap.get(key + scropt_msg) == null || _loadingCallBackMap.get(key + scropt_msg) == true){
                    sendNotification("a_ViewManager_close_api_loading");
                }
                _loadingCallBackMap.remove(key + scropt_msg);
            }
        }, isGetAccessKey);

    }

    /**
     * Writes to Logcat under the BaseProxy tag only while isShowLog is true.
     */
    private void showLog(String objLog) {
        if (this.isShowLog) {
            Log.d(_TAG, objLog);
        }
    }

}
