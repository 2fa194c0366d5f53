/*
 * Uploads a local file together with an encoded JSON payload to a server action as a multipart
 * form, and returns the server's decoded JSON reply through the completion callback. A network
 * interceptor wraps the request body, so bytes written during the upload become percentages for
 * the upload progress callback. The reply is unwrapped from its markers, rotated, AES-decrypted
 * with the constructor's key and IV, Base64-decoded and parsed, with no unencrypted fallback.
 * Transport failures re-run Send up to three more times, counted on the instance.
 */
package com.ol.apisdk;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

/**
 * ファイルを送信して、Callbackで結果を取得する。
 */
public class ApiPostUploadFile {

    private String _serverip;
    private String _objectid;
    private String _aesKey;
    private String _aesIv;
    /**
     * Shared by every Send on this instance, and zeroed only after a final success or error
     * report.
     */
    private int _retryNum;
    protected final int _RETRY_MAX = 3;
    private final int _TIME_OUT_SECONDS = 10;
    private final String _TAG = "ApiPostFile";
    private boolean _isShowLog;

    public ApiPostUploadFile(String _serverip, String _objectid, String _aesKey, String _aesIv, Boolean _isShowLog) {
        this._serverip = _serverip;
        this._objectid = _objectid;
        this._aesKey = _aesKey;
        this._aesIv = _aesIv;
        this._retryNum = 0;
        this._isShowLog = _isShowLog;
    }
    public void Send(final String aesJsonStr, final String pathActionStr, final String strApiExecId, final String strUploadFilePath, final ApiCompleteCallBack cb, final ApiErrorCallBack eb, final ApiUploadProgressCallBack ub) {
        // An empty aesJsonStr, pathActionStr or strUploadFilePath ends the call with no callback.
        // The file is not checked for existence here; it is read while the body is written.
        if(!(aesJsonStr.isEmpty() || pathActionStr.isEmpty() || strUploadFilePath.isEmpty())) {
            File targetFile = new File(strUploadFilePath);
            Uri targetUri = Uri.fromFile(targetFile);
            // Example: "/data/x/Photo.JPG" yields extension "JPG", lowercased to "jpg", which
            // MimeTypeMap maps to image/jpeg. An unknown extension yields null.
            String strExtention = MimeTypeMap.getFileExtensionFromUrl(targetUri.toString());
            String strContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExtention.toLowerCase());
            String strFileName = targetFile.getName();

            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).
                    addFormDataPart("object_id", _objectid).
                    addFormDataPart("data", aesJsonStr).
                    addFormDataPart("file", strFileName,
                            RequestBody.create(targetFile, strContentType != null ? MediaType.parse(strContentType) : null));

            MultipartBody rb_body = builder.build();
            // Example: 1048576 of 4194304 bytes gives 0.25 * 100 = 25. Reaching contentLength, or
            // any call when it is negative, sends only finish(), and a null ub turns reporting
            // off.
            CountingRequestBody.Listener progressListener = new CountingRequestBody.Listener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength) {
                    if (ub != null) {
                        if(bytesWritten >= contentLength){
                            ub.finish();
                            return;
                        }
                        if (contentLength > 0) {
                            int percent = (int)(bytesWritten / (double) contentLength * 100.0);
                            showLog("[postFile] Upload Progress : " + percent);
                            ub.progress(percent);
                            if (percent >= 100) {
                                ub.progress(percent);
                                ub.finish();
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
                            // Requests without a body pass unchanged. Otherwise the body is
                            // rewrapped in a CountingRequestBody feeding progressListener, keeping
                            // the original method; as a network interceptor this runs for each
                            // network attempt.
                            Request originalRequest = chain.request();
                            if (originalRequest.body() == null) {
                                return chain.proceed(originalRequest);
                            }
                            Request progressRequest = originalRequest.newBuilder()
                                    .method(originalRequest.method(), new CountingRequestBody(originalRequest.body(), progressListener))
                                    .build();
                            return chain.proceed(progressRequest);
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
                    // Three retries at most, and the fourth failure reports postFileFail to eb.
                    // Each retry builds a new body from strUploadFilePath, so the file is read
                    // again.
                    _retryNum += 1;
                    if (_retryNum <= _RETRY_MAX) {
                        showLog("retry");
                        Send(aesJsonStr, pathActionStr, strApiExecId, strUploadFilePath, cb, eb, ub);
                    } else {
                        showLog("retryFail");
                        eb.result("postFileFail", pathActionStr, strApiExecId);
                        _retryNum = 0;
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the full reply and closes the body; any HTTP status is
                    // decoded the same way.
                    String aesChar64Str = response.body().string();
                    if (!aesChar64Str.isEmpty()) {
                        showLog("onResponse");
                        try {
                            AESCrypt aesLibPost = new AESCrypt(_aesKey, _aesIv);
                            String resBase64 = splitHttpRes(aesChar64Str);
                            showLog("[postFile] Callback Res : " + resBase64);
                            // rotate is applied before AES decryption, and Base64 decoding then
                            // runs on the decrypted text. With no fallback, a reply that cannot be
                            // decrypted ends in eb with postFileResponseException.
                            resBase64 = aesLibPost.decrypt(rotate(resBase64));

                            JSONObject joRresDecode = new JSONObject(new String(Base64.decode(resBase64), "UTF-8"));
                            showLog("[postFile] Callback Data : " + joRresDecode.toString(2));

                            cb.result(joRresDecode, pathActionStr, strApiExecId);
                            _retryNum = 0;
                        } catch (Exception e) {
                            showLog("[postFileResponse] Callback Exception : " + e);
                            e.printStackTrace();
                            eb.result("postFileResponseException", pathActionStr, strApiExecId);
                            _retryNum = 0;
                        }
                    } else {
                        showLog("[postFileResponse] Empty Response");
                        eb.result("postFileResponseException", pathActionStr, strApiExecId);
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
     * Swaps the first and last thirds, and the middle takes the remainder: "ABCDEFG" (r 2, a 1)
     * gives "FG" + "CDE" + "AB" = "FGCDEAB".
     */
    private String rotate(String dt){
        int l = dt.length();
        double r = Math.floor(l / 3d);
        int a = l % 3;
        String l_dt = dt.substring((int)(l - r),l);
        String m_dt = dt.substring((int)r,(int)(r + r + a));
        String h_dt = dt.substring(0,(int)r);
        return l_dt + m_dt + h_dt;
    }

    /**
     * Returns the first [APISTART]…[APIEND] content found on one line, or the whole reply
     * unchanged.
     */
    private String splitHttpRes(String response) {
        String pattern = "\\[APISTART\\](.*?)\\[APIEND\\]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(response);
        if(m.find()){
            return m.group(1);
        }
        return response;
    }
}
