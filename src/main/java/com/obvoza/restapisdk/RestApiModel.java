/*
 * Carries one API outcome to the callback: the first constructor holds the parsed reply with res
 * "1", and the second holds an error code and message with data null and res empty. In both cases
 * query names the path the request was sent to.
 */
package com.obvoza.restapisdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description:
 * RestApi Model
 */
public class RestApiModel {
    public JSONObject data; //返回訊息 JSON 物件
    public String query; //API 名稱
    public String res; //1：成功
    public String error_code = ""; //錯誤代碼
    public String error_message = ""; //錯誤訊息描述
    public String api_group = "";
    public String api_action = "";
    public JSONArray record = null; //資料陣列
    public JSONObject rt = null;
    public JSONObject page = null;

    public RestApiModel(JSONObject _data,String _query,String _res){
        data = _data;
        query = _query;
        res = _res;
    }

    public RestApiModel(String _error_code,String _error_message,String _query){
        data = null;
        res = "";
        error_code = _error_code;
        error_message = _error_message;
        query = _query;
    }
}
