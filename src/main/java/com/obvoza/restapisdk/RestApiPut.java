package com.obvoza.restapisdk;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:
 * Put方式
 */
public class RestApiPut {
    /**
     * With 3, a request is tried at most four times before fail is called.
     */
    protected final int _RETRY_MAX = 3;
    private String _serverip;
    private String _protocol;
    private String _token;
    private int _retryNum;
    private final int _TIME_OUT_SECONDS = 10;
    private boolean _isShowLog;
    private final String _TAG = "RestApiPut";

    public RestApiPut(String protocol,String serverip, String token, boolean isShowLog)
    {
        _serverip = serverip;
        _protocol = protocol;
        _token = token;
        _retryNum = 0;
        _isShowLog = isShowLog;
    }

    /**
     * Returns at once; success or fail later run on OkHttp's callback threads.
     */
    public void Send (final String id, final JSONObject json, final String query, final RestApiCompleteCallBack mRestApiCompleteCallBack) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // addPathSegment encodes id as a single segment, so with query "users" and id
                // "a/b" the path becomes /users/a%2Fb.
                HttpUrl.Builder urlBuilder = HttpUrl.parse(_protocol + "://" + _serverip + "/" + query).newBuilder()
                        .addPathSegment(id);
                Iterator iterator = json.keys();
                // getString turns non-string values into text; a key that throws is left out while
                // the rest are still added.
                while (iterator.hasNext()){
                    String key = (String)iterator.next();
                    if(urlBuilder != null) {
                        try {
                            urlBuilder.addQueryParameter(key, json.getString(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                showLog("Url : "+ urlBuilder.toString());
                // The JSON appears twice in the request: once as the query parameters above and
                // once as this plain-text body.
                RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), json.toString());
                // If no body was built, fail is reported with RAER0005 and nothing is sent.
                if(requestBody == null){
                    if(mRestApiCompleteCallBack != null)
                        mRestApiCompleteCallBack.fail(new RestApiModel(RestApiError.RAER0005,RestApiError.GetMessage(RestApiError.RAER0005), query));

                    _retryNum = 0;
                }else {
                    // A fresh client is built per call, each limited to 10 seconds for connect,
                    // read, write and the whole call.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .callTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                            .connectTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                            .writeTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                            .readTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                            .build();
                    String token = "Bearer " + _token;
                    Request request = new Request.Builder()
                            .url(urlBuilder.build())
                            .addHeader("Authorization", token)
                            .put(requestBody)
                            .build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            showLog("IOException : " + e.getMessage());
                            _retryNum++;
                            if (_retryNum <= _RETRY_MAX) {
                                showLog("retry : " + _retryNum);
                                // Each retry passes the same id, JSON and query, and runs on a new
                                // thread and client.
                                Send(id, json, query, mRestApiCompleteCallBack);
                            } else {
                                showLog("retryFail");
                                if (mRestApiCompleteCallBack != null)
                                    mRestApiCompleteCallBack.fail(new RestApiModel(RestApiError.RAER0005, RestApiError.GetMessage(RestApiError.RAER0005), query));

                                // Reset so that the next request on this instance gets a full set
                                // of retries.
                                _retryNum = 0;
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // HTTP error statuses arrive here too and report fail, as do a body
                            // that is not a JSON object and a body that cannot be read; an empty
                            // body with a success status reports success with an empty JSON object.
                            String res;
                            try {
                                res = response.body().string();
                            } catch (IOException e) {
                                showLog("IOException : " + e.getMessage());
                                if (mRestApiCompleteCallBack != null)
                                    mRestApiCompleteCallBack.fail(new RestApiModel(RestApiError.RAER0005, RestApiError.GetMessage(RestApiError.RAER0005), query));
                                return;
                            }
                            showLog("res : " + res);
                            if (!response.isSuccessful()) {
                                if (mRestApiCompleteCallBack != null)
                                    mRestApiCompleteCallBack.fail(new RestApiModel(RestApiError.RAER0005, RestApiError.GetMessage(RestApiError.RAER0005), query));
                                _retryNum = 0;
                            } else if (!res.isEmpty()) {
                                try {
                                    JSONObject resJson = new JSONObject(res);
                                    showLog("resJson : " + resJson.toString(2));
                                    if (mRestApiCompleteCallBack != null) {
                                        mRestApiCompleteCallBack.success(new RestApiModel(resJson, query, "1"));
                                    }
                                    _retryNum = 0;
                                } catch (Exception e) {
                                    if (mRestApiCompleteCallBack != null)
                                        mRestApiCompleteCallBack.fail(new RestApiModel(RestApiError.RAER0005, RestApiError.GetMessage(RestApiError.RAER0005), query));
                                    _retryNum = 0;
                                }
                            } else {
                                if (mRestApiCompleteCallBack != null) {
                                    mRestApiCompleteCallBack.success(new RestApiModel(new JSONObject(), query, "1"));
                                }
                                _retryNum = 0;
                            }
                        }
                    });

                }
            }
        });
        t.start();
    }

    private void showLog(String text){
        if(_isShowLog) {
            Log.d(_TAG, text);
        }
    }
}
