/*
 * Queue, dispatch and callback machinery behind RestApi. Send* methods wrap the payload with id,
 * query, key and verb, and handleSendData appends it to _sendDataList after dropping older entries
 * for the same query and key, storing the callback under md5(query + key). The subclass timer
 * later calls Post, Get, Put or Delete, which hand the payload to a per-verb sender. Completion
 * goes through sendSuccessComplete or sendFailComplete, which find the callback by the same hash
 * and post it to a Handler, so the caller is notified on the thread that built this object.
 */
package com.obvoza.restapisdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RestApiAbstract {
    protected String _tag;
    protected ArrayList<JSONObject> _sendDataList; //等待send data
    protected JSONObject _sendData;
    protected int _retryNum;
    protected boolean _isWaitWrite;
    /**
     * One callback per query and key pair, keyed by the md5 hex of query concatenated with key, so
     * a newer request for the same pair replaces the older callback.
     */
    protected HashMap<String, RestApiCallBack> _callBackMap;
    protected Timer _timer;
    protected TimerTask _task;
    /**
     * Polling period of the dispatcher timer, in milliseconds.
     */
    protected final int _TIMER = 200;
    protected String _token;
    protected String _language;
    protected final String _LANGUAGE_PACK_PATH = "languagePack";
    protected String _serverIp;
    protected String _protocol;
    protected boolean _isShowLog;

    /**
     * Verb tags stored under the type field; their names must match the strings the dispatcher
     * switches on.
     */
    protected enum _SEND_TYPE {
        post,
        get,
        put,
        delete
    }

    private Handler handler;

    public RestApiAbstract() {
        // The Handler is created without an explicit Looper, so it binds to the constructing
        // thread's looper. This object must therefore be built on a thread that has one, and all
        // success and fail callbacks run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                RestApiModel data = null;
                RestApiCallBack callBack = null;
                // The message carries a JSONObject used as a bag: the RestApiModel under data, the
                // callback under callBack and the outcome under status. Only "success" and "fail"
                // reach the callback.
                JSONObject json = (JSONObject) msg.obj;
                try {
                    callBack = (json.has("callBack")) ? (RestApiCallBack) json.get("callBack") : null;
                    if (json != null) {
                        if (json.has("status")) {
                            String status = json.getString("status");
                            data = (json.has("data")) ? (RestApiModel) json.get("data") : null;
                            if (callBack != null) {
                                switch (status) {
                                    case "success":
                                        callBack.success(data);
                                        break;
                                    case "fail":
                                        callBack.fail((data));
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, such as a cast error, is only logged, and the caller's
                    // callback is not invoked.
                    showLog(RestApiError.GetMessage(RestApiError.RAER0001));
                }
            }
        };
    }

    //預處理要發送的資料
    private void handleSendData(JSONObject sendData, String query, String key, RestApiCallBack callBack) {
        String checkKey = "", checkQuery = "";
        if (_sendDataList != null) {
            if (_sendDataList.size() > 0) {
                showLog("5555555555555555");
                // Drops queued entries whose non-empty query and key equal the new ones, so only
                // the latest request for a pair is sent. For example, two SendGet calls with query
                // "users" and key "list" leave only the second queued.
                for (int i = 0; i < _sendDataList.size(); i++) {
                    JSONObject json = _sendDataList.get(i);
                    if (json != null) {
                        try {
                            if (json.has("query")) {
                                checkQuery = json.getString("query");
                            } else {
                                // A queued entry without query or key aborts the enqueue with a
                                // fail callback, but only when a callback is given; with a null
                                // callback the scan continues.
                                if (callBack != null) {
                                    callBack.fail(new RestApiModel(RestApiError.RAER0003, RestApiError.GetMessage(RestApiError.RAER0003), checkQuery));
                                    return;
                                }
                            }
                            if (json.has("key")) {
                                checkKey = json.getString("key");
                            } else {
                                if (callBack != null) {
                                    callBack.fail(new RestApiModel(RestApiError.RAER0002, RestApiError.GetMessage(RestApiError.RAER0002), checkQuery));
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            showLog(RestApiError.GetMessage(RestApiError.RAER0001));
                            if (callBack != null) {
                                callBack.fail(new RestApiModel(RestApiError.RAER0001, RestApiError.GetMessage(RestApiError.RAER0001), checkQuery));
                                return;
                            }
                        }
                    }

                    if (checkQuery.isEmpty() == false && checkQuery.equals(query)) {
                        if (checkKey.isEmpty() == false && checkKey.equals(key)) {
                            _sendDataList.remove(i);
                        }
                    }
                }
            }
        }
        // The new entry always goes to the tail, and the callback for the pair is replaced even if
        // no older entry was removed.
        _sendDataList.add(sendData);
        _callBackMap.remove(md5(query + key));
        _callBackMap.put(md5(query + key), callBack);
        // The timer also overwrites this field on each tick, so it only reflects the last entry
        // touched by either side.
        _sendData = sendData;
    }

    protected boolean SendPost(JSONObject json, String query, String key, RestApiCallBack callBack) {
        try {
            // The payload is copied through its string form, so later changes to the caller's
            // JSONObject do not reach the queued request. id stays empty because the POST sender
            // takes none.
            JSONObject sendData = new JSONObject();
            sendData.put("data", new JSONObject(json.toString()));
            sendData.put("id", "");
            sendData.put("query", query);
            sendData.put("key", key);
            sendData.put("type", _SEND_TYPE.post);
            handleSendData(sendData, query, key, callBack);
        } catch (JSONException e) {
            // With a null callback the catch falls through and the method returns true.
            if (callBack != null) {
                callBack.fail(new RestApiModel(RestApiError.RAER0001, RestApiError.GetMessage(RestApiError.RAER0001), query));
                return false;
            }
        }

        return true;
    }

    /**
     * Same envelope as SendPost but tagged get; the payload still travels under data to the GET
     * sender.
     */
    protected boolean SendGet(JSONObject json, String query, String key, RestApiCallBack callBack) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("data", new JSONObject(json.toString()));
            sendData.put("id", "");
            sendData.put("query", query);
            sendData.put("key", key);
            sendData.put("type", _SEND_TYPE.get);
            handleSendData(sendData, query, key, callBack);
        } catch (JSONException e) {
            if (callBack != null) {
                callBack.fail(new RestApiModel(RestApiError.RAER0001, RestApiError.GetMessage(RestApiError.RAER0001), query));
                return false;
            }
        }

        return true;
    }

    /**
     * The id is stored in the envelope, and Put later requires it to be non-empty; an empty id is
     * accepted here but never sent.
     */
    protected boolean SendPut(String id, JSONObject json, String query, String key, RestApiCallBack callBack) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("data", new JSONObject(json.toString()));
            sendData.put("id", id);
            sendData.put("query", query);
            sendData.put("key", key);
            sendData.put("type", _SEND_TYPE.put);
            handleSendData(sendData, query, key, callBack);
        } catch (JSONException e) {
            if (callBack != null) {
                callBack.fail(new RestApiModel(RestApiError.RAER0001, RestApiError.GetMessage(RestApiError.RAER0001), query));
                return false;
            }
        }

        return true;
    }

    /**
     * Same envelope as SendPut, tagged delete; RestApiDelete appends the id as the last URL path
     * segment.
     */
    protected boolean SendDelete(String id, JSONObject json, String query, String key, RestApiCallBack callBack) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("data", new JSONObject(json.toString()));
            sendData.put("id", id);
            sendData.put("query", query);
            sendData.put("key", key);
            sendData.put("type", _SEND_TYPE.delete);
            handleSendData(sendData, query, key, callBack);
        } catch (JSONException e) {
            if (callBack != null) {
                callBack.fail(new RestApiModel(RestApiError.RAER0001, RestApiError.GetMessage(RestApiError.RAER0001), query));
                return false;
            }
        }

        return true;
    }

    /**
     * Clears every queued request and callback before asking RestApiToken for a token, so anything
     * pending is dropped rather than replayed.
     */
    protected RestApiAbstract GetToken(JSONObject json, String query, RestApiCallBack callBack) {
        RestApiToken token = new RestApiToken(_serverIp, _isShowLog);
        RemoveQueueAll();
        token.Send(json, query, callBack);
        return this;
    }

    /**
     * Only the data part of the envelope is sent. The completion closes over query and key so the
     * outcome can be matched to the callback stored by handleSendData.
     */
    protected RestApiAbstract Post(JSONObject json, String query, String key) {
        RestApiPost post = new RestApiPost(_protocol, _serverIp, _token, _isShowLog);
        // Without a data field nothing is sent and neither completion method runs.
        if (json.has("data")) {
            try {
                post.Send(json.getJSONObject("data"), query, new RestApiCompleteCallBack() {
                    @Override
                    public void success(RestApiModel data) {
                        sendSuccessComplete(data, query, key);
                    }

                    @Override
                    public void fail(RestApiModel data) {
                        sendFailComplete(data, query, key);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    protected RestApiAbstract Get(JSONObject json, String query, String key) {
        RestApiGet get = new RestApiGet(_protocol, _serverIp, _token, _isShowLog);
        if (json.has("data")) {
            try {
                get.Send(json.getJSONObject("data"), query, new RestApiCompleteCallBack() {
                    @Override
                    public void success(RestApiModel data) {
                        sendSuccessComplete(data, query, key);
                    }

                    @Override
                    public void fail(RestApiModel data) {
                        sendFailComplete(data, query, key);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    protected RestApiAbstract Put(String id, JSONObject json, String query, String key) {
        RestApiPut put = new RestApiPut(_protocol, _serverIp, _token, _isShowLog);
        // Put needs both data and a non-empty id; otherwise it returns without sending.
        if (json.has("data") && id.isEmpty() == false) {
            try {
                put.Send(id, json.getJSONObject("data"), query, new RestApiCompleteCallBack() {
                    @Override
                    public void success(RestApiModel data) {
                        sendSuccessComplete(data, query, key);
                    }

                    @Override
                    public void fail(RestApiModel data) {
                        sendFailComplete(data, query, key);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    protected RestApiAbstract Delete(String id, JSONObject json, String query, String key) {
        RestApiDelete delete = new RestApiDelete(_protocol, _serverIp, _token, _isShowLog);
        // Same guard as Put: data and a non-empty id are both required before RestApiDelete is
        // started.
        if (json.has("data") && id.isEmpty() == false) {
            try {
                delete.Send(id, json.getJSONObject("data"), query, new RestApiCompleteCallBack() {
                    @Override
                    public void success(RestApiModel data) {
                        sendSuccessComplete(data, query, key);
                    }

                    @Override
                    public void fail(RestApiModel data) {
                        sendFailComplete(data, query, key);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Runs on the HTTP library's callback thread and only posts a message, leaving the caller's
     * callback to the Handler thread. It then lowers _isWaitWrite so the next tick may dispatch,
     * even when no callback is registered, for example after RemoveQueueByKey.
     */
    private void sendSuccessComplete(RestApiModel data, String query, String key) {
        if (_callBackMap != null) {
            RestApiCallBack callBack = _callBackMap.get(md5(query + key));
            if (callBack != null) {
                JSONObject json;
                try {
                    json = new JSONObject().put("key", key).put("data", data).put("callBack", callBack).put("status", "success");
                    Message msg = new Message();
                    msg.obj = json;
                    handler.sendMessage(msg);

                } catch (JSONException e) {
                }
            }
        }
        _isWaitWrite = false;
    }


    /**
     * Mirror of sendSuccessComplete with status fail; it also lowers the gate whatever happens.
     */
    private void sendFailComplete(RestApiModel data, String query, String key) {
        if (_callBackMap != null) {
            RestApiCallBack callBack = _callBackMap.get(md5(query + key));
            if (callBack != null) {
                JSONObject json;
                try {
                    json = new JSONObject().put("key", key).put("data", data).put("callBack", callBack).put("status", "fail");
                    Message msg = new Message();
                    msg.obj = json;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                }
            }
        }
        _isWaitWrite = false;
    }

    /**
     * Drops all callbacks and pending entries and lowers the gate. A request already in flight
     * still completes, finds no callback and only lowers the gate again.
     */
    protected void RemoveQueueAll() {
        if (_callBackMap != null) {
            if (_callBackMap.size() > 0)
                _callBackMap.clear();
        }
        if (_sendDataList != null) {
            if (_sendDataList.size() > 0)
                _sendDataList.clear();
        }
        _isWaitWrite = false;
    }

    /**
     * Removes the callback for the pair, then every pending entry whose query and key equal the
     * given ones.
     */
    protected void RemoveQueueByKey(String key, String query) {
        String checkKey = "", checkQuery = "";
        if (_callBackMap != null) {
            if (_callBackMap.size() > 0) {
                _callBackMap.remove(md5(query + key));
            }
        }
        if (_sendDataList != null) {
            if (_sendDataList.size() > 0) {
                for (int i = 0; i < _sendDataList.size(); i++) {
                    JSONObject json = _sendDataList.get(i);
                    if (json != null) {
                        try {
                            if (json.has("query"))
                                checkQuery = json.getString("query");
                            if (json.has("key"))
                                checkKey = json.getString("key");
                        } catch (JSONException e) {
                            showLog("RemoveQueueByKey system error");
                        }
                    }
                    if (checkQuery.isEmpty() == false && checkQuery.equals(query)) {
                        if (checkKey.isEmpty() == false && checkKey.equals(key)) {
                            _sendDataList.remove(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * The hash is used only as the callback map key. Bytes come from the platform default charset,
     * and each digest byte is appended as Integer.toHexString of its unsigned value, so 0x0A gives
     * "a" and 0xFF gives "ff". If MD5 is unavailable the result is an empty string.
     */
    private String md5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuffer sbuffer = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                sbuffer.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return sbuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    protected RestApiAbstract SetTag(String tag) {
        _tag = tag;
        return this;
    }

    protected RestApiAbstract SetLanguage(String language) {
        _language = language;
        return this;
    }

    protected RestApiAbstract SetServerIp(String serverip) {
        _serverIp = serverip;
        return this;
    }

    protected RestApiAbstract SetProtocol(String protocol) {
        _protocol = protocol;
        return this;
    }

    protected RestApiAbstract SetToken(String token) {
        _token = token;
        return this;
    }

    protected RestApiAbstract SetIsShowLog(boolean isShowLog) {
        _isShowLog = isShowLog;
        return this;
    }

    /**
     * _tag is the logcat tag, and nothing is logged after SetIsShowLog(false).
     */
    protected void showLog(String msg) {
        if (_isShowLog)
            Log.d(_tag, msg);
    }
}
