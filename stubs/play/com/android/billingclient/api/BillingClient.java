// Stand-in for Play Billing 8's BillingClient together with the Play Store behind it, which can't
// be had here: it connects, sells full_version at a price, owns nothing, and a purchase flow ends
// USER_CANCELED. Only the members BillingPlugin calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {

    /** What this store account owns: nothing, unless a test puts a purchase here. */
    public static final List<Purchase> OWNED = new CopyOnWriteArrayList<>();

    /** The one product the store sells. */
    static final String PRODUCT = "full_version";
    static final String PRICE = "€4.99";

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener or pending-purchase support set, where Play Billing's build
         * throws IllegalArgumentException.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        // Reports OK at once, on the caller's thread and before returning, where Play Billing
        // answers asynchronously.
        ready = true;
        l.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> out = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) out.addAll(OWNED);
        l.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), out);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> known = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            if (PRODUCT.equals(p.productId) && ProductType.INAPP.equals(p.productType)) {
                known.add(new ProductDetails(p.productId, PRICE));
            }
        }
        l.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(known));
    }

    /** The flow opens; the user backs out, and the listener hears USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
                BillingResult.of(BillingResponseCode.USER_CANCELED, "the user backed out"),
                Collections.emptyList()));
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        for (Purchase p : OWNED) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
        }
        l.onAcknowledgePurchaseResponse(BillingResult.of(BillingResponseCode.OK, ""));
    }
}
