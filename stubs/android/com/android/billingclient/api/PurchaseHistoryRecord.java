/*
 * Stand-in for Google Play Billing's PurchaseHistoryRecord: a purchase ever made, as its Play-style
 * JSON.
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String _originalJson;

    PurchaseHistoryRecord(String originalJson) {
        _originalJson = originalJson;
    }

    public String getOriginalJson() {
        return _originalJson;
    }
}
