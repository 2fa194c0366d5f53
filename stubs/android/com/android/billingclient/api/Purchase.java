/*
 * Stand-in for Google Play Billing's Purchase, read from its Play-style JSON (orderId, packageName,
 * productId, purchaseTime, purchaseToken, obfuscatedAccountId, acknowledged). The stand-in makes no
 * pending purchases, so every purchase is PURCHASED.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String _originalJson;
    private final JSONObject _json;

    Purchase(String originalJson) {
        _originalJson = originalJson;
        try {
            _json = new JSONObject(originalJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public List<String> getProducts() {
        return Collections.singletonList(_json.optString("productId"));
    }

    public String getOrderId() {
        return _json.optString("orderId");
    }

    public String getPurchaseToken() {
        return _json.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return _json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return _json.optBoolean("acknowledged");
    }

    public String getPackageName() {
        return _json.optString("packageName");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(_json.has("obfuscatedAccountId") ? _json.optString("obfuscatedAccountId") : null, null);
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + _originalJson;
    }
}
