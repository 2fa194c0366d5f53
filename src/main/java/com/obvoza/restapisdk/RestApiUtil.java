/*
 * Creates one RestApi on the first GetInstance call and returns that same object on every later
 * call.
 */
package com.obvoza.restapisdk;

/**
 * Description:
 * RestApi 工具-使用單一實體
 */
public class RestApiUtil {
    private static RestApi _instance = null;

    public static RestApi GetInstance() {
        if(_instance == null) {
            _instance = new RestApi();
        }
        return _instance;
    }

}
