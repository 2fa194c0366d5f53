/*
 * Reports a purchase outcome, and both success and error carry an IabUtilMode value.
 */
package org.obvoza.utils.iab;

public interface IabPurchaseCallback {
    void onSuccess(IabUtilMode error);
    void onError(IabUtilMode error);
}
