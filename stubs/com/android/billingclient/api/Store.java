// Stand-in for the Google Play store behind the Play Billing stand-in (no class of Play Billing):
// a catalog its caller loads, the purchases it sold, and a pay switch that only a test turns on.
package com.android.billingclient.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Store {

    static final Map<String, ProductDetails> catalog = new HashMap<>();
    static final List<BillingClient> clients = new ArrayList<>();
    static boolean paying;
    // Every sale, oldest first, also after it is consumed or replaced; the server reads it too.
    private static final List<Purchase> sales = new CopyOnWriteArrayList<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    /**
     * Opens the store afresh on a JSON array of products (ProductDetails' field names): nothing
     * sold, not paying, no client connected.
     */
    public static void loadCatalog(String json) {
        catalog.clear();
        clients.clear();
        sales.clear();
        owned.clear();
        paying = false;
        for (ProductDetails product : new Gson().fromJson(json, ProductDetails[].class)) {
            catalog.put(product.getProductId(), product);
        }
    }

    /**
     * Off by default, so every purchase flow ends in USER_CANCELED; only a test's own call turns
     * it on.
     */
    public static void setPaying(boolean pay) { paying = pay; }

    /**
     * Whether the store sold this token for this product, owned still or not.
     */
    public static boolean sold(String purchaseToken, String productId) {
        for (Purchase sale : sales) {
            if (sale.getPurchaseToken().equals(purchaseToken) && sale.getProducts().contains(productId)) return true;
        }
        return false;
    }

    /**
     * The purchases of a type not consumed or replaced, as a query answers them.
     */
    public static List<Purchase> owned(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (typeOf(purchase).equals(productType)) purchases.add(purchase);
        }
        return purchases;
    }

    /**
     * The service drops every connection: each client stops being ready and is told.
     */
    public static void dropConnections() {
        for (BillingClient client : clients) client.drop();
        clients.clear();
    }

    static List<PurchaseHistoryRecord> history(String productType) {
        List<PurchaseHistoryRecord> newestFirst = new ArrayList<>();
        for (Purchase sale : sales) {
            if (typeOf(sale).equals(productType)) newestFirst.add(0, new PurchaseHistoryRecord(sale));
        }
        return newestFirst;
    }

    static Purchase sell(ProductDetails product, String replacedToken) {
        JsonObject data = new JsonObject();
        data.addProperty("orderId", "GPA." + (1000 + sales.size()));
        data.addProperty("purchaseToken", UUID.randomUUID().toString());
        data.addProperty("purchaseTime", System.currentTimeMillis());
        data.addProperty("quantity", 1);
        data.addProperty("purchaseState", Purchase.PurchaseState.PURCHASED);
        data.addProperty("acknowledged", false);
        JsonArray products = new JsonArray();
        products.add(product.getProductId());
        data.add("productIds", products);

        Purchase purchase = new Purchase(data.toString(), "");
        sales.add(purchase);
        owned.put(purchase.getPurchaseToken(), purchase);
        if (replacedToken != null) owned.remove(replacedToken);
        return purchase;
    }

    static BillingResult consume(String purchaseToken) {
        return owned.remove(purchaseToken) == null ? notOwned() : BillingClient.OK;
    }

    static BillingResult acknowledge(String purchaseToken) {
        Purchase purchase = owned.get(purchaseToken);
        if (purchase == null) return notOwned();
        JsonObject data = purchase.data.deepCopy();
        data.addProperty("acknowledged", true);
        owned.put(purchaseToken, new Purchase(data.toString(), ""));
        return BillingClient.OK;
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
    }

    private static String typeOf(Purchase purchase) {
        return catalog.get(purchase.getProducts().get(0)).getProductType();
    }
}
