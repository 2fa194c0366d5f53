/*
 * Stand-in for Google Play Billing's BillingClient. It answers unpaid: it connects, supports every
 * feature asked, finds every product asked, owns nothing, and a purchase flow ends without a
 * purchase (USER_CANCELED). Only code among the tests switches its BillingStandIn state to paid (the flow then
 * delivers a purchase, which the "device" owns until consumed) or to a failing connection.
 * Every callback comes on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private final String _packageName;
    private final PurchasesUpdatedListener _listener;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private boolean _isReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        _packageName = context.getPackageName();
        _listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context _context;
        private PurchasesUpdatedListener _listener;

        private Builder(Context context) {
            _context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            _listener = listener;
            return this;
        }

        /** The stand-in makes no pending purchases. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(_context, _listener);
        }
    }

    public boolean isReady() {
        return _isReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        _isReady = !BillingStandIn.connectionFails;
        BillingResult result = new BillingResult(_isReady ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE);
        _mainHandler.post(() -> listener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        _isReady = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(_isReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!_isReady) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        BillingResult result;
        List<Purchase> purchases = null;
        if (BillingStandIn.paid) {
            ProductDetails productDetails = params.productDetailsParamsList.get(0).productDetails;
            purchases = Collections.singletonList(new Purchase(
                    BillingStandIn.buy(_packageName, productDetails.productId, productDetails.productType, params.obfuscatedAccountId)));
            result = new BillingResult(BillingResponseCode.OK);
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED);
        }
        List<Purchase> delivered = purchases;
        _mainHandler.post(() -> {
            if (_listener != null) {
                _listener.onPurchasesUpdated(result, delivered);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = new BillingResult(!_isReady ? BillingResponseCode.SERVICE_DISCONNECTED
                : BillingStandIn.acknowledge(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        _mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = new BillingResult(!_isReady ? BillingResponseCode.SERVICE_DISCONNECTED
                : BillingStandIn.consume(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        _mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        if (_isReady) {
            for (String json : BillingStandIn.purchases(params.productType, true)) {
                purchases.add(new Purchase(json));
            }
        }
        BillingResult result = new BillingResult(_isReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        _mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (_isReady) {
            for (String json : BillingStandIn.purchases(params.productType, false)) {
                records.add(new PurchaseHistoryRecord(json));
            }
        }
        BillingResult result = new BillingResult(_isReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        _mainHandler.post(() -> listener.onPurchaseHistoryResponse(result, records));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        if (_isReady) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                productDetailsList.add(new ProductDetails(product.productId, product.productType));
            }
        }
        BillingResult result = new BillingResult(_isReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        _mainHandler.post(() -> listener.onProductDetailsResponse(result, productDetailsList));
    }
}
