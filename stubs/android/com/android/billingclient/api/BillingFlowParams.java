/*
 * Stand-in for Google Play Billing's BillingFlowParams: what a purchase flow buys, and for whom.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;
    final String obfuscatedAccountId;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList, String obfuscatedAccountId) {
        this.productDetailsParamsList = productDetailsParamsList;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> _productDetailsParamsList;
        private String _obfuscatedAccountId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            _productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            _obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(_productDetailsParamsList, _obfuscatedAccountId);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails _productDetails;
            private String _offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                _productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                _offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(_productDetails, _offerToken);
            }
        }
    }
}
