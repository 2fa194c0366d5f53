/*
 * Stand-in for Google Play Billing's PurchaseHistoryResponseListener: the purchases
 * BillingClient.queryPurchaseHistoryAsync found.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
