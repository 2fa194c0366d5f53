package com.obvoza.restapisdk;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RestApiDelete {

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private String _serverip; //server ip
    private String _protocol; //server protocol
    private String _token;
    protected final int _RETRY_MAX = 3;  //重試最大次數
    private final int _TIME_OUT_SECONDS = 10;  //timeout 秒數
    private int _retryNum;  //重試次數
    private final String _TAG = "RestApiDelete";
    private boolean _isShowLog;

    public RestApiDelete(String protocol, String serverip, String token, boolean isShowLog) {
        _serverip = serverip;
        _protocol = protocol;
        _token = token;
        _retryNum = 0;
        _isShowLog = isShowLog;
    }

    public void Send(final String id, final JSONObject json, final String query, final RestApiCompleteCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // id is added with addPathSegment as a single encoded segment, while query is
                // spliced into the string as-is, so query "items/archive" with id "42" yields
                // .../items/archive/42.
                HttpUrl.Builder builder = HttpUrl.parse(_protocol + "://" + _serverip + "/" + query).newBuilder().addPathSegment(id);
                showLog("Url : " + builder.toString());

                RequestBody body = null;
                // A null json sends DELETE with no body.
                if (json != null) {
                    body = RequestBody.create(json.toString(), JSON);
                    showLog("body : " + json.toString());
                }

                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .callTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .connectTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .writeTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .readTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .build();

                // The token is placed after the Bearer prefix unchanged; an empty token still
                // produces the header.
                String token = "Bearer " + _token;

                Request request = new Request.Builder()
                        .header("Authorization", token)
                        .url(builder.build())
                        .delete(body)
                        .build();

                // enqueue runs these callbacks on OkHttp's own threads, not on the thread started
                // above.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showLog("IOException : " + e.getMessage());
                        // The counter is shared by all attempts of this instance. Failures 1 to 3
                        // each trigger a retry; the fourth reports RAER0006 and resets the
                        // counter, so one request makes at most four attempts.
                        _retryNum++;
                        if (_retryNum <= _RETRY_MAX) {
                            showLog("retry : " + _retryNum);
                            Send(id, json, query, callBack);
                        } else {
                            showLog("retryFail");
                            if (callBack != null) {
                                callBack.fail(new RestApiModel(RestApiError.RAER0006, RestApiError.GetMessage(RestApiError.RAER0006), query));
                            }
                            _retryNum = 0;
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An error status, a non-empty body that does not parse or a body that
                        // cannot be read reports RAER0006; otherwise a JSON object body, or an
                        // empty body as an empty JSON object, reports success.
                        String res;
                        try {
                            res = response.body().string();
                        } catch (IOException e) {
                            showLog("IOException : " + e.getMessage());
                            if (callBack != null) {
                                callBack.fail(new RestApiModel(RestApiError.RAER0006, RestApiError.GetMessage(RestApiError.RAER0006), query));
                            }
                            return;
                        }
                        showLog("res : " + res);
                        if (!response.isSuccessful()) {
                            if (callBack != null) {
                                callBack.fail(new RestApiModel(RestApiError.RAER0006, RestApiError.GetMessage(RestApiError.RAER0006), query));
                            }
                        } else if (res.isEmpty() == false) {
                            try {
                                JSONObject resJson = new JSONObject(res);
                                showLog("resJson : " + resJson.toString(2));
                                if (callBack != null) {
                                    callBack.success(new RestApiModel(resJson, query, "1"));
                                }
                                _retryNum = 0;
                            } catch (Exception e) {
                                if (callBack != null) {
                                    callBack.fail(new RestApiModel(RestApiError.RAER0006, RestApiError.GetMessage(RestApiError.RAER0006), query));
                                }
                                _retryNum = 0;
                            }
                        } else {
                            if (callBack != null) {
                                callBack.success(new RestApiModel(new JSONObject(), query, "1"));
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Logs under the fixed tag RestApiDelete only when logging was enabled at construction.
     */
    private void showLog(String msg) {
        if (_isShowLog)
            Log.d(_TAG, msg);
    }
}
