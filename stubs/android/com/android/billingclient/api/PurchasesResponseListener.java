/*
 * Stand-in for Google Play Billing's PurchasesResponseListener: the owned purchases
 * BillingClient.queryPurchasesAsync found.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
