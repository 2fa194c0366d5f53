/*
 * Reports a billing connection outcome as success, or as an IabUtilMode error.
 */
package org.obvoza.utils.iab;

public interface IabConnectionCallback {
    void onSuccess();
    void onError(IabUtilMode error);
}
