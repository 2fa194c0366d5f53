/*
 * Posts an encoded JSON payload to a server action as a multipart form and turns the reply into
 * either a saved file or a decoded JSON result, reported through the caller's callbacks. Send
 * builds a fresh OkHttp client for each attempt. That client's network interceptor wraps the
 * response body, so a listener can pass download progress to the progress callback. The reply's
 * Content-Res header picks the path: a binary body is streamed to the target path and a built
 * success JSON is returned, while a text body is unwrapped, rotated and Base64-decoded into JSON.
 * Transport failures re-run Send through a retry counter held on the instance, which is zeroed
 * once a final success or error is reported.
 */
package com.ol.apisdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * データを送信してファイルをダウンロードし、Callbackで結果を取得する。
 */
public class ApiPostDownloadFile {

    private String _serverip;
    private String _objectid;
    private String _aesKey;
    private String _aesIv;
    /**
     * Counts failed attempts for this instance. Being a field, it is shared by every Send made on
     * the same object, so overlapping requests add to one count.
     */
    private int _retryNum;
    /**
     * Retries allowed after the first failure, so a request is attempted at most four times before
     * the error callback fires.
     */
    protected final int _RETRY_MAX = 3;
    /**
     * Used for the call, connect, write and read timeouts alike. In OkHttp the call timeout covers
     * the whole exchange, reading the body included, so a download longer than 10 seconds end to
     * end fails.
     */
    private final int _TIME_OUT_SECONDS = 10;
    private final String _TAG = "ApiPostDownloadFile";
    private boolean _isShowLog;

    public ApiPostDownloadFile(String _serverip, String _objectid, String _aesKey, String _aesIv, Boolean _isShowLog) {
        this._serverip = _serverip;
        this._objectid = _objectid;
        this._aesKey = _aesKey;
        this._aesIv = _aesIv;
        this._retryNum = 0;
        // The Boolean argument is unboxed here, so passing null throws a NullPointerException.
        this._isShowLog = _isShowLog;
    }

    /**
     * Returns without any callback when aesJsonStr or pathActionStr is empty, and throws if either
     * is null. Otherwise the request is queued and the outcome arrives later on an OkHttp thread.
     */
    public void Send(String aesJsonStr, String pathActionStr, String strApiExecId, String strDownloadFilePath, ApiCompleteCallBack cb, ApiErrorCallBack eb, ApiDownloadProgressCallBack db) {
            if (!(aesJsonStr.isEmpty() || pathActionStr.isEmpty())) {
                // The form carries two text parts: object_id from the constructor, and data
                // holding the caller's payload as given.
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).
                        addFormDataPart("object_id", _objectid).
                        addFormDataPart("data", aesJsonStr);

                MultipartBody rb_body = builder.build();
                CountingRequestBody.Listener progressListener = new CountingRequestBody.Listener() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength) {
                        // A null db turns progress reporting off; cb and eb are used without such
                        // a check.
                        if (db != null) {
                            // Reaching contentLength ends reporting with finish() alone. If the
                            // length is negative, as OkHttp uses -1 for an unknown length, this
                            // test holds on every call and no percentage is sent.
                            if (bytesWritten >= contentLength) {
                                db.finish();
                                return;
                            }
                            if (contentLength > 0) {
                                // Computed in double so the ratio is not lost to integer division:
                                // 512 of 2048 bytes gives 0.25 * 100 = 25.0, truncated to 25.
                                int percent = (int) (bytesWritten / (double) contentLength * 100.0);
                                showLog("[ApiPostDownloadFile] Download Progress : " + percent);
                                db.progress(percent);
                                if (percent >= 100) {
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

                // A new client, with its own connection pool, is built on every Send, and each
                // retry calls Send again, so attempts share only the retry counter.
                OkHttpClient reqClient = new OkHttpClient.Builder()
                        .addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Response originalResponse = chain.proceed(chain.request());
                                // A response without a body passes through. Otherwise its body is
                                // replaced by a CountingResponseBody holding progressListener, so
                                // progress is tied to reading the body in onResponse.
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
                        // Example: the first three failures raise the count to 1, 2 and 3, and
                        // each re-sends. The fourth makes it 4, above 3, so eb receives
                        // postDownloadFileFail and the count returns to 0.
                        _retryNum += 1;
                        if (_retryNum <= _RETRY_MAX) {
                            showLog("retry");
                            Send(aesJsonStr, pathActionStr, strApiExecId, strDownloadFilePath, cb, eb, db);
                        } else {
                            showLog("retryFail");
                            eb.result("postDownloadFileFail", pathActionStr, strApiExecId);
                            _retryNum = 0;
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        showLog("onResponse");
                        // Any HTTP status reaches this handler; the outcome depends only on the
                        // Content-Res header and the body.
                        ResponseBody resBody = response.body();
                        Headers headers = response.headers();
                        String strResCategory = "";
                        // Names are matched case-sensitively, and if the header appears more than
                        // once the last value wins.
                        for (int i = 0; i < headers.size(); i++) {
                            if (headers.name(i).equals("Content-Res")) {
                                strResCategory = headers.value(i);
                            }
                        }
                        if (!strResCategory.isEmpty()) {
                            // "1": binary file body, "0": encoded JSON body; no header or another value is a failure
                            if (strResCategory.equals("1")) {
                                // The body is copied in 2 KB chunks. FileOutputStream truncates
                                // any existing file at strDownloadFilePath, and it fails into the
                                // catch below if the directory is missing.
                                byte[] buf = new byte[2048];
                                int n;
                                InputStream is = null;
                                FileOutputStream fos = null;
                                try {
                                    is = resBody.byteStream();
                                    File file = new File(strDownloadFilePath);
                                    fos = new FileOutputStream(file);
                                    while ((n = is.read(buf)) != -1) {
                                        fos.write(buf, 0, n);
                                    }
                                    fos.flush();
                                    String strApiGroup = "";
                                    String strApiAction = "";
                                    // Example: "file/get" gives api_group "file" and api_action
                                    // "get", and "a/b/c" keeps only "a" and "b". With no slash,
                                    // arrPath[1] throws, so a file already written is still
                                    // reported through eb as a write exception.
                                    String[] arrPath = pathActionStr.split("/");
                                    if (arrPath != null) {
                                        strApiGroup = arrPath[0];
                                        strApiAction = arrPath[1];
                                    }

                                    // The success result has the shape
                                    // {"record":[{"message":"success"}],"api_group":...,"api_action":...},
                                    // because the body itself became the file.
                                    JSONObject joResMsg = new JSONObject().put("message", "success");
                                    JSONArray jaBody = new JSONArray();
                                    jaBody.put(joResMsg);
                                    JSONObject joRresDecode = new JSONObject().
                                            put("record", jaBody).put("api_group", strApiGroup).put("api_action", strApiAction);
                                    cb.result(joRresDecode, pathActionStr, strApiExecId);
                                    _retryNum = 0;

                                } catch (Exception e) {
                                    showLog("[postDownloadFile] Write File Exception : " + e);
                                    eb.result("postDownloadFileWriteFileException", pathActionStr, strApiExecId);
                                    _retryNum = 0;
                                } finally {
                                    // Each stream is closed in its own try, so a failing close of
                                    // one still lets the other close.
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            showLog("[postDownloadFile] is close Exception : " + e);
                                        }
                                    }
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            showLog("[postDownloadFile] fos close Exception : " + e);
                                        }
                                    }
                                }

                            } else if (strResCategory.equals("0")) {
                                // string() reads the whole body into memory and closes it.
                                String aesChar64Str = resBody.string();
                                if (!aesChar64Str.isEmpty()) {
                                    try {
                                        String resBase64 = splitHttpRes(aesChar64Str);
                                        showLog("[postDownloadFile] Callback Fail Res : " + resBase64);
                                        // Decoding runs in this order: extract between markers,
                                        // rotate thirds, Base64-decode, read as UTF-8, parse as
                                        // JSON. No AES step is applied on this path.
                                        JSONObject joRresDecode = new JSONObject(new String(Base64.decode(rotate(resBase64)), "UTF-8"));
                                        showLog("[postDownloadFile] Callback Fail Data : " + joRresDecode.toString(2));

                                        // The decoded JSON goes to the success callback; the Fail
                                        // wording appears only in the log lines.
                                        cb.result(joRresDecode, pathActionStr, strApiExecId);
                                        _retryNum = 0;
                                    } catch (Exception e) {
                                        showLog("[postDownloadFileResponse] Callback Fail Exception : " + e);
                                        e.printStackTrace();
                                        eb.result("postDownloadFileResponseFailException", pathActionStr, strApiExecId);
                                        _retryNum = 0;
                                    }
                                } else {
                                    eb.result("postDownloadFileResponseFailException", pathActionStr, strApiExecId);
                                    _retryNum = 0;
                                }
                            } else {
                                // The unread body is closed to release the connection before the
                                // error is reported.
                                resBody.close();
                                eb.result("postDownloadFileResponseFailException", pathActionStr, strApiExecId);
                                _retryNum = 0;
                            }
                        } else {
                            resBody.close();
                            eb.result("postDownloadFileResponseFailException", pathActionStr, strApiExecId);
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
     * Swaps the first and last thirds, and the middle takes the remainder: "ABCDEFGH" has l 8, r
     * 2, a 2, giving "GH" + "CDEF" + "AB" = "GHCDEFAB". Applying it twice restores the input, and
     * strings shorter than 3 come back unchanged.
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
     * Returns the text between the first [APISTART] and the next [APIEND], or the whole response
     * when no such pair exists. Because "." does not match line breaks, markers split by a newline
     * count as not found.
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
