/*
 * State of the Play Billing stand-in (BillingClient): unpaid with a working connection, and the
 * purchases this "device" has made. Nothing in the app or the stand-ins switches it; only code among
 * the tests (src/test/java, same package) sets it to paid or to a failing connection.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class BillingStandIn {
    static volatile boolean paid;
    static volatile boolean connectionFails;

    /** Each purchase made while paid. */
    static final List<Record> _purchases = new ArrayList<>();

    private BillingStandIn() {
    }

    static synchronized String buy(String packageName, String productId, String productType, String accountId) {
        Random random = new Random();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d",
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", accountId);
            json.put("acknowledged", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        _purchases.add(new Record(productType, json));
        return json.toString();
    }

    /** The JSON of the purchases of one type, leaving out the consumed ones when onlyOwned. */
    static synchronized List<String> purchases(String productType, boolean onlyOwned) {
        List<String> found = new ArrayList<>();
        for (Record purchase : _purchases) {
            if (purchase.productType.equals(productType) && !(onlyOwned && purchase.consumed)) {
                found.add(purchase.json.toString());
            }
        }
        return found;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        Record purchase = find(purchaseToken);
        if (purchase != null) {
            try {
                purchase.json.put("acknowledged", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return purchase != null;
    }

    static synchronized boolean consume(String purchaseToken) {
        Record purchase = find(purchaseToken);
        if (purchase != null) {
            purchase.consumed = true;
        }
        return purchase != null;
    }

    /** The owned (not consumed) purchase with this token, or null. */
    private static Record find(String purchaseToken) {
        for (Record purchase : _purchases) {
            if (!purchase.consumed && purchase.json.optString("purchaseToken").equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /** One purchase: its product type, its Play-style JSON, and whether it was consumed. */
    private static class Record {
        final String productType;
        final JSONObject json;
        boolean consumed;

        Record(String productType, JSONObject json) {
            this.productType = productType;
            this.json = json;
        }
    }
}
