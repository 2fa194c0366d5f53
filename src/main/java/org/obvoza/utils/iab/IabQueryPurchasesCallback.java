/*
 * Returns the Play Billing Purchase list that was found, or an IabUtilMode error.
 */
package org.obvoza.utils.iab;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface IabQueryPurchasesCallback {
    void onSuccess(List<Purchase> list);
    void onError(IabUtilMode error);
}
