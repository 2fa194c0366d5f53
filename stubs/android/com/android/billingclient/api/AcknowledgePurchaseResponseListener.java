/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener: the outcome of
 * BillingClient.acknowledgePurchase.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
