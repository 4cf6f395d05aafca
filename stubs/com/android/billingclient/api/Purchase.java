// Stand-in for Google Play Billing: a purchase, read from the JSON the store sends.
package com.android.billingclient.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String json;
    final JsonObject data;

    /**
     * The signature is dropped, so equality rests on the JSON alone; Play Billing's Purchase keeps
     * it for getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) {
        json = jsonPurchaseInfo;
        data = JsonParser.parseString(jsonPurchaseInfo).getAsJsonObject();
    }

    public String getPurchaseToken() { return data.get("purchaseToken").getAsString(); }

    public String getOrderId() { return data.get("orderId").getAsString(); }

    public long getPurchaseTime() { return data.get("purchaseTime").getAsLong(); }

    public int getQuantity() { return data.get("quantity").getAsInt(); }

    public int getPurchaseState() { return data.get("purchaseState").getAsInt(); }

    public boolean isAcknowledged() { return data.get("acknowledged").getAsBoolean(); }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        for (JsonElement product : data.getAsJsonArray("productIds")) {
            products.add(product.getAsString());
        }
        return products;
    }

    /**
     * Equal JSON, equal purchase: a purchase queried again is the one already in flight.
     */
    @Override
    public boolean equals(Object other) { return other instanceof Purchase && json.equals(((Purchase) other).json); }

    @Override
    public int hashCode() { return json.hashCode(); }
}
