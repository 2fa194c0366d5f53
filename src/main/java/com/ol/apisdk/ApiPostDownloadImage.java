/*
 * Posts an encoded JSON payload to a server action as a multipart form and returns the reply, read
 * fully as UTF-8 text, as a JSONObject through the completion callback. A network interceptor
 * wraps the response body so that reading the reply drives the progress callback. The reply is
 * unwrapped from its markers and rotated, then AES-decrypted and Base64-decoded, or only
 * Base64-decoded if the decrypting route fails. Transport failures re-run Send up to three more
 * times, using a counter held on the instance.
 */
package com.ol.apisdk;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

/**
 * Holds the server host, object id, and the AES key and IV given at construction. Send may be
 * called repeatedly, but all calls share one retry counter.
 */
public class ApiPostDownloadImage {

    private String _serverip;
    private String _objectid;
    private String _aesKey;
    private String _aesIv;
    private int _retryNum;
    protected final int _RETRY_MAX = 3;
    private final int _TIME_OUT_SECONDS = 10;
    private final String _TAG = "ApiPostDownloadImage";
    private boolean _isShowLog;

    public ApiPostDownloadImage(String _serverip, String _objectid, String _aesKey, String _aesIv, Boolean _isShowLog) {
        this._serverip = _serverip;
        this._objectid = _objectid;
        this._aesKey = _aesKey;
        this._aesIv = _aesIv;
        this._retryNum = 0;
        this._isShowLog = _isShowLog;
    }

    /**
     * Returns without a callback when aesJsonStr or pathActionStr is empty. Otherwise the JSON
     * result or an error string arrives later through cb or eb.
     */
    public void Send(String aesJsonStr, String pathActionStr, String strApiExecId, ApiCompleteCallBack cb, ApiErrorCallBack eb, ApiDownloadProgressCallBack db) {
            if (!(aesJsonStr.isEmpty() || pathActionStr.isEmpty())) {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).
                        addFormDataPart("object_id", _objectid).
                        addFormDataPart("data", aesJsonStr);

                MultipartBody rb_body = builder.build();
                CountingRequestBody.Listener progressListener = new CountingRequestBody.Listener() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength) {
                        // Example: 300 of 1200 bytes reports 25. Reaching contentLength, or any
                        // call when the length is negative, sends only finish(), and a null db
                        // disables reporting.
                        if (db != null) {
                            if (bytesWritten >= contentLength) {
                                db.finish();
                                return;
                            }
                            if (contentLength > 0) {
                                int percent = (int) (bytesWritten / (double) contentLength * 100.0);
                                showLog("[ApiPostDownloadImage] Download Progress : " + percent);
                                db.progress(percent);
                                if (percent >= 100){
                                    db.progress(percent);
                                    db.finish();
                                }
                            }
                        }
                    }
                };

                Request req_request = new Request.Builder()
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("accept", "application/json")
                        .url("http://" + _serverip + "/api/lib/" + pathActionStr)
                        .post(rb_body)
                        .build();

                OkHttpClient reqClient = new OkHttpClient.Builder()
                        .addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // Wrapping the response body lets the reads in onResponse drive
                                // progressListener; responses without a body pass through
                                // unchanged.
                                Response originalResponse = chain.proceed(chain.request());
                                if (originalResponse.body() == null) {
                                    return originalResponse;
                                }
                                return originalResponse.newBuilder()
                                        .body(new CountingResponseBody(originalResponse.body(), progressListener))
                                        .build();
                            }
                        })
                        .callTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .connectTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .writeTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .readTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .build();

                showLog("Send");
                reqClient.newCall(req_request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Up to three retries. The fourth failure sends postDownloadImageFail to
                        // eb and zeroes the shared counter.
                        _retryNum += 1;
                        if (_retryNum <= _RETRY_MAX) {
                            showLog("retry");
                            Send(aesJsonStr, pathActionStr, strApiExecId, cb, eb, db);
                        } else {
                            showLog("retryFail");
                            eb.result("postDownloadImageFail", pathActionStr, strApiExecId);
                            _retryNum = 0;
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        showLog("onResponse");
                        ResponseBody resBody = response.body();
                        String theString;
                        // The whole body is read as text before any decoding, and the response is
                        // closed even if copying throws; that exception then leaves onResponse
                        // with no callback.
                        try {
                            InputStream is = resBody.byteStream();
                            StringWriter writer = new StringWriter();
                            IOUtils.copy(is, writer, StandardCharsets.UTF_8.name());
                            theString = writer.toString();
                        } finally {
                            response.close();
                        }
                        if (!theString.isEmpty()) {
                            try {
                                String resBase64 = splitHttpRes(theString);
                                // Uses the key and IV passed to the constructor; a new AESCrypt is
                                // made for each response.
                                AESCrypt aesLibPost = new AESCrypt(_aesKey, _aesIv);
                                JSONObject joRresDecode;
                                try {
                                    // The encrypted route runs rotate, decrypt, Base64-decode and
                                    // JSON parse, in that order. Any exception in it, a JSON parse
                                    // error included, switches to the same steps without decrypt.
                                    joRresDecode = new JSONObject(new String(Base64.decode(aesLibPost.decrypt(rotate(resBase64))), "UTF-8"));
                                } catch (Exception e){
                                    // Fall back to an unencrypted response
                                    joRresDecode = new JSONObject(new String(Base64.decode(rotate(resBase64)), "UTF-8"));
                                }
                                cb.result(joRresDecode, pathActionStr, strApiExecId);
                                _retryNum = 0;
                            } catch (Exception e) {
                                showLog("[postDownloadImageResponse] Callback Fail Exception : " + e);
                                e.printStackTrace();
                                eb.result("postDownloadImageResponseFailException", pathActionStr, strApiExecId);
                                _retryNum = 0;
                            }
                        } else {
                            eb.result("postDownloadImageResponseFailException", pathActionStr, strApiExecId);
                            _retryNum = 0;
                        }
                    }
                });
            }

    }

    //----------------------
    // 内部処理
    //----------------------

    protected void showLog(String strLog){
        if (_isShowLog) {
            Log.d(_TAG, strLog);
        }
    }

    /**
     * Moves the last third to the front and the first third to the end, so "ABCDEF" becomes
     * "EFCDAB". Applying it twice restores the input.
     */
    private String rotate(String dt) {
        int l = dt.length();
        double r = Math.floor(l / 3d);
        int a = l % 3;
        String l_dt = dt.substring((int) (l - r), l);
        String m_dt = dt.substring((int) r, (int) (r + r + a));
        String h_dt = dt.substring(0, (int) r);
        return l_dt + m_dt + h_dt;
    }

    /**
     * Extracts the text between the first [APISTART] and the following [APIEND] on one line;
     * otherwise the response is returned as received.
     */
    private String splitHttpRes(String response) {
        String pattern = "\\[APISTART\\](.*?)\\[APIEND\\]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(response);
        if (m.find()) {
            return m.group(1);
        }
        return response;
    }
}
