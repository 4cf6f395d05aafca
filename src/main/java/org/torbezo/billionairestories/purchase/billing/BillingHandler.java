/*
 * Wraps the Play Billing client in a lazily created singleton tied to one activity: it loads
 * product details into separate in-app and subscription maps, launches purchase flows, and
 * processes purchases reported by the flow or by purchase queries. Purchases being handled sit in
 * an in-memory list; purchased, unacknowledged ones go to PurchaseVerifier, whose callback
 * consumes in-app items or acknowledges subscriptions and reports to InappPurchaseManager, mostly
 * on the GL thread. Tokens whose consumption failed are saved in SharedPreferences as one
 * space-separated string and consumed when that purchase is seen again. refreshProductLists must
 * fill the maps before purchaseProduct can succeed; onResume reconnects, onPause disconnects, and
 * a dropped service connection reconnects after a delay.
 */
package org.torbezo.billionairestories.purchase.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.torbezo.billionairestories.NanoAndroidFunctions;
import org.torbezo.billionairestories.Taboo;
import org.torbezo.billionairestories.purchase.InappPurchaseManager;
import org.torbezo.billionairestories.purchase.verification.PurchaseVerifier;
import org.torbezo.billionairestories.purchase.verification.VerificationResult;

/**
 * Acts as its own connection, purchase-update, product-details and verification listener, so every
 * asynchronous result returns to one of the override methods below and works on the same maps and
 * purchase list.
 */
public class BillingHandler implements BillingClientStateListener, PurchasesUpdatedListener, ProductDetailsResponseListener, PurchaseVerifier.VerificationCallback {

    private static final String TAG = "TabooBillingClient";
    private static final String PREFS_NAME = "org.torbezo.billionairestories.BillingPreferences";
    private static final String PENDING_TOKENS_KEY = "purchaseTokensPendingConsumption";

    /**
     * Delay before reconnecting after onBillingServiceDisconnected, in milliseconds (10 seconds).
     */
    private static final int RECONNECT_DELAY_MS = 10_000;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object to
     * another thread.
     */
    private static volatile BillingHandler instance;
    private Taboo activity;
    /**
     * Set to true only once an in-app product details response has been stored; refreshPurchases
     * does nothing until then, and refreshProductLists resets it.
     */
    private boolean inAppLoaded;
    /**
     * Keys are product ids; a null value means the id was requested by queryProductDetails but no
     * details have arrived yet, which reportMissingProducts uses to poll again.
     */
    private Map<String, ProductDetails> inAppProducts;
    private Map<String, ProductDetails> subsProducts;
    /**
     * Purchases currently being processed; entries are added by handlePurchase and removed by
     * token once consumed, acknowledged, failed or not handled, so lookups by token or order id
     * only see in-flight purchases.
     */
    private List<Purchase> purchases;
    private BillingClient billingClient;
    private Handler mainHandler;
    private String playerId;

    /**
     * The billing client is not created here; it appears only after reconnect, normally from
     * onResume.
     */
    private BillingHandler(Taboo currentActivity){
        inAppLoaded = false;
        purchases = new ArrayList<>();
        inAppProducts = new HashMap<>();
        subsProducts = new HashMap<>();
        activity = currentActivity;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Consumes a purchase token asynchronously. On success the purchase and any saved pending
     * token are dropped. On failure the token is saved for a later retry unless the code is a
     * developer error or item-not-owned (the latter is reported as a failure), and in every
     * failure case the purchase leaves the in-memory list.
     */
    private void consumePurchase(@NonNull String purchaseToken) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.consumeAsync(consumeParams,
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            removePurchaseByToken(outToken, "successfully consumed");
                            removePendingConsumption(outToken);
                        } else {
                            if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                Purchase purchase = findPurchaseByToken(outToken);
                                if (purchase != null) {
                                    purchase.getPurchaseState();
                                }
                            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                                // notifyBillingFailure accepts a null purchase, so a token no
                                // longer in the list still produces a failure report with no
                                // product id.
                                notifyBillingFailure(findPurchaseByToken(outToken), responseCode);
                            } else {
                                //something went wrong with consumption, keep the token so it is consumed later
                                addPendingConsumption(outToken);
                            }

                            // Runs after each failure branch, so a later query can add the
                            // purchase to the list again and, if its token was saved, retry
                            // consumption.
                            removePurchaseByToken(outToken, "consumption completed with code " + BillingUtils.responseCodeName(responseCode));
                        }
                    }
                });
    }

    private void launchBillingFlow(BillingFlowParams.Builder flowParamsBuilder, String productId, ProductDetails currentDetails){
        if (playerId != null && !playerId.isEmpty()){
            // Any failure while hashing is ignored and the flow launches without an account id.
            try {
                String accountId = BillingUtils.sha256Hex(playerId);
                if (accountId != null){
                    flowParamsBuilder.setObfuscatedAccountId(accountId);
                }
            } catch (Exception e) {
            }
        }

        BillingResult billingResult =
                billingClient.launchBillingFlow(activity, flowParamsBuilder.build());

        handleBillingFlowResult(billingResult, productId);
    }

    /**
     * Only builds the client; startConnection must follow before it becomes ready, which reconnect
     * does.
     */
    private void connectBillingClient(){
        try{
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }catch (Exception ex){
        }
    }

    /**
     * Ends the connection and clears the field, so isBillingReady is false until the next
     * reconnect.
     */
    private void disconnectBillingClient(){
        if (null == billingClient) {
            return;
        }
        billingClient.endConnection();
        billingClient = null;
    }

    /**
     * Linear search over the in-memory purchase list that returns the first purchase the matcher
     * accepts for the given value, or null when none does.
     */
    private Purchase findPurchaseMatching(String value, BiPredicate<String, Purchase> matcher) {
        for (Purchase purchase : purchases) {
            if (matcher.test(value, purchase)) return purchase;
        }
        return null;
    }

    private Purchase findPurchaseByOrderId(String orderId) {
        return findPurchaseMatching(orderId, BillingHandler::matchesOrderId);
    }

    private Purchase findPurchaseByToken(String purchaseToken) {
        return findPurchaseMatching(purchaseToken, BillingHandler::matchesToken);
    }

    /**
     * Double-checked locking: only the first call's activity is kept, and later calls return the
     * same instance whatever activity they pass.
     */
    public static BillingHandler getInstance(Taboo currentActivity){
        if(null == instance) {
            synchronized (BillingHandler.class) {
                if (null == instance) {
                    instance = new BillingHandler(currentActivity);
                }
            }
        }
        return instance;
    }

    /**
     * In-app entries are checked first, so an id present in both maps resolves to its in-app
     * details; a null, empty or unknown id, or an id still waiting for details, gives null.
     */
    private ProductDetails getProductDetails(String productId){
        if (null == productId || productId.isEmpty()) {
            return null;
        }
        if (inAppProducts.containsKey(productId)) {
            return inAppProducts.get(productId);
        }
        else if (subsProducts.containsKey(productId)) {
            return subsProducts.get(productId);
        }
        else {
            return null;
        }
    }

    /**
     * Splits the saved string on runs of whitespace, e.g. "tokA  tokB" gives [tokA, tokB]; a
     * missing or blank value gives an empty mutable list.
     */
    private List<String> loadPendingConsumptionTokens() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String allPendingTokens = prefs.getString(PENDING_TOKENS_KEY, "");
        if (null != allPendingTokens && !allPendingTokens.trim().isEmpty()) {
            return new ArrayList<>(Arrays.asList(allPendingTokens.trim().split("\\s+")));
        }
        return new ArrayList<>();
    }

    /**
     * Handles only the immediate result of launching the purchase screen: OK, already owned, or a
     * setup error.
     */
    private void handleBillingFlowResult(BillingResult billingResult, String productId) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // A successful launch means the Play screen is covering the activity, so GL resume is
            // blocked while it is shown.
            activity.blockGLResume(true);
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An owned subscription needs no further action; for an owned in-app item the owned
            // purchases are fetched so it can be processed or consumed.
            boolean isSub = BillingClient.ProductType.SUBS.equals(getProductDetails(productId).getProductType());
            if (isSub) return;

            queryPurchasesAsync(ProductType.INAPP, (queryResult, purchaseList) ->
                    handleQueriedPurchases(productId, responseCode, billingResult, queryResult, purchaseList));
        } else {
            InappPurchaseManager.purchaseSetupFailed(BillingUtils.statusFromResponseCode(responseCode), billingResult.getDebugMessage());
        }
    }

    /**
     * Entry point for each purchase from updates or queries. It skips work when the client is not
     * ready or the purchase is already tracked, and otherwise adds it to the list before branching
     * on its state.
     */
    private void handlePurchase(Purchase purchase) {
        if (!isBillingReady()) {
            return;
        }

        if (purchases.contains(purchase)) {
            return;
        }

        int purchaseState = purchase.getPurchaseState();
        String stateName = BillingUtils.purchaseStateName(purchaseState);

        // Added before verification starts so the verifier callbacks can find the purchase by
        // order id or token.
        purchases.add(purchase);

        switch (purchaseState){
            case Purchase.PurchaseState.PENDING:
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                break;
            case Purchase.PurchaseState.PURCHASED:
                // A token saved after an earlier failed consumption is consumed again straight
                // away, without a second verification.
                if (isPendingConsumption(purchase.getPurchaseToken())) {
                    consumePurchase(purchase.getPurchaseToken());
                    return;
                }

                // Only unacknowledged purchases are verified; the product type comes from the
                // first product id and is null when no details are loaded for it.
                if (!purchase.isAcknowledged()){
                    ProductDetails currentDetails = null;
                    if (!purchase.getProducts().isEmpty()) {
                        currentDetails = getProductDetails(purchase.getProducts().get(0));
                    }
                    BillingType billingType = currentDetails == null ? null : BillingType.fromValue(currentDetails.getProductType());
                    PurchaseVerifier.verifyPurchase(purchase, billingType, playerId, this);
                }else{
                    //purchase is already acknowledged
                    removePurchaseByToken(purchase.getPurchaseToken(), "purchase already acknowledged");
                }
                return;
            default:
                return;
        }
        // Reached only for pending or unspecified states, which are dropped from the list so a
        // later query or update can handle them again.
        removePurchaseByToken(purchase.getPurchaseToken(), "no handling for state " + stateName);
    }

    private boolean isBillingReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Reads SharedPreferences on each call rather than caching, so it always reflects the latest
     * add or remove.
     */
    private boolean isPendingConsumption(String purchaseToken) {
        return loadPendingConsumptionTokens().contains(purchaseToken);
    }

    /**
     * Success depends only on the response code; the list argument is not inspected.
     */
    private boolean isQuerySuccessful(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            return false;
        }
        return true;
    }

    /**
     * Both outcomes remove the purchase from the list; only the logged reason differs.
     */
    private void handleAcknowledgement(String purchaseToken, BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.OK) {
            removePurchaseByToken(purchaseToken, "acknowledgement success");
        } else {
            removePurchaseByToken(purchaseToken, "acknowledgement failed with code " + BillingUtils.responseCodeName(responseCode));
        }
    }

    private static boolean matchesOrderId(String orderId, Purchase purchase) {
        return purchase.getOrderId().equals(orderId);
    }

    private static boolean matchesToken(String token, Purchase purchase) {
        return purchase.getPurchaseToken().equals(token);
    }

    /**
     * Processes owned in-app purchases after the launch reported the item as already owned. A
     * matching purchased entry is handled normally, a matching pending one reports setup failure
     * with the original launch code, and anything else starts an ownership check for the product.
     */
    private void handleQueriedPurchases(String productId, int originalCode, BillingResult originalResult, BillingResult queryResult, List<Purchase> purchaseList) {
        if (!isQuerySuccessful(queryResult, purchaseList)) return;

        for (Purchase p : purchaseList) {
            // Each owned purchase that lacks the product starts its own ownership check, so three
            // unrelated purchases cause three queries.
            if (!p.getProducts().contains(productId)) {
                checkOwnedPurchase(productId);
                continue;
            }

            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                handlePurchase(p);
            } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                InappPurchaseManager.purchaseSetupFailed(BillingUtils.statusFromResponseCode(originalCode), originalResult.getDebugMessage());
            } else {
                checkOwnedPurchase(productId);
            }
        }
    }

    /**
     * When any subscription is already owned, the new flow replaces the one with the latest
     * purchase time; with an empty list it launches as a plain purchase.
     */
    private void launchSubscriptionFlow(BillingFlowParams.Builder flowParamsBuilder, String productId, ProductDetails currentDetails, BillingResult queryResult, List<Purchase> purchaseList) {
        if (purchaseList.size() >= 1) {
            BillingFlowParams.SubscriptionUpdateParams oldPurchaseParams;
            // Starts from the first element and keeps whichever later entry has a strictly greater
            // purchase time, e.g. times 100, 300, 200 select the one at 300.
            Purchase oldPurchase = purchaseList.get(0);

            // replace the most recently purchased subscription
            for (Purchase purchase: purchaseList) {
                if (purchase.getPurchaseTime() > oldPurchase.getPurchaseTime()) {
                    oldPurchase = purchase;
                }
            }

            oldPurchaseParams =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchase.getPurchaseToken())
                            .setReplaceProrationMode(5)
                            .build();

            flowParamsBuilder.setSubscriptionUpdateParams(oldPurchaseParams);
        }

        launchBillingFlow(flowParamsBuilder, productId, currentDetails);
    }

    private static void notifyPurchaseFailed(int status, String sku, String message) {
        InappPurchaseManager.purchaseFailed(status, sku, message);
    }

    private static void notifyPurchaseFailedWithoutToken(int status, String message) {
        InappPurchaseManager.purchaseFailed(status, "", message);
    }

    /**
     * Subscriptions are reported through subscriptionReceived with the purchase time; every other
     * type, including a null type, goes through purchaseCompleted with the quantity.
     */
    private static void notifyPurchaseVerified(BillingType billingType, VerificationResult result, Purchase purchase) {
        if (billingType == BillingType.SUB) {
            InappPurchaseManager.subscriptionReceived(0,
                    result.getProductId(),
                    "",
                    result.getOrderId(),
                    purchase.getPurchaseTime(),
                    true
            );
        }
        else {
            InappPurchaseManager.purchaseCompleted(0,
                    result.getProductId(),
                    result.getDescription(),
                    result.getOrderId(),
                    purchase.getQuantity()
            );
        }
    }

    /**
     * Restored purchases from a successful query go through the same handlePurchase path as new
     * ones.
     */
    private void handleRestoredPurchases(BillingResult billingResult, List<Purchase> purchaseList) {
        if (!isQuerySuccessful(billingResult, purchaseList)) return;
        handlePurchases(purchaseList);
    }

    /**
     * Collects an id only while its details are still null, that is, requested but not yet
     * returned.
     */
    private static void addUnknownInAppSku(List<String> skuList, String sku, ProductDetails pd) {
        if (pd != null) return;
        skuList.add(sku);
    }

    private static void addUnknownSubSku(List<String> skuList, String sku, ProductDetails pd) {
        if (pd != null) return;
        skuList.add(sku);
    }

    /**
     * The first history record containing the product is consumed.
     */
    private void handleHistoryForProduct(String productId, BillingResult historyResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        // Only the first record that lists the product is consumed; a failed query or a null list
        // does nothing.
        if (historyResult.getResponseCode() != BillingResponseCode.OK) return;
        if (purchaseHistoryRecordList == null) return;

        for (PurchaseHistoryRecord purchase: purchaseHistoryRecordList) {
            if (purchase.getProducts().contains(productId)) {
                consumePurchase(purchase.getPurchaseToken());
                return;
            }
        }
    }

    /**
     * If the product is not among currently owned in-app purchases, the in-app purchase history is
     * queried and the first record listing the product is consumed.
     */
    private void handleOwnedCheck(String productId, BillingResult queryResult, List<Purchase> purchaseList) {
        if (!isQuerySuccessful(queryResult, purchaseList)) return;

        boolean found = false;
        for (Purchase purchase: purchaseList) {
            if (purchase.getProducts().contains(productId)) {
                found = true;
                break;
            }
        }

        if (!found) {
            QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                    .setProductType(ProductType.INAPP)
                    .build();

            // The product id is captured so the history callback knows which record to look for.
            billingClient.queryPurchaseHistoryAsync(params, (historyResult, list) -> handleHistoryForProduct(productId, historyResult, list));
        }
    }

    /**
     * Filters out placeholder entries whose details have not arrived yet.
     */
    private static boolean hasValue(Map.Entry<String, ProductDetails> entry) {
        return entry.getValue() != null;
    }

    private static void notifySkuData(JsonObject data) {
        InappPurchaseManager.skuDataRecieved(data.toString());
    }

    /**
     * Returns early on a null or empty list; it has no other effect.
     */
    private void logProductDetails(List<ProductDetails> skuDetailsList) {
        if (skuDetailsList == null) {
            return;
        }

        if (skuDetailsList.isEmpty()) {
            return;
        }
    }

    /**
     * Rewrites the saved string without the token, e.g. "a b c" minus "b" becomes "a c"; an
     * unknown token leaves it unchanged.
     */
    private void removePendingConsumption(String token) {
        if (!isPendingConsumption(token)) { return; }
        List<String> pendingTokens = loadPendingConsumptionTokens();
        pendingTokens.remove(token);
        StringBuilder updatedValueSb = new StringBuilder();
        for (String pendingToken : pendingTokens) {
            updatedValueSb.append(pendingToken);
            updatedValueSb.append(" ");
        }
        String updatedValue = updatedValueSb.toString().trim();

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(PENDING_TOKENS_KEY, updatedValue)
                .apply();
    }

    /**
     * Appends with a space and trims, so an empty saved value plus "t1" becomes "t1" and "t1" plus
     * "t2" becomes "t1 t2"; a token already saved is not added twice.
     */
    private void addPendingConsumption(String token) {
        if (isPendingConsumption(token)) { return; }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        String oldValue = prefs.getString(PENDING_TOKENS_KEY, "");
        String updatedValue = (oldValue + " " + token).trim();

        prefsEditor.putString(PENDING_TOKENS_KEY, updatedValue);
        prefsEditor.apply();
    }

    /**
     * Drops the purchase from the list, then sends one failure per product id on the GL thread, or
     * one failure with an empty product id when there is no purchase.
     */
    private void notifyPurchaseFailure(Purchase purchase, int statusCode, String message) {
        if (purchase != null) {
            removePurchaseByToken(purchase.getPurchaseToken(), message);
        }

        if (purchase != null){
            for (String productId : purchase.getProducts()) {
                activity.runOnGLThread(() -> notifyPurchaseFailed(statusCode, productId, message));
            }
        }
        else {
            activity.runOnGLThread(() -> notifyPurchaseFailedWithoutToken(statusCode, message));
        }
    }

    /**
     * The message includes both the response code's name and its number.
     */
    private void notifyBillingFailure(Purchase purchase, int responseCode) {
        String message = "billing failed with response code " + BillingUtils.responseCodeName(responseCode) + " (" + responseCode + ')';
        notifyPurchaseFailure(purchase, BillingUtils.statusFromResponseCode(responseCode), message);
    }

    /**
     * The status passed on is a category derived from the verifier's code, not the raw code, which
     * appears only in the message.
     */
    private void notifyVerificationFailure(Purchase purchase, int responseCode) {
        String message = "verification failed with status " + BillingUtils.statusCodeName(responseCode) + " (" + responseCode + ")";
        notifyPurchaseFailure(purchase, BillingUtils.errorCategoryFromCode(responseCode), message);
    }

    /**
     * Removes only the first match; the reason text is not used here.
     */
    private void removePurchaseByToken(String purchaseToken, String reasonForLog) {
        Purchase purchase = findPurchaseByToken(purchaseToken);
        if (purchase != null) {
            purchases.remove(purchase);
        }
    }

    /**
     * Both queries run asynchronously, and each result goes through handleRestoredPurchases.
     */
    private void queryAllPurchases() {
        queryPurchasesByType(ProductType.INAPP);
        queryPurchasesByType(ProductType.SUBS);
    }

    private void queryPurchasesByType(String productType) {
        queryPurchasesAsync(productType, (br, pl) -> handleRestoredPurchases(br, pl));
    }

    /**
     * Polls again for ids whose details are still null; queryProductDetails ignores empty lists.
     */
    private void reportMissingProducts() {
        if (!isBillingReady()) { return; }

        List<String> missingInAppSkuList = new ArrayList<>();
        //get pd with null entries, need to re-poll for them
        inAppProducts.forEach((sku, pd) -> addUnknownInAppSku(missingInAppSkuList, sku, pd));

        List<String> missingSubSkuList = new ArrayList<>();
        //get pd with null entries, need to re-poll for them
        subsProducts.forEach((sku, pd) -> addUnknownSubSku(missingSubSkuList, sku, pd));

        refreshProductLists(missingInAppSkuList, missingSubSkuList);
    }

    /**
     * Registers each id as a null placeholder before checking readiness, so ids asked for while
     * disconnected are still known and can be polled again later. The response arrives in
     * onProductDetailsResponse.
     */
    private void queryProductDetails(List<String> productSkuList, BillingType productType) {
        if (productSkuList.isEmpty()) return;

        Map<String, ProductDetails> productMapping = (productType == BillingType.SUB) ? subsProducts : inAppProducts;
        String productClientType = (productType == BillingType.SUB) ? ProductType.SUBS : ProductType.INAPP;

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productSku : productSkuList) {
            // Existing details are kept; only new ids get a placeholder.
            if (!productMapping.containsKey(productSku)) {
                productMapping.put(productSku, null);
            }

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productSku)
                            .setProductType(productClientType)
                            .build()
            );
        }

        if (!isBillingReady()) { return; }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, this);
    }

    /**
     * Does nothing when the client is not ready, so the callback may never run.
     */
    private void queryPurchasesAsync(String productType, PurchasesResponseListener callback) {
        if (!isBillingReady()) { return; }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();

        billingClient.queryPurchasesAsync(params, callback);
    }

    /**
     * Discards any old client and builds a new one, so listeners from the previous connection no
     * longer receive results.
     */
    private void reconnect() {
        disconnectBillingClient();
        connectBillingClient();
        startConnection();
    }

    /**
     * A null or empty id is ignored; otherwise owned in-app purchases are queried and checked in
     * handleOwnedCheck.
     */
    private void checkOwnedPurchase(String productId) {
        if (null == productId || productId.isEmpty()) {
            return;
        }

        queryPurchasesAsync(ProductType.INAPP, (queryResult, purchaseList) -> handleOwnedCheck(productId, queryResult, purchaseList));
    }

    /**
     * Used for subscriptions after successful verification; handleAcknowledgement then removes the
     * purchase whatever the result.
     */
    private void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, (result) -> handleAcknowledgement(purchaseToken, result));
    }

    /**
     * Sends all loaded details, in-app and subscription, as one JSON object with a "products"
     * array; placeholders are skipped and any exception stops the report without notifying.
     */
    private void reportSkuDetails() {
        try {
            List<ProductDetails> skuDetailsList =
                    Stream.concat(
                            inAppProducts.entrySet().stream(),
                            subsProducts.entrySet().stream())
                            .filter(BillingHandler::hasValue)
                            .map(Map.Entry::getValue)
                            .collect(Collectors.toList());

            JsonObject data = new JsonObject();
            JsonArray productsList = new JsonArray();
            for (ProductDetails sd : skuDetailsList) {
                productsList.add(BillingUtils.toProductJson(sd));
            }
            data.add("products", productsList);

            activity.runOnGLThread(() -> notifySkuData(data));
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when already connected; the result arrives in onBillingSetupFinished and a lost
     * connection in onBillingServiceDisconnected.
     */
    private void startConnection() {
        if (!isBillingReady()) {
            try {
                billingClient.startConnection(this);
            } catch (java.lang.IllegalStateException e) {
                NanoAndroidFunctions.setCustomCrashlyticsLog("Billing client - IllegalStateException - " + e.getMessage());
            }
        }
    }

    /**
     * A null list is ignored; each purchase is handled in order.
     */
    public void handlePurchases(List<Purchase> purchaseList) {
        if (purchaseList == null){
            return;
        }

        for(Purchase p : purchaseList)
            handlePurchase(p);
    }

    /**
     * Checks readiness and loaded details before building flow parameters; a failure is reported
     * at once and either reconnection or another details poll is started, so the caller must try
     * again later.
     */
    public void purchaseProduct(String currentProductId, String playerId) {
        if (!isBillingReady()) {
            notifyPurchaseFailure(null, InappPurchaseManager.PurchaseStatus.kStatusBillingClientUnready.ordinal(), "billing client not ready");
            reconnect();
            return;
        }

        this.playerId = playerId;
        ProductDetails currentDetails = getProductDetails(currentProductId);
        if (currentDetails == null) {
            notifyPurchaseFailure(null, InappPurchaseManager.PurchaseStatus.kStatusFailedGettingSKUDetails.ordinal(), "product details unavailable for product: " + currentProductId);
            reportMissingProducts();
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder();
        paramsBuilder.setProductDetails(currentDetails);
        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();

        // subscriptions use the first offer and may replace an existing subscription
        if (currentDetails.getProductType().equals(ProductType.SUBS)) {
            String token = currentDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
            paramsBuilder.setOfferToken(token);
            flowParamsBuilder.setProductDetailsParamsList(
                    ImmutableList.from(paramsBuilder.build()));

            queryPurchasesAsync(ProductType.SUBS, (billingResult, purchaseList) -> launchSubscriptionFlow(flowParamsBuilder, currentProductId, currentDetails, billingResult, purchaseList));
            return;
        } else {
            flowParamsBuilder.setProductDetailsParamsList(
                    ImmutableList.from(paramsBuilder.build()));
        }

        launchBillingFlow(flowParamsBuilder, currentProductId, currentDetails);
    }

    /**
     * Finds the verified purchase by order id, so it must still be in the list that handlePurchase
     * filled. A valid result is reported on the GL thread and then consumed for in-app items or
     * acknowledged for subscriptions; an unknown type gets neither.
     */
    @Override
    public void onPurchaseVerified(VerificationResult result) {
        Purchase purchase = findPurchaseByOrderId(result.getOrderId());
        String token = purchase.getPurchaseToken();
        if (result.isValid()) {
            BillingType billingType = null;
            if (!purchase.getProducts().isEmpty()) {
                ProductDetails currentDetails = getProductDetails(purchase.getProducts().get(0));
                if (currentDetails != null) billingType = BillingType.fromValue(currentDetails.getProductType());
            }

            // The variable used inside the lambda must be effectively final, hence the copy.
            BillingType verifiedType = billingType; // for lambda
            activity.runOnGLThread(() -> notifyPurchaseVerified(verifiedType, result, purchase));

            if (billingType == BillingType.IN_APP){
                consumePurchase(token);
            } else if (billingType == BillingType.SUB){
                acknowledgePurchase(token);
            }
        } else {
            // The failure notice removes the purchase from the list first.
            notifyVerificationFailure(purchase, result.getStatus());

            // With status 100, the purchase is no longer in the list, so handlePurchase adds it
            // again and verification starts over.
            if (result.getStatus() == 100){
                handlePurchase(purchase); //retry verification
            }
        }
    }

    /**
     * One response covers a single query, so the first element's type tells which map to update.
     * Only an in-app response marks products as loaded, reports all details and queries every
     * owned purchase.
     */
    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                   @Nullable List<ProductDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            String message = billingResult.getDebugMessage();

            // Called directly on the billing callback thread, unlike most other notifications.
            InappPurchaseManager.skuQuerryFailed(responseCode, message);
            return;
        }

        if (skuDetailsList == null || skuDetailsList.isEmpty()) { return; }

        logProductDetails(skuDetailsList);

        String type = skuDetailsList.get(0).getProductType();
        Map<String, ProductDetails> mapping = (type.equals(ProductType.SUBS)) ? subsProducts : inAppProducts;

        for (ProductDetails sd : skuDetailsList) {
            mapping.put(sd.getProductId(), sd);
        }

        if(type.equals(ProductType.INAPP)) {
            inAppLoaded = true;

            reportSkuDetails();
            queryAllPurchases();
        }
    }

    /**
     * Looks up the purchase by token first and by order id only when no token is given; a purchase
     * that is not found is still reported as a failure with no product id.
     */
    @Override
    public void onVerificationError(int errorCode, @Nullable String purchaseToken, @Nullable String transactionID) {
        String errorCodeName = BillingUtils.statusCodeName(errorCode);

        Purchase purchase = null;

        if (purchaseToken != null && !purchaseToken.isEmpty()){
            purchase = findPurchaseByToken(purchaseToken);
        }
        else if (transactionID != null && !transactionID.isEmpty()){
            purchase = findPurchaseByOrderId(transactionID);
        }

        notifyVerificationFailure(purchase, errorCode);
    }

    /**
     * Builds a fresh client and connects each time the activity resumes.
     */
    public void onResume(){
        reconnect();
    }

    public void onPause(){
        disconnectBillingClient();
    }

    /**
     * Needs a ready client and in-app details already loaded; otherwise it does nothing.
     */
    public void refreshPurchases(){
        if (!isBillingReady() || !inAppLoaded){return;}

        queryAllPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Posted to the main looper, so after 10 seconds a new client replaces the disconnected
        // one.
        mainHandler.postDelayed(this::reconnect, RECONNECT_DELAY_MS);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
    }

    /**
     * Receives the purchase flow outcome. OK and already-owned results go through handlePurchases,
     * a developer error is ignored, and any other code reports a failure per purchase or a single
     * failure when there are none.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        switch (billingResult.getResponseCode()){
            case BillingResponseCode.OK:
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                if (purchases != null) {
                    handlePurchases(purchases);
                }
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                break;
            default:
                if (purchases != null && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        notifyBillingFailure(purchase, billingResult.getResponseCode());
                    }
                }
                else {
                    notifyBillingFailure(null, billingResult.getResponseCode());
                }
                break;
        }
    }

    /**
     * Clears the loaded flag, then requests details for both lists; the flag becomes true again
     * only after an in-app response is stored.
     */
    public void refreshProductLists(List<String> inAppSkuList, List<String> subSkuList){
        inAppLoaded = false;
        queryProductDetails(inAppSkuList, BillingType.IN_APP);
        queryProductDetails(subSkuList, BillingType.SUB);
    }
}
