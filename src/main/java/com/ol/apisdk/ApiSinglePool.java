/*
 * Queues API requests as JSON entries and sends them one at a time from a Timer that wakes every
 * 200 ms. Callers configure shared connection settings through the chaining setters and pass
 * requests to ApiAbstract through SendApi or GetAccessKey. The constructor's timer task takes the
 * head of _sendDataList, encodes its data and dispatches it by sendType. The _isWaitWrite flag
 * links the two sides: the task starts a send only while the flag is false, and sets it true once
 * a request is under way. Close stops the timer, and with it all further sending.
 */
package com.ol.apisdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONException;
import org.json.JSONObject;

// 核心
public class ApiSinglePool extends ApiAbstract 
{
    /**
     * Each setter forwards to ApiAbstract and returns this typed as ApiSinglePool, so a chain such
     * as SetTag(...).SetAesKey(...) keeps the pool's type.
     */
    public ApiSinglePool SetTag(String tag)
    { super.SetTag(tag); return this; }
    public ApiSinglePool SetSingleServerIp(String serverIp) 
    { super.SetSingleServerIp(serverIp); return this; }
    public ApiSinglePool SetAesKey(String aesKey)
    { super.SetAesKey(aesKey); return this; }
    public ApiSinglePool SetAesIv(String aesIv)
    { super.SetAesIv(aesIv); return this; }
    public ApiSinglePool SetTimeOutSeconds(int seconds)
    { super.SetTimeOutSeconds(seconds); return this; }
    public ApiSinglePool SetObjectId(String objectId)
    { super.SetObjectId(objectId); return this; }
    public ApiSinglePool SetLanguage(String language) 
    { super.SetLanguage(language); return this; }
    public ApiSinglePool SetIsShowLog(boolean isShowLog)
    { super.SetIsShowLog(isShowLog); return this; }
    public ApiSinglePool SetIsShowDownloadLog(boolean isShowDownloadLog) 
    { super.SetIsShowDownloadLog(isShowDownloadLog); return this; }
    public void RemoveQueueAll() 
    { super.RemoveQueueAll(); }
    public void RemoveQueueByKey(String key , String query) 
    { super.RemoveQueueByKey(key , query); }

    public ApiSinglePool SendApi(String query 
                               , String key
                               , ApiCallBack callBack
                               , boolean isGetAccessKey)
    { return this; }

    public ApiSinglePool SendApi(JSONObject data
                               , String query 
                               , String key
                               , ApiCallBack callBack
                               , boolean isGetAccessKey)
    { super.SendApi(data, query, key , callBack , isGetAccessKey); return this;}

    public ApiSinglePool SendApi(JSONObject data
                               , String query 
                               , String key
                               , String sendType
                               , String filePath
                               , ApiCallBack callBack
                               , boolean isGetAccessKey)
    { return this; }

    public ApiSinglePool SendApi(JSONObject data
                               , String filePath 
                               , String query
                               , String key
                               , ApiCallBack callBack
                               , ApiUploadProgressCallBack uploadCallBack
                               , boolean isGetAccessKey)
    { super.SendApi(data, filePath, query, key , callBack , uploadCallBack, isGetAccessKey); return this;}

    public ApiSinglePool SendApi(JSONObject data
                               , String query
                               , String key
                               , String sendType
                               , String filePath
                               , String fileName
                               , ApiCallBack callBack
                               , ApiUploadProgressCallBack uploadCallBack
                               , boolean isGetAccessKey)
    { return this; }

    /**
     * These two download overloads are declared to return ApiAbstract, unlike the others, so a
     * chain continued after them sees only the base type.
     */
    public ApiAbstract SendApi(JSONObject data
                             , String query
                             , String key
                             , String filePath
                             , ApiCallBack callBack
                             , ApiDownloadProgressCallBack downloadCallBack
                             , boolean isGetAccessKey)
    { super.SendApi(data, query, key, filePath, callBack, downloadCallBack ,isGetAccessKey); return this; }

    public ApiAbstract SendApi(JSONObject data
                             , String query
                             , String key
                             , ApiCallBack callBack
                             , ApiDownloadProgressCallBack downloadCallBack
                             , boolean isGetAccessKey)
    { super.SendApi(data, query, key, callBack, downloadCallBack, isGetAccessKey); return this; }

    public ApiSinglePool GetAccessKey(JSONObject data
                                    , String query
                                    , String key
                                    , ApiCallBack callBack
                                    , boolean isGetAccessKey)
    { super.GetAccessKey(data, query, key, callBack, isGetAccessKey); return this; }

    protected void showLog(String msg) 
    { super.showLog(msg); }
    
    /**
     * Only the timer is stopped; settings and queued entries are left as they are.
     */
    public void Close() {
        if (_timer != null) {
            // Timer.cancel prevents any further runs of _task, but a run already executing is
            // allowed to finish.
            _timer.cancel();
        }
        // Nulling the field lets a second Close pass the null check. Nothing shown reschedules the
        // task, so entries still in _sendDataList are not sent after this.
        _timer = null;
    }

    /**
     * Resets every inherited setting to its default (30 s timeout, logging on, download logging
     * off) with empty collections, then starts the sender. The timer starts here, so _serverIp
     * should be set before entries are queued; until then each tick only logs "server ip is
     * empty".
     */
    public ApiSinglePool() {
		_tag = "";
		_serverIp = "";
		_aesKey = "";
		_aesIv = "";
		_timeOutSeconds = 30;
		_objectId = "";
		_language = "";
		_retryNum = 0;
		_isWaitWrite = false;
		_isShowLog = true;
		_isShowDownloadLog = false;
		_sendData = null;
		_callBackMap = new HashMap<String, ApiCallBack>();
		_sendDataList = new ArrayList<JSONObject>();
		_uploadProgressCallBackMap = new HashMap<String, ApiUploadProgressCallBack>();
		_downloadProgressCallBackMap = new HashMap<String, ApiDownloadProgressCallBack>();

		// The Timer runs the task on its own background thread, separate from the threads that
		// call the setters and SendApi.
		_timer = new Timer();
        _task = new TimerTask() {

            @Override
            public void run() {
                // While a request is in flight the tick does nothing; only a false _isWaitWrite
                // lets the next entry start. The queue is read and its head removed under the
                // pool's lock, which the methods that add or remove entries also take.
                if (!_isWaitWrite) synchronized (ApiSinglePool.this) {
                    // Checked before the queue is touched, so with no server address entries stay
                    // queued rather than being dropped.
                    if (_serverIp.isEmpty() || _serverIp.length() <= 0) {
                        showLog("server ip is empty");
                        return;
                    }
                    
                    if (_sendDataList != null && _sendDataList.size() > 0 && _sendDataList.get(0) != null) {
                        boolean sent = false;
                        try {
                            // Reparsing the head's text gives _sendData its own copy, so later
                            // edits to the queued object do not reach the request being sent.
                            _sendData = new JSONObject(_sendDataList.get(0).toString());

                            // Missing fields fall back to JObjectUtil defaults of false, an empty
                            // JSONObject or an empty string; for example, an entry without
                            // sendType yields "" and matches no switch case below.
                            boolean isGetAccessKey = JObjectUtil.GetBoolean(_sendData, "isGetAccessKey");
                            JSONObject tempData = JObjectUtil.GetJObject(_sendData, "data");
                            String query = JObjectUtil.GetString(_sendData, "query");
                            String key = JObjectUtil.GetString(_sendData, "key");
                            String sendType = JObjectUtil.GetString(_sendData, "sendType");
                            String filePath = JObjectUtil.GetString(_sendData, "filePath");
                            
                            // toString(2) pretty-prints with a two-space indent and can throw
                            // JSONException, which the catch below also covers.
                            showLog("SendData : " + _sendData.toString(2));
                            // The retry count is reset per entry and the in-flight flag is set
                            // before dispatch, so the next 200 ms tick cannot start a second
                            // request while this one runs.
                            _retryNum = 0;
                            _isWaitWrite = true;
                            if (isGetAccessKey) {
                                // Access-key requests skip AES: the data's bytes are
                                // Base64-encoded, passed through rotate, and posted with the flag
                                // true.
                                String dataStr = rotate(Base64.toBase64String(tempData.toString().getBytes()));
                                post(dataStr , query , key, true);
                                sent = true;
                            } else {
                                // Other requests are Base64-encoded first, then AES-encrypted with
                                // the configured key and IV, then passed through rotate.
                                byte[] strToEncrypt = Base64.encode(tempData.toString().getBytes());
                                String dataStr = rotate(new AESCrypt(_aesKey, _aesIv).encrypt(strToEncrypt));
                                // An empty result skips dispatch, but the entry is still removed
                                // below.
                                if (!dataStr.isEmpty()) {
                                    // sendType selects the transfer, and only the file cases use
                                    // filePath; any other value, including the empty default,
                                    // sends nothing.
                                    switch (sendType) {
                                        case "postUploadFile":
                                            postUploadFile(dataStr, query, key, filePath);
                                            sent = true;
                                            break;
                                        case "postDownloadFile":
                                            postDownloadFile(dataStr, query, key, filePath);
                                            sent = true;
                                            break;
                                        case "postDownloadImage":
                                            postDownloadImage(dataStr, query, key);
                                            sent = true;
                                            break;

                                        // Both "post" and "get" go through getaccesstoken() rather
                                        // than calling post directly.
                                        case "post":
                                        case "get":
                                            getaccesstoken();
                                            sent = true;
                                            break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed entry is only logged; execution continues to the removal
                            // below, so the entry is discarded rather than retried.
                            showLog("convert send data exception : " + e.toString());
                        }

                        // The head is removed after every attempt, whether it was sent, skipped or
                        // failed to parse. The size was already checked above, so the else branch
                        // runs only if the list was emptied meanwhile.
                        if (_sendDataList != null && _sendDataList.size() > 0) {
                            _sendDataList.remove(0);
                            _retryNum = 0;
                            // The flag stays true after removal if a request was dispatched, so
                            // the next entry waits until _isWaitWrite is set back to false.
                            if (!sent)
                                _isWaitWrite = false;
                        } else {
                            _isWaitWrite = false;
                        }
                    }
                }
            }
        };

        // A delay of 0 runs the first tick at once. This overload is fixed-delay, so a slow tick
        // pushes later ones back instead of letting them pile up.
        _timer.schedule(_task, 0, _TIMER);
    }
}
