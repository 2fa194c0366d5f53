/*
 * Stand-in for Google Play Billing's QueryPurchaseHistoryParams: the product type whose purchase
 * history is asked.
 */
package com.android.billingclient.api;

public class QueryPurchaseHistoryParams {
    final String productType;

    private QueryPurchaseHistoryParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String _productType;

        public Builder setProductType(String productType) {
            _productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams(_productType);
        }
    }
}
