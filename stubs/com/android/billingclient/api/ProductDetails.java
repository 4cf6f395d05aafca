// Stand-in for Google Play Billing: a product of the catalog, which the store reads from JSON
// with these field names.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {

    private String productId;
    private String productType;
    private String title;
    private String description;
    private OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails; // in-app products only
    private List<SubscriptionOfferDetails> subscriptionOfferDetails; // subscriptions only

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimePurchaseOfferDetails; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOfferDetails; }

    public static final class OneTimePurchaseOfferDetails {
        private long priceAmountMicros;
        private String formattedPrice;
        private String priceCurrencyCode;

        public long getPriceAmountMicros() { return priceAmountMicros; }

        public String getFormattedPrice() { return formattedPrice; }

        public String getPriceCurrencyCode() { return priceCurrencyCode; }
    }

    /**
     * Holds only the offer token, while Play Billing's class also gives the pricing phases and the
     * base plan id.
     */
    public static final class SubscriptionOfferDetails {
        private String offerToken;

        public String getOfferToken() { return offerToken; }
    }
}
