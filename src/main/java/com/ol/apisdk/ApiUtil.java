/*
 * Lazily creates one ApiSinglePool on first call and returns that same instance afterwards.
 */
package com.ol.apisdk;

public class ApiUtil
{
    private static ApiSinglePool _singleInstance;

    public static ApiSinglePool GetSingleInstance() {
        if(_singleInstance == null) {
            // Constructing the pool starts its 200 ms timer immediately.
            _singleInstance = new ApiSinglePool();
        }
        return _singleInstance;
    }
}
