/*
 * Reports whether consuming a purchase succeeded, or failed with an IabUtilMode value.
 */
package org.obvoza.utils.iab;

public interface IabConsumePurchaseCallback {
    void onSuccess();
    void onError(IabUtilMode error);
}
