/*
 * Reports whether billing initialization succeeded, or failed with an IabUtilMode value.
 */
package org.obvoza.utils.iab;

public interface IabInitCallback {
    void onSuccess();
    void onError(IabUtilMode error);
}
