// Stand-in for Play Billing's ProductDetails (see BillingClient).
package com.android.billingclient.api;

/**
 * Always holds a one-time offer here, whereas Play Billing returns null for subscriptions.
 */
public final class ProductDetails {
    final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String price) {
        this.productId = productId;
        this.offer = new OneTimePurchaseOfferDetails(price);
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static final class OneTimePurchaseOfferDetails {
        private final String price;

        OneTimePurchaseOfferDetails(String price) { this.price = price; }

        public String getFormattedPrice() { return price; }
    }
}
