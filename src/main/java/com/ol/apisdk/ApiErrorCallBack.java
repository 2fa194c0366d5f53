package com.ol.apisdk;

public interface ApiErrorCallBack {
    void result(String msg, String notifyName, String callbackName);
}
