package com.obvoza.restapisdk;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:
 * Get 方式
 */
public class RestApiGet {
    /**
     * Number of extra attempts after the first failure: the fourth failure pushes _retryNum to 4,
     * which exceeds 3, so a request is tried at most four times before fail is called.
     */
    protected final int _RETRY_MAX = 3;
    private String _serverip;
    private String _protocol;
    private String _token;
    private int _retryNum;
    private final int _TIME_OUT_SECONDS = 10;
    private boolean _isShowLog;
    private final String _TAG = "RestApiGet";

    public RestApiGet(String protocol, String serverip,String token, boolean isShowLog)
    {
        _serverip = serverip;
        _protocol = protocol;
        _token = token;
        _retryNum = 0;
        _isShowLog = isShowLog;
    }

    /**
     * Returns at once; success or fail runs later on OkHttp's callback thread, not on the caller's
     * thread.
     */
    public void Send (final JSONObject json,final String query, final RestApiCompleteCallBack mRestApiCompleteCallBack) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(_protocol + "://" + _serverip + "/" + query).newBuilder();

                // 將 JSON 參數轉為 query string
                Iterator iterator = json.keys();
                // Values are read with getString, which turns numbers into text, so {"id":5}
                // becomes ?id=5; a key that throws JSONException is left out while the rest are
                // still added.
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

                // A new client is built for every call, each with a 10-second limit on connecting,
                // reading, writing and the whole call.
                OkHttpClient client = new OkHttpClient.Builder()
                        .callTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .connectTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .writeTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .readTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request request = chain.request();
                                // The interceptor sets the Authorization header on every request
                                // this client sends, replacing any header of that name.
                                String token = "Bearer " + _token;
                                Request new_request = request.newBuilder().header("Authorization", token).build();
                                return chain.proceed(new_request);
                            }
                        })
                        .build();

                Request request = new Request.Builder()
                        .url(urlBuilder.build())
                        .get()
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showLog("IOException : " + e.getMessage());
                        _retryNum++;
                        if(_retryNum <= _RETRY_MAX){
                            showLog("retry : " + _retryNum);
                            // Each retry calls Send again, so it starts a fresh thread and client
                            // with the same arguments.
                            Send(json, query, mRestApiCompleteCallBack);
                        }else{
                            showLog("retryFail");
                            if(mRestApiCompleteCallBack != null)
                                mRestApiCompleteCallBack.fail(new RestApiModel(RestApiError.RAER0004,RestApiError.GetMessage(RestApiError.RAER0004), query));

                            // Reset so that the next request on this instance starts with a full
                            // set of retries.
                            _retryNum = 0;
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any HTTP status, error codes included, arrives here rather than in
                        // onFailure; a body that cannot be read is retried like a network failure,
                        // and an error status or a body that is not a JSON object leads to fail
                        // with RAER0004.
                        String res;
                        try {
                            res = response.body().string();
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                        showLog("res : " + res);
                        // An empty body is not a JSON object, so it calls fail.
                        if(!res.isEmpty() && response.isSuccessful()){
                            try {
                                JSONObject resJson = new JSONObject(res);
                                showLog("resJson : " + resJson.toString(2));
                                if(mRestApiCompleteCallBack != null){
                                    mRestApiCompleteCallBack.success(new RestApiModel(resJson, query,"1"));
                                }
                                _retryNum = 0;
                            }catch (Exception e){
                                if(mRestApiCompleteCallBack != null)
                                    mRestApiCompleteCallBack.fail(new RestApiModel(RestApiError.RAER0004,RestApiError.GetMessage(RestApiError.RAER0004), query));
                                _retryNum = 0;
                            }
                        }else{
                            if(mRestApiCompleteCallBack != null)
                                mRestApiCompleteCallBack.fail(new RestApiModel(RestApiError.RAER0004,RestApiError.GetMessage(RestApiError.RAER0004), query));
                        }
                    }
                });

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
