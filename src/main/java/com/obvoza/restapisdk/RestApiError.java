/*
 * Maps the SDK's error code strings to short English messages; the request classes pass a code
 * here to fill RestApiModel.error_message when they report a failure.
 */
package com.obvoza.restapisdk;

/**
 * Description:
 * 自定義 RestApi 錯誤代碼
 */
public class RestApiError {
    public static final String RAER0001 = "raer0001";
    public static final String RAER0002 = "raer0002";
    public static final String RAER0003 = "raer0003";
    public static final String RAER0004 = "raer0004";
    public static final String RAER0005 = "raer0005";
    public static final String RAER0006 = "RAER0006";

    /**
     * Matches the code by exact, case-sensitive string equality, so "raer0001" gives "system
     * error" and any unknown code gives an empty string; a null code throws, because a switch on a
     * String dereferences it.
     */
    public static String GetMessage(String error_code){
        String result = "";

        switch (error_code){
            case RestApiError.RAER0001:
                result = "system error";
                break;
            case RestApiError.RAER0002:
                result = "key not found";
                break;
            case RestApiError.RAER0003:
                result = "query not found";
                break;
            case RestApiError.RAER0004:
                result = "get fail";
                break;
            case RestApiError.RAER0005:
                result = "put fail";
                break;
            case RestApiError.RAER0006:
                result = "delete fail";
                break;
            default:
                result = "";
                break;
        }

        return result;
    }
}
