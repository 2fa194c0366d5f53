package com.obvoza.restapisdk;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Description:
 * Post 方式
 */
public class RestApiPost {
    /**
     * Content type of every request body; the charset tells the server the JSON text is UTF-8.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * With 3, a request is attempted at most four times: the fourth failure pushes _retryNum to 4
     * and calls fail.
     */
    protected final int _RETRY_MAX = 3;
    private String _serverip;
    private String _protocol;
    private String _token;
    private int _retryNum;
    private final int _TIME_OUT_SECONDS = 10;
    private boolean _isShowLog;
    private final String _TAG = "RestApiPost";

    public RestApiPost(String protocol, String serverip, String token, boolean isShowLog)
    {
        _serverip = serverip;
        _protocol = protocol;
        _token = token;
        _retryNum = 0;
        _isShowLog = isShowLog;
    }

    /**
     * Returns immediately; success and fail later run on OkHttp's worker threads rather than on
     * the caller's thread.
     */
    public void Send (final JSONObject json,final String query, final RestApiCompleteCallBack mRestApiCompleteCallBack) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = _protocol + "://" + _serverip + "/" + query;
                showLog("Url : "+url);
                // The body is the JSON text as it stands, with no query parameters, unlike
                // RestApiGet.
                RequestBody body = RequestBody.create(json.toString(), JSON);
                showLog("body : "+json.toString());
                // A new client is built per call, each with a 10-second limit on connect, read,
                // write and the whole call.
                OkHttpClient client = new OkHttpClient.Builder()
                        .callTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .connectTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .writeTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .readTimeout(_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                        .build();
                String token = "Bearer " + _token;
                 // header replaces any earlier value of the same name, so each of these headers is
                 // sent exactly once.
                 Request request = new Request.Builder()
                         .header("Authorization", token)
                         .header("User-Agent", "PostmanRuntime/7.26.10")
                         .header("Accept","*/*")
                         .header("Accept-Encoding","identity")
                         .header("Connection","keep-alive")
                         .url(url)
                         .post(body)
                         .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showLog("IOException : " + e.getMessage());
                        _retryNum++;
                        if(_retryNum <= _RETRY_MAX){
                            showLog("retry : " + _retryNum);
                            // Each retry starts a new thread and client with the same JSON and
                            // query.
                            Send(json, query, mRestApiCompleteCallBack);
                        }else{
                            showLog("retryFail");
                            if(mRestApiCompleteCallBack != null)
                                mRestApiCompleteCallBack.fail(new RestApiModel(RestApiError.RAER0004,RestApiError.GetMessage(RestApiError.RAER0004), query));

                            _retryNum = 0;
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // HTTP error statuses still land here; they, a body that is not a JSON
                        // object, an empty body or one that cannot be read report fail with
                        // RAER0004.
                        String res;
                        try {
                            res = response.body().string();
                        } catch (IOException e) {
                            showLog("IOException : " + e.getMessage());
                            res = "";
                        }
                        showLog("res : " + res);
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
