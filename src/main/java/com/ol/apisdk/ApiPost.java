/*
 * Sends a prepared data string to any /api/<query> endpoint and returns the decoded JSON reply. It
 * follows the same request, retry and marker-extraction path as the access-token sender, with two
 * differences: the timeout comes from the constructor, and the isAes flag chooses the decoding.
 * With isAes false the reply is Base64-decoded only; with isAes true it is AES-decrypted and then
 * Base64-decoded. If the data or the query is empty, Send returns without any callback.
 */
package com.ol.apisdk;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public class ApiPost {
    protected final int _RETRY_MAX = 3;
    private final String _TAG = "ApiPost";
    private final int _TIME_OUT_SECONDS = 10;
    private String _serverip;
    private String _objectid;
    private String _aesKey;
    private String _aesIv;
    /**
     * Seconds applied equally to the call, connect, write and read timeouts.
     */
    private int _timeOutSeconds;
    /**
     * Counts failed attempts across retries; with _RETRY_MAX at 3, a request is tried at most four
     * times before ec gets "sendDataFail".
     */
    private int _retryNum;
    private boolean _isShowLog;

    public ApiPost(String serverIp, String objectId, String aesKey, String aesIv, int timeOutSeconds) {
        this._serverip = serverIp;
        this._objectid = objectId;
        this._aesKey = aesKey;
        this._aesIv = aesIv;
        this._timeOutSeconds = timeOutSeconds;
        this._retryNum = 0;
        this._isShowLog = true;
    }

    public void Send(String aes_post_data, String query, String key, boolean isAes, ApiCompleteCallBack cc, ApiErrorCallBack ec) {
        // Returns without calling cc or ec; a null string here throws NullPointerException
        // instead.
        if( aes_post_data.isEmpty() || query.isEmpty() ) return;

        showLog("Send");

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("object_id", this._objectid)
                .addFormDataPart("data", aes_post_data)
                .build();

        Request request;

        request = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("accept", "application/json")
                .url("http://" + this._serverip + "/api/" + query)
                .post(requestBody)
                .build();

        // A new client is built on every call and every retry, each with _timeOutSeconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(_timeOutSeconds, TimeUnit.SECONDS) // 针对整个请求设置超时时间
                .connectTimeout(_timeOutSeconds, TimeUnit.SECONDS) // 连接超时时间
                .writeTimeout(_timeOutSeconds, TimeUnit.SECONDS) // 写操作超时时间
                .readTimeout(_timeOutSeconds, TimeUnit.SECONDS) // 读操作超时时间
                .build();

        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                _retryNum++;

                if(_retryNum <= _RETRY_MAX){
                    showLog("retry");
                    // The retry resends the same arguments, including isAes, through a fresh Send.
                    Send(aes_post_data, query, key, isAes, cc, ec);
                }else{
                    showLog("retryFail");
                    ec.result("sendDataFail", query, key);
                    _retryNum = 0;
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String res = response.body().string();

                showLog("onResponse");

                if(!res.isEmpty())
                {
                    try
                    {
                        JSONObject resData;
                        String resPlainText;

                        String resBase64 = splitHttpRes(res);

                        // With isAes false the rotated text is Base64-decoded straight to JSON
                        // text; otherwise it is first AES-decrypted, and the resulting string is
                        // then Base64-decoded.
                        if( !isAes )
                        {
                            resPlainText = new String(Base64.decode(rotate(resBase64)), "UTF-8");
                            resData = new JSONObject(resPlainText);
                        }
                        else
                        {
                            // A new AESCrypt is built for each reply, so the key, the IV and the
                            // cipher are set up again every time.
                            AESCrypt aes = new AESCrypt(_aesKey, _aesIv);

                            resPlainText = new String(Base64.decode(aes.decrypt(rotate(resBase64))), "UTF-8");
                            resData = new JSONObject(resPlainText);
                        }

                        showLog("[Post] Callback Res : " + resBase64);
                        // toString(2) indents by two spaces, so the whole decoded reply is logged
                        // readably.
                        showLog("[Post] Callback Data : " + resData.toString(2));

                        // If cc throws, the catch below also calls ec for the same request.
                        cc.result(resData, query, key);

                        _retryNum = 0;
                    }
                    catch (Exception e)
                    {
                        ec.result("postResponseException", query, key);
                        showLog("[PostResponse] Callback Exception : " + e);
                        _retryNum = 0;
                    }
                }
                else
                {
                    // An empty body gives the same error code as a parse failure.
                    ec.result("postResponseException", query, key);
                    _retryNum = 0;
                }
            }
        });
    }

    protected void showLog(String log) {
        if(this._isShowLog)
            Log.d(_TAG, log);
    }

    /**
     * Same self-inverse swap of thirds as in the access-token sender; with length 7, third 2 and
     * remainder 1, "ABCDEFG" becomes "FGCDEAB".
     */
    private String rotate(String bodyString) {

        int length = bodyString.length();
        double _1by3Length = Math.floor(length / 3);
        int remainder = length % 3;

        String beginStr = bodyString.substring((int)(length - _1by3Length), length);
        String centerStr = bodyString.substring((int)_1by3Length, (int)(_1by3Length + _1by3Length + remainder));
        String endStr = bodyString.substring(0, (int)_1by3Length);

        return beginStr + centerStr + endStr;
    }

    /**
     * Returns the text between the first pair of markers, or the whole input when there are none.
     */
    private String splitHttpRes(String input) {
        String pattern = "\\[APISTART\\](.*?)\\[APIEND\\]";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(input);
        if (m.find()) {
            return m.group(1);
        } else {
            return input;
        }
    }
}
