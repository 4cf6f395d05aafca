/*
 * Translates billing-library values into forms the purchase layer uses: validation status codes
 * become error categories, billing response codes become purchase status ordinals, and product
 * details become a JSON object. The two lookup tables are filled in static blocks and only read
 * afterwards, and each lookup returns 1 for any code it does not hold. The name functions turn
 * response, purchase-state and status codes into readable strings, and sha256Hex hashes a string
 * to hex.
 */
package org.torbezo.billionairestories.purchase.billing;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.torbezo.billionairestories.purchase.InappPurchaseManager;
import org.torbezo.billionairestories.purchase.util.HexUtils;

public class BillingUtils {

    private static final String TAG = "BillingUtils";

    /**
     * Product prices come in micros, so dividing by this gives whole currency units.
     */
    private static final int MICROS_PER_UNIT = 1000000;

    // Maps validation status codes (see statusCodeName) to error categories.
    private static final Map<Integer, Integer> errorCategoryMap = new HashMap<>();

    static  {
        // Status codes not listed here, such as 0 UNDEFINED and 101 MALFORMED_URL, fall through to
        // category 1 in errorCategoryFromCode.
        errorCategoryMap.put(1, 0);
        errorCategoryMap.put(2, 4);
        errorCategoryMap.put(100, 3);
        errorCategoryMap.put(99, 4);
        errorCategoryMap.put(102, 4);
        errorCategoryMap.put(103, 4);
    }

    // Maps billing response codes (see responseCodeName) to purchase status ordinals.
    private static final Map<Integer, Integer> statusByResponseCode = new HashMap<>();

    static  {
        // Stores ordinals rather than enum values, so reordering PurchaseStatus changes the
        // numbers this table returns.
        statusByResponseCode.put(0, InappPurchaseManager.PurchaseStatus.kStatusSuccess.ordinal());
        statusByResponseCode.put(1, InappPurchaseManager.PurchaseStatus.kStatusCancelled.ordinal());
        statusByResponseCode.put(4, InappPurchaseManager.PurchaseStatus.kStatusUnknownProduct.ordinal());

        statusByResponseCode.put(-3, InappPurchaseManager.PurchaseStatus.kStatusBillingServiceTimeout.ordinal());
        statusByResponseCode.put(-2, InappPurchaseManager.PurchaseStatus.kStatusBillingFeatureNotSupported.ordinal());
        statusByResponseCode.put(-1, InappPurchaseManager.PurchaseStatus.kStatusBillingServiceDisconnected.ordinal());
        statusByResponseCode.put(2, InappPurchaseManager.PurchaseStatus.kStatusBillingServiceUnavailable.ordinal());
        statusByResponseCode.put(3, InappPurchaseManager.PurchaseStatus.kStatusBillingUnavailable.ordinal());
        statusByResponseCode.put(8, InappPurchaseManager.PurchaseStatus.kStatusBillingItemNotOwned.ordinal());
    }

    /**
     * Hashes the string's bytes in the platform default charset with SHA-256 and hex-encodes them
     * via HexUtils; null input throws, and a missing SHA-256 provider prints the trace and returns
     * null.
     */
    public static String sha256Hex(final String value) {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes());
            return HexUtils.bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Codes absent from the table, such as 5 DEVELOPER_ERROR, 6 ERROR or 7 ITEM_ALREADY_OWNED,
     * return 1, while 0 returns the kStatusSuccess ordinal.
     */
    public static int statusFromResponseCode(final int responseCode) {
        return statusByResponseCode.containsKey(responseCode) ?
                statusByResponseCode.get(responseCode)
                : 1;
    }

    /**
     * Example: 100 gives 3, 2 gives 4, and 101 is unmapped and gives 1.
     */
    public static int errorCategoryFromCode(int code) {
        return errorCategoryMap.containsKey(code) ?
                errorCategoryMap.get(code)
                : 1;
    }

    /**
     * Builds the product JSON from the one-time offer; when there is none, the null access is
     * caught and price stays 0, with empty price and currency strings.
     */
    public static JsonObject toProductJson(ProductDetails product) {
        JsonObject json = new JsonObject();
        double price = 0;
        String priceStr = "";
        String priceCurrencyCode = "";
        try {
            ProductDetails.OneTimePurchaseOfferDetails pricingPhase = product.getOneTimePurchaseOfferDetails();
            // Example: 1990000 micros divided by 1000000 gives 1.99.
            price = (double)pricingPhase.getPriceAmountMicros() / MICROS_PER_UNIT;
            priceStr = pricingPhase.getFormattedPrice();
            priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
        } catch (NullPointerException e) {
            e.getMessage();
        }
        // These fields come from the product itself, so they are filled even when the offer
        // details were missing.
        json.addProperty("productId", product.getProductId());
        json.addProperty("price", priceStr);
        json.addProperty("priceCurrencyCode", priceCurrencyCode);
        // Holds the numeric amount, while "price" holds the formatted display string.
        json.addProperty("priceInLocalCurrency", price);
        json.addProperty("type", product.getProductType());
        json.addProperty("title", product.getTitle());
        json.addProperty("description", product.getDescription());
        return json;
    }

    /**
     * Unlisted codes return an empty string, as they do in the other two name functions.
     */
    public static String responseCodeName(int code) {
        switch (code) {
            case 0:
                return "OK";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
            case -3:
                return "SERVICE_TIMEOUT";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
            case -1:
                return "SERVICE_DISCONNECTED";
        }
        return "";
    }

    public static String purchaseStateName(int state) {
        switch (state) {
            case 1:
                return "PURCHASED";
            case 2:
                return "PENDING";
            case 0:
                return "UNSPECIFIED_STATE";
        }
        return "";
    }

    /**
     * These names label the status codes keyed in errorCategoryMap.
     */
    public static String statusCodeName(int code) {
        switch (code) {
            case 0:
                return "UNDEFINED";
            case 1:
                return "SUCCESS";
            case 2:
                return "FAILED";
            case 99:
                return "UNKNOWN_ERROR";
            case 100:
                return "CONNECTION_FAILED";
            case 101:
                return "MALFORMED_URL";
            case 102:
                return "HTTP_PROBLEM";
            case 103:
                return "RUNTIME_EXCEPTION";
        }
        return "";

    }
}
