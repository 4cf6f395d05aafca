// Stand-in for Google Play Billing: what a purchase flow sells, and the subscription it replaces.
// The stand-in store keeps no account id, has one offer per subscription and one replacement mode.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {

    List<ProductDetailsParams> productDetailsParamsList;
    String oldPurchaseToken;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) { return this; }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { params.productDetailsParamsList = list; return this; }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) { params.oldPurchaseToken = update.oldPurchaseToken; return this; }

        /**
         * Unchecked here; Play Billing's build throws when no product details are set.
         */
        public BillingFlowParams build() { return params; }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) { params.productDetails = productDetails; return this; }

            public Builder setOfferToken(String offerToken) { return this; }

            public ProductDetailsParams build() { return params; }
        }
    }

    public static final class SubscriptionUpdateParams {
        String oldPurchaseToken;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

            public Builder setOldPurchaseToken(String oldPurchaseToken) { params.oldPurchaseToken = oldPurchaseToken; return this; }

            public Builder setReplaceProrationMode(int replaceProrationMode) { return this; }

            public SubscriptionUpdateParams build() { return params; }
        }
    }
}
