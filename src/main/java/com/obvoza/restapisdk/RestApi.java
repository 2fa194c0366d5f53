/*
 * Public front end over RestApiAbstract that also owns the background dispatcher. The constructor
 * resets all shared state and starts a Timer whose task polls the pending queue every _TIMER
 * milliseconds. Send* calls only enqueue. The timer task takes the head entry, picks the HTTP verb
 * from its type field and calls Post, Get, Put or Delete. Their completion handlers clear
 * _isWaitWrite so the next entry can go. The setters return this so configuration can be chained,
 * and nothing is dispatched until SetServerIp has given a non-empty address.
 */
package com.obvoza.restapisdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RestApi extends RestApiAbstract {
    public RestApi() {
        _tag = "";
        _serverIp = "";
        _language = "";
        _token = "";
        _retryNum = 0;
        // _isWaitWrite gates the dispatcher: while it is true each tick is skipped, so at most one
        // request is outstanding at a time.
        _isWaitWrite = false;
        _isShowLog = true;
        _sendData = null;
        _callBackMap = new HashMap<String, RestApiCallBack>();
        _sendDataList = new ArrayList<JSONObject>();

        _timer = new Timer();
        _task = new TimerTask() {
            @Override
            public void run() {
                String query, key;
                boolean started = false;
                // Every condition must hold for a tick to do work, so requests queued before
                // SetServerIp simply wait in the list.
                synchronized (RestApi.this) {
                if (_isWaitWrite == false
                        && (_serverIp.isEmpty() == false && _serverIp.length() > 0)
                        && _sendDataList != null
                        && _sendDataList.size() > 0
                        && _sendDataList.get(0) != null) {
                    try {
                        // The head entry is copied through its string form, and the enum stored
                        // under type comes back as a plain string, which is what the switch below
                        // matches against "post", "get", "put" or "delete".
                        _sendData = new JSONObject(_sendDataList.get(0).toString());
                        // throws when the queued entry has no data object
                        _sendData.getJSONObject("data");
                        query = _sendData.getString("query");
                        key = _sendData.getString("key");
                        String type = _sendData.getString("type");
                        String id = _sendData.getString("id");

                        // The gate is raised before the request starts; sendSuccessComplete or
                        // sendFailComplete lowers it again from the HTTP callback thread.
                        _retryNum = 0;
                        _isWaitWrite = true;

                        if (_sendData != null) {
                            switch (type) {
                                case "post":
                                    started = true;
                                    Post(_sendData, query, key);
                                    break;
                                case "get":
                                    started = true;
                                    Get(_sendData, query, key);
                                    break;
                                case "put": {
                                    started = true;
                                    Put(id, _sendData, query, key);
                                    break;
                                }
                                case "delete": {
                                    started = true;
                                    Delete(id, _sendData, query, key);
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        showLog("convert send data exception : " + e.toString());
                    }
                    // The head entry is dropped right after dispatch whether or not parsing
                    // succeeded, so a malformed entry is discarded rather than retried.
                    if (_sendDataList != null && _sendDataList.size() > 0) {
                        _sendDataList.remove(0);
                        _retryNum = 0;
                        _isWaitWrite = started;
                    } else {
                        _isWaitWrite = false;
                    }
                }
                }
            }
        };
        // The first tick runs immediately and then every 200 ms on the Timer's own thread, so the
        // queue and flags are touched from a thread other than the caller's.
        _timer.schedule(_task, 0, _TIMER);
    }

    /**
     * Returns true once the request is queued; the HTTP call itself happens on a later timer tick.
     */
    public boolean SendPost(JSONObject json, String query, String key, RestApiCallBack callBack) {
        synchronized (this) {
            return super.SendPost(json, query, key, callBack);
        }
    }

    public boolean SendGet(JSONObject json, String query, String key, RestApiCallBack callBack) {
        synchronized (this) {
            return super.SendGet(json, query, key, callBack);
        }
    }

    public boolean SendPut(String id, JSONObject json, String query, String key, RestApiCallBack callBack) {
        synchronized (this) {
            return super.SendPut(id, json, query, key, callBack);
        }
    }

    public boolean SendDelete(String id, JSONObject json, String query, String key, RestApiCallBack callBack) {
        synchronized (this) {
            return super.SendDelete(id, json, query, key, callBack);
        }
    }

    public RestApi SetTag(String tag) {
        super.SetTag(tag);
        return this;
    }

    public RestApi SetLanguage(String language) {
        super.SetLanguage(language);
        return this;
    }

    public RestApi SetServerIp(String serverip) {
        super.SetServerIp(serverip);
        return this;
    }

    public RestApi SetProtocol(String protocol) {
        super.SetProtocol(protocol);
        return this;
    }

    public RestApi SetToken(String token) {
        super.SetToken(token);
        return this;
    }

    public void RemoveQueueAll() {
        super.RemoveQueueAll();
    }

    /**
     * The argument order is key, then query; the callback removed is the one registered under
     * md5(query + key).
     */
    public void RemoveQueueByKey(String key, String query) {
        super.RemoveQueueByKey(key, query);
    }

    public RestApi SetIsShowLog(boolean isShowLog) {
        super.SetIsShowLog(isShowLog);
        return this;
    }
}
