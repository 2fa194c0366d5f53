/*
 * Queues API requests under a query-plus-key pair and delivers each result to the caller's
 * callback. Each SendApi or GetAccessKey call wraps a copy of the upload data into a request
 * object. checkSendDataList stores that object in _sendDataList, registers its callbacks under
 * query+key and makes it the current _sendData. getaccesstoken encodes the current request and
 * sends it through getaccesstokenPost, whose response is re-encoded and routed by its sendType to
 * post, postUploadFile, postDownloadFile or postDownloadImage. Every path ends in completeFunction
 * or errorFunction, which build an ApiModel, drop the request's callbacks and pass the result to
 * the handler, so the caller's callback runs on the handler's thread.
 */
package com.ol.apisdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiAbstract {
    /**
     * Pending request objects, each holding data, query, key and isGetAccessToken, plus sendType
     * and filePath for the SendApi variants; checkSendDataList removes older entries with the same
     * query and key before adding.
     */
    protected ArrayList<JSONObject>                      _sendDataList;
    /**
     * Caller callbacks keyed by query concatenated with key: query "user/login" and key "a1" give
     * "user/logina1". An entry is removed when its result or error is dispatched.
     */
    protected HashMap<String, ApiCallBack>               _callBackMap;
    /**
     * Optional progress callbacks under the same query+key keys; each is handed to the transfer
     * object when the transfer starts and removed when it ends.
     */
    protected HashMap<String, ApiUploadProgressCallBack> _uploadProgressCallBackMap;
    protected HashMap<String, ApiDownloadProgressCallBack> _downloadProgressCallBackMap;
    /**
     * Key and IV given to AESCrypt and to every transfer object; outgoing payloads are encrypted
     * with them.
     */
    protected String                                       _aesKey;
    protected String                                       _aesIv;
    protected String                                       _serverIp;

    protected String  _objectId;
    /**
     * Selects the folder under languagePack that GetErrorMessage reads; it must be non-null before
     * any error message is looked up, because isEmpty is called on it.
     */
    protected String  _language;
    protected Timer   _timer;
    /**
     * Reset to false whenever a request completes, fails through errorFunction, or the queue is
     * cleared. Volatile, because the timer thread and the reply threads both set it.
     */
    protected volatile boolean _isWaitWrite;
    protected boolean _isShowLog;
    protected boolean _isShowDownloadLog;
    /**
     * Passed only to ApiPost; the file and image transfers receive no timeout from this class.
     */
    protected int                                 _timeOutSeconds;
    protected String                              _tag;
    protected TimerTask                           _task;
    protected final int                           _TIMER                 = 200;
    protected final String  _LANGUAGE_PACK_PATH    = "languagePack";
    /**
     * Most recently queued request. getaccesstoken and the one-argument errorFunction read query,
     * key and data from here, not from the arguments of the callback that triggered them.
     */
    protected JSONObject                                       _sendData;
    protected int                                              _retryNum;

    /**
     * Stored under "sendType" in each request; the token response echoes a sendType string that
     * getaccesstokenPost switches on.
     */
    protected static enum sendType{
        post,
        postUploadFile,
        postDownloadFile,
        postDownloadImage,
        get,
    }

    /**
     * These overloads return this without queuing anything; being protected and non-final, a
     * subclass can override them.
     */
    protected ApiAbstract SendApi(String client_id,String client_secret,ApiCallBack callBack,boolean isSearchMetaData) { return this; }

    protected ApiAbstract SendApi(JSONObject uploadData,String client_id,String client_secret,String uploadFilePaths, String uploadFileUriPaths,ApiCallBack callBack,boolean isSearchMetaData) { return this; }

    protected ApiAbstract SendApi(JSONObject uploadData,String client_id,String client_secret,String uploadFilePaths, String uploadFileUriPaths,String uploadFileTypes,ApiCallBack callBack,ApiUploadProgressCallBack uploadCallBack,boolean isSearchMetaData){ return this; }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction must happen on a thread with a Looper, and callbacks then run on that thread.
     */
    private Handler handler =  new Handler() {
        public void handleMessage(Message msg) {
            // msg.obj is always the JSONObject built by completeFunction or errorFunction, with
            // key, data and callBack entries.
            JSONObject reJSONObject = (JSONObject) msg.obj;
            try {
                // The ApiModel and callback were put in as plain objects, so get returns them as
                // stored and the casts succeed.
                ApiModel apiData = (ApiModel) reJSONObject.get("data");
                ApiCallBack apiCallBack = (ApiCallBack) reJSONObject.get("callBack");
                String key                   = JObjectUtil.GetString(reJSONObject, "key");

                if(apiCallBack != null){
                    showLog("[callBack.result]");
                    apiCallBack.result(apiData,key);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Turns a successful response into an ApiModel and dispatches it to the callback registered
     * under query+key.
     */
    private void completeFunction(JSONObject result,String query,String key){
        // An empty query or key returns before any lookup and leaves _isWaitWrite as it was.
        if(query.isEmpty() || key.isEmpty()){
            return;
        }

        // When no callbacks are registered or result is null, nothing is dispatched and
        // _isWaitWrite is not reset by this method.
        if(_callBackMap != null && _callBackMap.size() > 0 && result != null){
            ApiCallBack apiCallBack = _callBackMap.get(query+key);

            showLog("query : "+query+" key : "+key);

            // A response with no registered callback, for example one removed by RemoveQueueByKey,
            // is dropped here.
            if(apiCallBack == null){
                showLog("[CompleteFunction] callBack is null");
                _isWaitWrite = false;
                return;
            }

            // The callback is removed before dispatch, so a later response for the same query+key
            // finds no callback.
            _callBackMap.remove(query+key);

            ApiModel apiData          = new ApiModel();
            apiData.record            = JObjectUtil.GetJArray(result,"record");
            apiData.rt                = JObjectUtil.GetJObject(result,"rt");
            apiData.page              = JObjectUtil.GetJObject(result,"page");
            apiData.res               = JObjectUtil.GetString(result,"res");
            apiData.error_code        = JObjectUtil.GetString(result,"error_code");
            apiData.error_message     = JObjectUtil.GetString(result,"error_message");
            apiData.api_group         = JObjectUtil.GetString(result,"api_group");
            apiData.api_action        = JObjectUtil.GetString(result,"api_action");
            apiData.object_id         = JObjectUtil.GetString(result,"object_id");
            apiData.aes_iv            = JObjectUtil.GetString(result,"aes_iv");
            apiData.aes_key           = JObjectUtil.GetString(result,"aes_key");

            try{
                // The model and callback travel inside a JSONObject so handleMessage can unpack
                // them; sendMessage queues the call onto the handler's thread instead of running
                // the callback on this one.
                JSONObject json     = new JSONObject().put("key",key).put("data",apiData).put("callBack",apiCallBack);
                Message message     = new Message();
                message.obj         = json;
                handler.sendMessage(message);
            }catch (JSONException e){
                showLog("[CompleteFunction] JSONException : "+e.toString());
                _isWaitWrite = false;
            }


            // Reached whether or not the message was queued, so the flag is reset on both paths.
            _isWaitWrite = false;

            // Progress callbacks for this request are no longer needed once its result is
            // dispatched.
            if(_uploadProgressCallBackMap != null && _uploadProgressCallBackMap.size() > 0){
                _uploadProgressCallBackMap.remove(query+key);
            }

            if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0){
                _downloadProgressCallBackMap.remove(query+key);
            }
        }
    }

    /**
     * Reports a failure to the callback of the current _sendData request, with res "0" and the
     * given code.
     */
    private void errorFunction(String errorCode){
        if(_sendData != null){
            errorFunction(errorCode,JObjectUtil.GetString(_sendData,"query"),JObjectUtil.GetString(_sendData,"key"));
        }
    }

    /**
     * Reports a failure to the callback registered under the given query and key, with res "0"
     * and the given code.
     */
    private void errorFunction(String errorCode,String query,String key){
        if(_sendData != null){

            ApiModel apiData      = new ApiModel();
            apiData.record        = null;
            apiData.rt            = null;
            apiData.page          = null;
            // "0" marks failure in the res field callers receive.
            apiData.res           = "0";
            apiData.error_code    = errorCode;
            apiData.error_message = GetErrorMessage(errorCode,query);

            // A query such as "user/login" splits into api_group "user" and api_action "login";
            // with fewer than two parts both are left unset.
            String[] splitQueryArray = query.split("/");

            if(splitQueryArray != null && splitQueryArray.length >= 2){
                apiData.api_group  = splitQueryArray[0];
                apiData.api_action = splitQueryArray[1];
            }

            // If no callbacks are registered at all, the error is logged nowhere and nothing is
            // delivered.
            if(_callBackMap != null && _callBackMap.size() > 0){
                ApiCallBack apiCallBack = _callBackMap.get(query+key);

                if(apiCallBack != null){
                    try{
                        JSONObject json      = new JSONObject().put("key",key).put("data",apiData).put("callBack",apiCallBack);
                        Message message      = new Message();
                        message.obj          = json;
                        handler.sendMessage(message);
                    }catch (JSONException e){
                        e.printStackTrace();
                        showLog("[ErrorFunction] JSONException : "+e.toString());
                        _isWaitWrite = false;
                    }
                }
                // The entry is removed even when its callback was null.
                _callBackMap.remove(query+key);
            }

            if(_uploadProgressCallBackMap != null && _uploadProgressCallBackMap.size() > 0){
                _uploadProgressCallBackMap.remove(query+key);
            }

            if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0){
                _downloadProgressCallBackMap.remove(query+key);
            }

            // Runs only when _sendData exists; with no current request this method does nothing.
            _isWaitWrite = false;
        }
    }

    /**
     * Sends an encoded payload for a token and then re-sends the returned data by its sendType;
     * returns at once if post, query or key is empty.
     */
    protected void getaccesstokenPost(String post,String query,String key){
        if(post.isEmpty() || query.isEmpty() || key.isEmpty()){
            return;
        }

        showLog("getaccesstokenPost");
        // The whole current request, _sendData, is passed along with the encoded payload.
        new ApiGetAccessTokenPost(_serverIp,_objectId,_aesKey,_aesIv).Send(_sendData,post, query, key, new ApiCompleteCallBack() {
                @Override
                public void result(JSONObject result, String query, String key) {

                    showLog("getaccesstokenPost CompleteCallBack Result");

                    // Without a sendType in the response the request cannot be routed, so it is
                    // failed with a fixed code.
                    if(JObjectUtil.IsValid(result,"sendType")){
                        // The returned data is encoded the same way as in getaccesstoken: JSON
                        // text, Base64, AES encryption, then rotate.
                        AESCrypt aesCrypt = new AESCrypt(_aesKey,_aesIv);
                         String SND_TYPE    = JObjectUtil.GetString(result,"sendType");
                        String org         = JObjectUtil.GetJObject(result,"data").toString();
                        byte[] splitByte   = Base64.encode(org.getBytes());
                        String post        = rotate(aesCrypt.encrypt(splitByte));

                        // The sendType string is compared with the case labels as written; a value
                        // that matches no label sends nothing and calls no callback.
                        switch (SND_TYPE){
                            case "post":
                                // Passing false makes post hand true to ApiPost, because post
                                // negates this flag.
                                post(post,query,key,false);
                                break;
                            case "postUploadFile":
                                // The file path comes from the token response, not from the queued
                                // request.
                                String uploadFilePath = JObjectUtil.GetString(result,"filePath");
                                postUploadFile(post,query,key,uploadFilePath);
                                break;
                            case "postDownloadFile":
                                String downloadFilePath = JObjectUtil.GetString(result,"filePath");
                                postDownloadFile(post,query,key,downloadFilePath);
                                break;
                            case "postDownloadImage":
                                postDownloadImage(post,query,key);
                                break;
                        }


                    }else{

                        showLog("[GetAccessToken] SendType is null");

                        errorFunction("getAccessTokenResponseSendTypeNull",query,key);
                    }

                }
            }, new ApiErrorCallBack() {
                @Override
                public void result(String error_code, String query, String key) {
                    showLog("getaccesstokenPost ErrorCallBack : "+error_code);
                    errorFunction(error_code,query,key);
                }
            });
    }

    /** Queues a request, replacing any pending one with the same query and key. */
    private synchronized void checkSendDataList(JSONObject reJSONObject,String query,String key,ApiCallBack apiCallBack,ApiUploadProgressCallBack uploadProgressCallBack,ApiDownloadProgressCallBack downloadProgressCallBack){

        // An entry matches only when both its query and key are non-empty and equal to the given
        // ones.
        if(_sendDataList != null && _sendDataList.size() > 0){
            String nowQuery,nowKey;
            nowQuery = "";
            nowKey   = "";
            for (int i = 0;i < _sendDataList.size();i++){
                JSONObject tmp = _sendDataList.get(i);

                if(tmp != null){
                    nowQuery = JObjectUtil.GetString(tmp,"query");
                    nowKey   = JObjectUtil.GetString(tmp,"key");
                }

                if(!nowQuery.isEmpty() && nowQuery.equals(query) && !nowKey.isEmpty() && nowKey.equals(key)){
                    _sendDataList.remove(i);
                }
            }
        }

        // _sendDataList and _callBackMap are used without null checks here, so both must exist
        // before any request is queued; the progress maps must exist whenever a progress callback
        // is given.
        _sendDataList.add(reJSONObject);

        // Re-queuing the same query+key replaces the older callback.
        _callBackMap.remove(query+key);
        _callBackMap.put(query+key,apiCallBack);

        // A null progress callback leaves any earlier one for the same query+key in place.
        if(uploadProgressCallBack != null){
            _uploadProgressCallBackMap.remove(query+key);
            _uploadProgressCallBackMap.put(query+key,uploadProgressCallBack);
        }

        if(downloadProgressCallBack != null){
            _downloadProgressCallBackMap.remove(query+key);
            _downloadProgressCallBackMap.put(query+key,downloadProgressCallBack);
        }

        // _sendData always ends up as the request just queued, which later steps read.
        _sendData = reJSONObject;
    }

    /**
     * Encodes the current request's data and starts the token exchange; does nothing when no
     * request is queued.
     */
    protected void getaccesstoken(){
        try {
            if(_sendData != null) {

                String query = JObjectUtil.GetString(_sendData, "query");
                String key   = JObjectUtil.GetString(_sendData, "key");

                JSONObject data = JObjectUtil.GetJObject(_sendData, "data");
                // Token fields are stripped from the payload before it is encoded for the token
                // exchange.
                data.remove("token_key");
                data.remove("token_time");

                // Encoding order: data JSON text is Base64-encoded, then AES-encrypted with the
                // configured key and IV, then rotated; the response path repeats the same order.
                AESCrypt aesCrypt = new AESCrypt(_aesKey,_aesIv);
                byte[] splitByte  = Base64.encode(data.toString().getBytes());
                String post       = rotate(aesCrypt.encrypt(splitByte));

                // The key and IV are masked in the log; only query, data and the encoded payload
                // are printed.
                showLog("[GetAccessToken] Send AesKey : ***");
                showLog("[GetAccessToken] Send AesIv : ***");
                showLog("[GetAccessToken] Send Query : "+query);
                // toString(2) can throw JSONException, which the outer catch turns into
                // getAccessTokenParserFail.
                showLog("[GetAccessToken] Send Data : "+data.toString(2));
                showLog("[GetAccessToken] Send Res : "+post);

                // An empty encoded payload is treated as an encoding failure.
                if(!post.isEmpty()){
                    getaccesstokenPost(post,query,key);
                }else{
                    errorFunction("getAccessTokenParserFail");
                }
            }

        } catch (JSONException e) {
            errorFunction("getAccessTokenParserFail");
        }
    }

    /**POST*/
    protected void post(String send,String query,String key,boolean isGetAccessToken){
        try{
                   // The flag is inverted before it is handed to ApiPost.
                   new ApiPost(_serverIp, _objectId, _aesKey, _aesIv, _timeOutSeconds).Send(send, query, key, !isGetAccessToken, new ApiCompleteCallBack() {
                    @Override
                    public void result(JSONObject result, String query, String key) {

                        try {
                            showLog("post CompleteCallBack Result : "+result.toString(2));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Success goes through completeFunction, which dispatches to the callback
                        // registered under the query and key that ApiPost reports back.
                        completeFunction(result, query, key);
                    }

                }, new ApiErrorCallBack() {
                    @Override
                    public void result(String error_code, String query, String key) {
                        showLog("post ErrorCallBack Result : "+error_code);
                        errorFunction(error_code,query,key);
                    }

                });

        }catch (Exception e){

            // Only exceptions thrown while building or starting the request reach here; transport
            // errors arrive through the error callback.
            errorFunction("postException",query,key);

            showLog("[Post] Exception : "+e);
        }

    }

    /**POST_DOWNLOAD_FILE*/
    protected void postDownloadFile(String send,String query,String key,String file_id){
        try{

            showLog("postDownloadFile");

            // Looked up before sending, because the transfer object receives the progress callback
            // directly.
            ApiDownloadProgressCallBack downloadProgressCallBack = null;

            if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0){
                downloadProgressCallBack = _downloadProgressCallBackMap.get(query+key);
            }

            // The file_id argument receives the filePath value from the token response.
            new ApiPostDownloadFile(_serverIp,_objectId,_aesKey,_aesIv,_isShowDownloadLog).Send(send, query , key,file_id, new ApiCompleteCallBack() {
                @Override
                public void result(JSONObject result,String query,String key) {

                    try {
                        showLog("postDownloadFile CompleteCallBack Result : "+result.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    completeFunction(result,query,key);

                    // completeFunction removes this entry only when it found a callback and a
                    // non-null result; this removal covers its early-return paths.
                    if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0) {
                        _downloadProgressCallBackMap.remove(query+key);
                    }

                }

            }, new ApiErrorCallBack() {
                @Override
                public void result(String error_code, String query, String key) {
                    showLog("postDownloadFile ErrorCallBack Result : "+error_code);
                    // errorFunction and the removal below both use the query and key this
                    // callback received.
                    errorFunction(error_code,query,key);

                    if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0) {
                        _downloadProgressCallBackMap.remove(query+key);
                    }
                }

            },downloadProgressCallBack);
        }catch (Exception e){
            showLog("[PostDownloadFile] exception : "+e.toString());
            errorFunction("postDownloadFileeException",query,key);
        }
    }

    /**POST_DOWNLOAD_IMAGE*/
    protected void postDownloadImage(String send,String query,String key){
        try{
            showLog("postDownloadImage");

            ApiDownloadProgressCallBack downloadProgressCallBack = null;

            if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0){
                downloadProgressCallBack = _downloadProgressCallBackMap.get(query+key);
            }

            // Unlike the other transfers, a completed image result is not logged before dispatch.
            new ApiPostDownloadImage(_serverIp,_objectId,_aesKey,_aesIv,_isShowDownloadLog).Send(send, query , key, new ApiCompleteCallBack() {
                @Override
                public void result(JSONObject result,String query,String key) {
                    completeFunction(result,query,key);

                    if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0) {
                        _downloadProgressCallBackMap.remove(query+key);
                    }

                }

            }, new ApiErrorCallBack() {
                @Override
                public void result(String error_code, String query, String key) {
                    showLog("postDownloadImage ErrorCallBack Result : "+error_code);
                    errorFunction(error_code,query,key);

                    if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0) {
                        _downloadProgressCallBackMap.remove(query+key);
                    }
                }

            },downloadProgressCallBack);
        }catch (Exception e){
            showLog("[PostDownloadImage] exception : "+e.toString());
            errorFunction("postDownloadImageException",query,key);
        }
    }

    /**POST_UPLOAD_FILE*/
    protected void postUploadFile(String send, String query, String key,String uploadFilePath){
        try{
            showLog("postUploadFile");

            ApiUploadProgressCallBack uploadProgressCallBack = null;

            if(_uploadProgressCallBackMap != null && _uploadProgressCallBackMap.size() > 0){
                uploadProgressCallBack = _uploadProgressCallBackMap.get(query+key);
            }

            // _isShowDownloadLog also controls logging for the upload transfer.
            new ApiPostUploadFile(_serverIp,_objectId,_aesKey,_aesIv,_isShowDownloadLog).Send(send, query , key, uploadFilePath, new ApiCompleteCallBack() {
                @Override
                public void result(JSONObject result,String query,String key) {
                    try {
                        showLog("postUploadFile CompleteCallBack Result : "+result.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    completeFunction(result,query,key);

                    if(_uploadProgressCallBackMap != null &&
                            _uploadProgressCallBackMap.size() > 0) {
                        // Mirrors the download paths: the progress callback is dropped even if
                        // completeFunction returned early.
                        _uploadProgressCallBackMap.remove(query+key);
                    }

                }

            }, new ApiErrorCallBack() {
                @Override
                public void result(String error_code, String query, String key) {
                    showLog("postUploadFile ErrorCallBack Result : "+error_code);
                    errorFunction(error_code,query,key);

                    if(_uploadProgressCallBackMap != null &&
                            _uploadProgressCallBackMap.size() > 0) {
                        _uploadProgressCallBackMap.remove(query+key);
                    }
                }

            },uploadProgressCallBack);
        }catch (Exception e){
            showLog("[PostUploadFile] exception : "+e.toString());
            errorFunction("postUploadFileException",query,key);
        }
    }

    /**
     * Queues a request marked isGetAccessKey and carrying no sendType, unlike the SendApi
     * variants.
     */
    protected ApiAbstract GetAccessKey(JSONObject uploadData,String query,String key,ApiCallBack callBack,boolean isSearchMetaData){

        try {

            JSONObject reJSONObject = new JSONObject();
            // The data is copied through its JSON text, so later changes to uploadData do not
            // affect the queued request.
            reJSONObject.put("data",new JSONObject(uploadData.toString()));
            reJSONObject.put("query",query);
            reJSONObject.put("key",key);
            reJSONObject.put("isGetAccessToken",isSearchMetaData);
            reJSONObject.put("isGetAccessKey",true);

            // A null callback queues nothing; the method still returns this for chaining.
            if(callBack == null){
                showLog("[GetAccessKey] callBack is null");
                return this;
            }

            checkSendDataList(reJSONObject,query,key,callBack,null,null);

        } catch (JSONException e) {
            showLog("GetAccessKey put json exception : "+e.toString());

            errorFunction("getAccessKeyException");
        }

        return this;
    }

    /**
     * Queues a plain post request; the data is copied the same way as in GetAccessKey.
     */
    protected ApiAbstract SendApi(JSONObject uploadData,String query,String key,ApiCallBack apiCallBack,boolean isSearchMetaData){

        try {

            JSONObject reJSONObject = new JSONObject();
            reJSONObject.put("data",new JSONObject(uploadData.toString()));
            reJSONObject.put("query",query);
            reJSONObject.put("key",key);
            reJSONObject.put("isGetAccessToken",isSearchMetaData);
            // The enum constant itself is stored; the token response supplies the sendType string
            // that is routed later.
            reJSONObject.put("sendType", sendType.post);

            if(apiCallBack == null){
                showLog("[SendApi] callBack is null");
                return this;
            }

            checkSendDataList(reJSONObject,query,key,apiCallBack,null,null);

        } catch (JSONException e) {
            showLog("SendApi put json exception : "+e.toString());

            errorFunction("sendApiPostException");
        }

        return this;
    }

    /**
     * Queues an upload. Here filePath comes before query and key; the download-file overload takes
     * it after key, so argument order picks the overload.
     */
    protected ApiAbstract SendApi(JSONObject uploadData,String filePath,String query,String key,ApiCallBack callBack,ApiUploadProgressCallBack uploadProgressCallBack,boolean isSearchMetaData){

        try {

            JSONObject reJSONObject = new JSONObject();
            reJSONObject.put("data",new JSONObject(uploadData.toString()));
            reJSONObject.put("query",query);
            reJSONObject.put("key",key);
            reJSONObject.put("filePath",filePath);
            reJSONObject.put("isGetAccessToken",isSearchMetaData);
            reJSONObject.put("sendType", sendType.postUploadFile);

            if(callBack == null){
                showLog("[SendApi] callBack is null");
                return this;
            }

            // Only the upload progress callback is registered for this request.
            checkSendDataList(reJSONObject,query,key,callBack,uploadProgressCallBack,null);

        } catch (JSONException e) {
            showLog("SendApi put json exception : "+e.toString());

            errorFunction("sendApiPostUploadFileException");
        }

        return this;
    }


    /**
     * Queues a file download; filePath follows key, and only the download progress callback is
     * registered.
     */
    public ApiAbstract SendApi(JSONObject uploadData,String query,String key,String filePath,ApiCallBack callBack,ApiDownloadProgressCallBack downloadProgressCallBack,boolean isSearchMetaData){

        try {

            JSONObject reJSONObject = new JSONObject();
            reJSONObject.put("data",new JSONObject(uploadData.toString()));
            reJSONObject.put("query",query);
            reJSONObject.put("key",key);
            reJSONObject.put("filePath",filePath);
            reJSONObject.put("isGetAccessToken",isSearchMetaData);
            reJSONObject.put("sendType", sendType.postDownloadFile);

            if(callBack == null){
                showLog("[SendApi] callBack is null");
                return this;
            }

            checkSendDataList(reJSONObject,query,key,callBack,null,downloadProgressCallBack);

        } catch (JSONException e) {
            showLog("SendApi put json exception : "+e.toString());

            errorFunction("sendApiPostDownloadFileException");
        }

        return this;
    }

    /**
     * Queues an image download; it has no file path, so it differs from the post overload only by
     * the progress callback parameter.
     */
    public ApiAbstract SendApi(JSONObject uploadData,String query,String key,ApiCallBack apiCallBack,ApiDownloadProgressCallBack downloadProgressCallBack,boolean isSearchMetaData){

        try {

            JSONObject reJSONObject = new JSONObject();
            reJSONObject.put("data",new JSONObject(uploadData.toString()));
            reJSONObject.put("query",query);
            reJSONObject.put("key",key);
            reJSONObject.put("isGetAccessToken",isSearchMetaData);
            reJSONObject.put("sendType", sendType.postDownloadImage);

            if(apiCallBack == null){
                showLog("[SendApi] callBack is null");
                return this;
            }

            checkSendDataList(reJSONObject,query,key,apiCallBack,null,downloadProgressCallBack);

        } catch (JSONException e) {
            showLog("SendApi put json exception : "+e.toString());

            errorFunction("sendApiPostDownloadImageException");
        }

        return this;
    }

    /**
     * Looks up a localized message for an error code in a Base64-encoded JSON language pack;
     * returns "" when anything is missing or fails.
     */
    protected String GetErrorMessage(String errorCode,String query){
        String reStr = "";

        // errorCode, _language and query must all be non-null; any empty one skips the lookup.
        if(!errorCode.isEmpty() && !_language.isEmpty() && !query.isEmpty()){

            String[] splitQueryArray = query.split("/");

            if(splitQueryArray != null && splitQueryArray.length >= 2){

                String api_group   = splitQueryArray[0];
                // Language "en" and query "user/login" give the relative path
                // "languagePack/en/user".
                String filePath    = _LANGUAGE_PACK_PATH + "/" +_language+"/"+api_group;
                showLog("[GetErrorMessage] filePath : "+filePath);
                try {
                    RandomAccessFile f = new RandomAccessFile(filePath, "r");
                    // The whole file is read into one array sized by its length.
                    byte[] b = new byte[(int)f.length()];
                    f.readFully(b);
                    f.close();

                    // The file content is Base64 text; the decoded bytes form the JSON message
                    // table.
                    String tmp = new String(Base64.decode(b));

                    if(!tmp.isEmpty()){
                        JSONObject json = new JSONObject(tmp);
                        // The error code is the JSON key, so a code absent from the table yields
                        // whatever JObjectUtil returns for a missing key.
                        reStr = JObjectUtil.GetString(json,errorCode);
                    }

                } catch (IOException e) {
                    // Read and parse failures are logged only; the caller still gets "".
                    showLog("[GetErrorMessage] IOException : "+e.toString());
                }catch (JSONException e){
                    showLog("[GetErrorMessage] JSONException : "+e.toString());
                }
            }
        }

        return reStr;
    }

    /**
     * Each setter stores one value and returns this so configuration calls can be chained.
     */
    protected ApiAbstract SetSingleServerIp(String serverIp){
        _serverIp = serverIp;
        return this ;
    }

    protected ApiAbstract SetObjectId(String objectId){
        _objectId = objectId;
        return this ;
    }

    protected ApiAbstract SetLanguage(String language){
        _language = language;
        return this ;
    }

    protected ApiAbstract SetTimeOutSeconds(int timeOutSeconds){
        _timeOutSeconds = timeOutSeconds;
        return this ;
    }

    protected ApiAbstract SetAesKey(String aesKey){
        _aesKey = aesKey;
        return this ;
    }

    protected ApiAbstract SetAesIv(String aesIv){
        _aesIv = aesIv;
        return this ;
    }

    protected ApiAbstract SetIsShowDownloadLog(boolean IsShowDownloadLog){
        _isShowDownloadLog  = IsShowDownloadLog;
        return this ;
    }

    protected ApiAbstract SetIsShowLog(boolean isShowLog){
        _isShowLog  = isShowLog;
        return this ;
    }

    protected ApiAbstract SetTag(String tag){
        _tag  = tag;
        return this ;
    }

    /**
     * Drops every queued request and callback; responses that arrive later find no callback and
     * are not delivered.
     */
    protected synchronized void RemoveQueueAll(){

        if(_callBackMap != null && _callBackMap.size() > 0){
            _callBackMap.clear();
        }

        if(_uploadProgressCallBackMap != null && _uploadProgressCallBackMap.size() > 0){
            _uploadProgressCallBackMap.clear();
        }

        if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0){
            _downloadProgressCallBackMap.clear();
        }

        if(_sendDataList != null && _sendDataList.size() > 0){
            _sendDataList.clear();
        }

        _isWaitWrite = false;
    }

    /**
     * The parameters come in key-then-query order, while the map keys are built as query+key.
     */
    protected synchronized void RemoveQueueByKey(String key,String query){

        if(_callBackMap != null && _callBackMap.size() > 0){
            _callBackMap.remove(query+key);
        }

        if(_uploadProgressCallBackMap != null && _uploadProgressCallBackMap.size() > 0){
            _uploadProgressCallBackMap.remove(query+key);
        }

        if(_downloadProgressCallBackMap != null && _downloadProgressCallBackMap.size() > 0){
            _downloadProgressCallBackMap.remove(query+key);
        }

        // Uses the same matching rule as checkSendDataList: both query and key must be non-empty
        // and equal.
        if(_sendDataList != null && _sendDataList.size() > 0){

            String nowQuery,nowKey;
            nowQuery = "";
            nowKey   = "";
            for (int i = 0;i < _sendDataList.size();i++){
                JSONObject temp = _sendDataList.get(i);

                if(temp != null){
                     nowQuery = JObjectUtil.GetString(temp,"query");
                     nowKey   = JObjectUtil.GetString(temp,"key");
                }

                if(!nowQuery.isEmpty() && nowQuery.equals(query) && !nowKey.isEmpty() && nowKey.equals(key)){
                    _sendDataList.remove(i);
                }
            }
        }
    }

    /**
     * Logs with Log.d under _tag only while _isShowLog is true.
     */
    protected void showLog(String log){
        if(_isShowLog){
            Log.d(_tag, log);
        }
    }

    protected void Close(){

    }

    /** Reorders the string as: last third, middle part, first third. */
    public static String rotate(String str) {
        // For "ABCDEFGHIJ" (length 10), section is 3, so the result is "HIJ" + "DEFG" + "ABC" =
        // "HIJDEFGABC". A string shorter than 3 has section 0 and comes back unchanged.
        int cut = str.length();
        int section = (int) Math.floor((double) cut / 3);
        String a = str.substring(cut - section, cut);
        // The middle part also takes the cut % 3 leftover characters, so the three parts always
        // cover the whole string.
        String b = str.substring(section, (section + section + cut % 3));
        String c = str.substring(0, section);
        return (a + b + c);
    }

    /**
     * Returns the text between the first [APISTART] and the next [APIEND], or the input unchanged
     * when no such pair is found.
     */
    private String splitHttpRes(String res){
        // The non-greedy group stops at the first end marker; since "." does not match line
        // breaks, the marked text must sit on a single line.
        String findStr = "\\[APISTART\\](.*?)\\[APIEND\\]";

        Pattern p = Pattern.compile(findStr);
        Matcher m = p.matcher(res);

        // For "x[APISTART]abc[APIEND]y" the first group is "abc".
        if(m.find()){
            res = m.group(1);
        }

        return res;
    }
}
