/*
 * Takes the native game's place: it sets up the store catalog, the verification server and the
 * activity in that order, and registers itself as the one purchase listener. Each listener
 * callback becomes a text line in calls. next() lets a test step the main looper until a fresh
 * line appears, so the test can make a billing call and then read the callbacks it caused one by
 * one.
 */
package org.torbezo.billionairestories;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.torbezo.billionairestories.purchase.InappPurchaseManager;
import org.torbezo.billionairestories.purchase.billing.BillingHandler;
import org.torbezo.billionairestories.server.VerificationServer;

/**
 * Plays the native game's part under Robolectric: opens the store stand-in on a catalog, starts
 * the verification server stand-in and points verification.url at it, listens to
 * InappPurchaseManager (each callback kept as a line, and printed if asked) and starts Taboo.
 */
public class GameEngine implements InappPurchaseManager.Listener {

    public final List<String> calls = new ArrayList<>();
    public final VerificationServer server;
    public final ActivityController<Taboo> taboo;
    private final boolean print;
    private int seen;

    /**
     * The order matters. The property is set before the activity exists, and the listener is set
     * before setup() resumes the activity, because InappPurchaseManager calls its static listener
     * with no null check.
     */
    public GameEngine(String catalogJson, boolean print) throws IOException {
        this.print = print;
        Store.loadCatalog(catalogJson);
        server = new VerificationServer();
        System.setProperty("verification.url", server.url());
        InappPurchaseManager.setListener(this);
        taboo = Robolectric.buildActivity(Taboo.class).setup();
    }

    public BillingHandler billing() {
        return BillingHandler.getInstance(taboo.get());
    }

    /**
     * Runs the main looper's tasks one at a time until a callback not returned before arrives
     * (5 s at most), and returns it, or null. Later tasks stay queued.
     */
    public String next() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        // If calls already holds an unread line, the loop is skipped and no task runs. Sleeping
        // while idle gives other threads, such as PurchaseVerifier's request thread, time to post
        // their callbacks.
        while (seen == calls.size() && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        // With three lines in calls and seen at 1, this returns the second line and moves seen to
        // 2.
        return seen < calls.size() ? calls.get(seen++) : null;
    }

    private void call(String name, Object... values) {
        StringJoiner line = new StringJoiner(", ", name + "(", ")");
        for (Object value : values) {
            // Strings are quoted, and everything else, null included, goes through String.valueOf:
            // call("purchaseFailed", 3, "gold", null) gives purchaseFailed(3, "gold", null).
            line.add(value instanceof String ? "\"" + value + "\"" : String.valueOf(value));
        }
        record(line.toString());
    }

    private void record(String line) {
        calls.add(line);
        if (print) System.out.println(line);
    }

    @Override
    public void purchaseSetupFailed(int status, String message) {
        call("purchaseSetupFailed", status, message);
    }

    @Override
    public void purchaseFailed(int status, String productId, String message) {
        call("purchaseFailed", status, productId, message);
    }

    @Override
    public void purchaseCompleted(int status, String productId, String description, String orderId, int quantity) {
        call("purchaseCompleted", status, productId, description, orderId, quantity);
    }

    @Override
    public void subscriptionReceived(int status, String productId, String description, String orderId, long purchaseTime, boolean verified) {
        // purchaseTime is not part of the line.
        call("subscriptionReceived", status, productId, description, orderId, verified);
    }

    @Override
    public void skuQuerryFailed(int responseCode, String message) {
        call("skuQuerryFailed", responseCode, message);
    }

    @Override
    public void skuDataRecieved(String productsJson) {
        // The JSON is written unquoted, as received.
        record("skuDataRecieved(" + productsJson + ")");
    }
}
