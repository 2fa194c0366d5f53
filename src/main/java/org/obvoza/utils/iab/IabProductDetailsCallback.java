/*
 * Returns Play Billing ProductDetails on success, or an IabUtilMode value on failure.
 */
package org.obvoza.utils.iab;

import com.android.billingclient.api.ProductDetails;

public interface IabProductDetailsCallback {
    void onSuccess(ProductDetails response);
    void onError(IabUtilMode error);
}
