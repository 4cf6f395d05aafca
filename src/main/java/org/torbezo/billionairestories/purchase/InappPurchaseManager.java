/*
 * Relays billing results to a single static listener. Each static method calls the listener with
 * the same arguments, on whatever thread called it. setListener must come first, because the calls
 * use the field without a null check, and a later setListener replaces the listener for the whole
 * process.
 */
package org.torbezo.billionairestories.purchase;

/**
 * The game's purchase bridge: each callback hands its values to the listener the game sets.
 */
public class InappPurchaseManager {

    /**
     * Ordinals are the game's status numbers.
     */
    public enum PurchaseStatus {
        /**
         * kStatusSuccess is 0 and each later constant adds one, up to
         * kStatusFailedGettingSKUDetails at 10. Inserting or reordering constants shifts the
         * numbers.
         */
        kStatusSuccess,
        kStatusCancelled,
        kStatusUnknownProduct,
        kStatusBillingServiceTimeout,
        kStatusBillingFeatureNotSupported,
        kStatusBillingServiceDisconnected,
        kStatusBillingServiceUnavailable,
        kStatusBillingUnavailable,
        kStatusBillingItemNotOwned,
        kStatusBillingClientUnready,
        kStatusFailedGettingSKUDetails
    }

    public interface Listener {
        void purchaseSetupFailed(int status, String message);

        void purchaseFailed(int status, String productId, String message);

        void purchaseCompleted(int status, String productId, String description, String orderId, int quantity);

        void subscriptionReceived(int status, String productId, String description, String orderId, long purchaseTime, boolean verified);

        void skuQuerryFailed(int responseCode, String message);

        void skuDataRecieved(String productsJson);
    }

    /**
     * Static, so one listener serves every caller; GameEngine sets itself here.
     */
    private static Listener listener;

    public static void setListener(Listener gameListener) {
        listener = gameListener;
    }

    public static void purchaseSetupFailed(int status, String message) {
        listener.purchaseSetupFailed(status, message);
    }

    public static void purchaseFailed(int status, String productId, String message) {
        listener.purchaseFailed(status, productId, message);
    }

    public static void purchaseCompleted(int status, String productId, String description, String orderId, int quantity) {
        listener.purchaseCompleted(status, productId, description, orderId, quantity);
    }

    public static void subscriptionReceived(int status, String productId, String description, String orderId, long purchaseTime, boolean verified) {
        listener.subscriptionReceived(status, productId, description, orderId, purchaseTime, verified);
    }

    public static void skuQuerryFailed(int responseCode, String message) {
        listener.skuQuerryFailed(responseCode, message);
    }

    /**
     * productsJson is passed on as one string, unparsed.
     */
    public static void skuDataRecieved(String productsJson) {
        listener.skuDataRecieved(productsJson);
    }
}
