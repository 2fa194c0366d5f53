/*
 * Posts an access-token request to the server's sys/getAccessToken endpoint and merges the
 * returned token into the caller's request JSON. Send posts object_id and the given data string as
 * a multipart form through OkHttp with 10-second timeouts, and retries on failure using the shared
 * _retryNum counter. A non-empty reply has its marked body extracted, reordered by rotate,
 * AES-decrypted, Base64-decoded and parsed. token_key and token_time are then added to a copy of
 * aes_d's data object, which replaces the original before aes_d goes to cc. Results reach cc or ec
 * on OkHttp's callback thread.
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

public class ApiGetAccessTokenPost {
    /**
     * Counts retries after the first attempt, so a request is tried at most four times.
     */
    protected final int _RETRY_MAX = 3;
    protected final String _GET_ACCESS_TOKEN_QUERY = "sys/getAccessToken";
    private final String _TAG = "ApiGetAccessTokenPost";
    private final int _TIME_OUT_SECONDS = 10; // NOTE:超时时间设定(秒)
    private String _serverip;
    private String _objectid;
    private String _aesKey;
    private String _aesIv;
    /**
     * Shared by all retries of a Send and reset to 0 on each final outcome; overlapping Send calls
     * on one instance share this count.
     */
    private int _retryNum;
    private boolean _isShowLog;

    public ApiGetAccessTokenPost(String serverIp, String objectId, String aesKey, String aesIv) {
        this._serverip = serverIp;
        this._objectid = objectId;
        this._aesKey = aesKey;
        this._aesIv = aesIv;
        this._retryNum = 0;
        // Logging is on for every instance, since nothing in this class sets the flag to false.
        this._isShowLog = true;
    }

    public void Send(JSONObject aes_d, String aes_post_data, String query, String key, ApiCompleteCallBack cc, ApiErrorCallBack ec) {
        // aes_post_data is sent unchanged; this class does not encrypt the request.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("object_id", this._objectid)
                .addFormDataPart("data", aes_post_data)
                .build();

        Request request = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("accept", "application/json")
                .url("http://" + this._serverip + "/api/" + this._GET_ACCESS_TOKEN_QUERY)
                .post(requestBody)
                .build();

        // A new client is built on every Send, including each retry.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS) // 针对整个请求设置超时时间
                .connectTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS) // 连接超时时间
                .writeTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS) // 写操作超时时间
                .readTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS) // 读操作超时时间
                .build();

        Call call = client.newCall(request);

        showLog("Send");

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Trace: the first failure makes the count 1 and retries; the fourth makes it 4,
                // which is over _RETRY_MAX, so ec gets "getAccessTokenFail" and the count goes
                // back to 0.
                _retryNum++;

                if(_retryNum <= _RETRY_MAX){
                    showLog("retry");
                    Send(aes_d, aes_post_data, query, key, cc, ec);
                }else{
                    showLog("retryFail");
                    ec.result("getAccessTokenFail", query, key);
                    _retryNum = 0;
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole response body into memory at once.
                final String res = response.body().string();

                showLog("onResponse");

                if(!res.isEmpty()) {
                    try {
                        AESCrypt aes = new AESCrypt(_aesKey, _aesIv);

                        // If the reply has no start and end markers, the whole response text is
                        // used.
                        String resBase64 = splitHttpRes(res);
                        showLog("[GetAccessToken] Callback Res : " + resBase64);
                        // The order matters: rotate reorders the text, decrypt returns a Base64
                        // string, and that string is decoded into UTF-8 JSON text.
                        String resPlainText = new String(Base64.decode(aes.decrypt(rotate(resBase64))), "UTF-8");
                        JSONObject resData = new JSONObject(resPlainText);

                        showLog("[GetAccessToken] Callback Data : " + resData.length() + " fields");

                        String token_key = JObjectUtil.GetString(resData, "token_key");     // 取出取得後的 token_key
                        String token_time = JObjectUtil.GetString(resData, "token_time");    // 取出取得後的 token_time

                        JSONObject data = JObjectUtil.GetJObject(aes_d, "data");            // 取出接口內容中的 data
                        // The data object is copied by parsing its JSON text again; the copy
                        // receives the token fields and replaces the data entry, while aes_d
                        // itself is changed in place.
                        JSONObject bill_d = new JSONObject(data.toString());
                        bill_d.put("token_key", token_key);                                 // 將此 data 物件中加上 token_key
                        bill_d.put("token_time", token_time);                               // 將此 data 物件中加上 token_time
                        aes_d.put("data", bill_d);

                        cc.result(aes_d, query, key);
                        _retryNum = 0;
                    } catch (Exception e) {
                        showLog("[GetAccessToken] Callback Exception : " + e);
                        // Any exception from decryption, parsing, the merge, or from cc itself,
                        // ends up here with this error code.
                        ec.result("getAccessTokenResponseParserFail", query, key);
                        _retryNum = 0;
                    }
                } else {
                    showLog("[GetAccessToken] Callback Res : empty");
                    ec.result("getAccessTokenFail", query, key);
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
     * Swaps the first and last thirds and leaves the middle, remainder included; with length 10,
     * third 3 and remainder 1, "ABCDEFGHIJ" becomes "HIJDEFGABC", and applying it again restores
     * the input.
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

    private String splitHttpRes(String input) {
        // The lazy group stops at the first end marker; without DOTALL, a payload that spans lines
        // does not match, and the whole input is returned.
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
