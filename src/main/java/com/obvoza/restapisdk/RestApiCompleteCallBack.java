/*
 * Per-verb sender completion hooks, called from the network callback thread.
 */
package com.obvoza.restapisdk;

public interface RestApiCompleteCallBack {
    void success(RestApiModel data);
    void fail(RestApiModel data);
}
