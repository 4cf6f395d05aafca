// Stand-in for Google Play Billing: one purchase of the history, owned or not.
package com.android.billingclient.api;

import java.util.List;

public final class PurchaseHistoryRecord {

    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) { this.purchase = purchase; }

    public List<String> getProducts() { return purchase.getProducts(); }

    public String getPurchaseToken() { return purchase.getPurchaseToken(); }
}
