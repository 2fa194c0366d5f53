/*
 * Caller-facing result hooks; the Handler invokes one per completed request.
 */
package com.obvoza.restapisdk;

public interface RestApiCallBack {
    void success(RestApiModel data);
    void fail(RestApiModel data);
}
