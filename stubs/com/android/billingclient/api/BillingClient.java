// Stand-in for Google Play Billing: the client of the stand-in store (Store). Every answer comes
// on the main looper; one given after the connection is gone says SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    /**
     * Only some of Play Billing's codes are declared; those present keep the library's values.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private static final BillingResult DISCONNECTED = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");

    private final PurchasesUpdatedListener purchasesListener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) { this.purchasesListener = purchasesListener; }

    /**
     * The context is ignored here; Play Billing uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * Does nothing here, whereas Play Billing's build throws unless this was called.
         */
        public Builder enablePendingPurchases() { return this; }

        /**
         * No checks here; Play Billing's build throws without a listener for purchase updates.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    /**
     * Ready on the main looper, unless the connection ends or drops before.
     */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        Store.clients.add(this);
        post(() -> {
            if (!Store.clients.contains(this)) return;
            ready = true;
            listener.onBillingSetupFinished(OK);
        });
    }

    public void endConnection() {
        ready = false;
        Store.clients.remove(this);
    }

    void drop() {
        ready = false;
        post(stateListener::onBillingServiceDisconnected);
    }

    /**
     * Answers at once: not ready, an in-app product still owned, or OK. After OK the listener gets
     * the new purchase if the store is paying, else USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return DISCONNECTED;
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        if (product.getProductType().equals(ProductType.INAPP)) {
            for (Purchase purchase : Store.owned(ProductType.INAPP)) {
                if (purchase.getProducts().contains(product.getProductId())) return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned.");
            }
        }
        post(() -> {
            if (Store.paying) {
                purchasesListener.onPurchasesUpdated(OK, Collections.singletonList(Store.sell(product, params.oldPurchaseToken)));
            } else {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null);
            }
        });
        return OK;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        post(() -> listener.onConsumeResponse(ready ? Store.consume(params.purchaseToken) : DISCONNECTED, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        post(() -> listener.onAcknowledgePurchaseResponse(ready ? Store.acknowledge(params.purchaseToken) : DISCONNECTED));
    }

    /**
     * Ids not in the catalog under that type are left out.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product wanted : params.products) {
                ProductDetails product = Store.catalog.get(wanted.productId);
                if (ready && product != null && product.getProductType().equals(wanted.productType)) found.add(product);
            }
            listener.onProductDetailsResponse(ready ? OK : DISCONNECTED, found);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        post(() -> listener.onQueryPurchasesResponse(ready ? OK : DISCONNECTED, ready ? Store.owned(params.productType) : new ArrayList<>()));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        post(() -> listener.onPurchaseHistoryResponse(ready ? OK : DISCONNECTED, ready ? Store.history(params.productType) : null));
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
