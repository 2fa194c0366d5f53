package com.ol.apisdk;

import org.json.JSONObject;

public interface ApiCompleteCallBack {
    void result(JSONObject res, String notifyName, String callbackName);
}
