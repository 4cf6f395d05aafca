/*
 * End-to-end Robolectric tests of the purchase path: BillingHandler talks to the stub Store
 * through the stub BillingClient, whose answers wait on the main looper, verifies purchases with a
 * local VerificationServer and reports to GameEngine, whose calls the tests read back as text
 * through game.next(). Each test clears the handler's static instance, builds a GameEngine from
 * the example catalog and stops the servers afterwards. Time moves only when a test idles the main
 * looper, so the order of idle(), idleFor and the Store switches (paying, dropped connections)
 * decides what each case sees.
 */
package org.torbezo.billionairestories;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torbezo.billionairestories.purchase.billing.BillingHandler;
import org.torbezo.billionairestories.server.VerificationServer;

/**
 * Taboo started as the game starts, GameEngine in the native game's place, the example catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePurchaseTest {

    private static final List<String> IN_APP = Arrays.asList("coins_small", "coins_large");
    private static final List<String> SUBS = Collections.singletonList("tycoon_club");
    /**
     * GPA.1000 is the order id the store gives the first sale in a test (the second gets GPA.1001,
     * see g4).
     */
    private static final String COMPLETED = "purchaseCompleted(0, \"coins_small\", \"purchase verified\", \"GPA.1000\", 1)";

    private GameEngine game;
    private BillingHandler billing;
    private VerificationServer otherServer;

    @Before
    public void startTaboo() throws Exception {
        // The handler is held in a static field, so it is cleared each time to keep one test's
        // handler and connection out of the next.
        Field instance = BillingHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        game = new GameEngine(new String(Files.readAllBytes(Paths.get("examples/catalog.json")), "UTF-8"), false);
        billing = game.billing();
    }

    @After
    public void stopServers() {
        game.server.stop();
        if (otherServer != null) otherServer.stop();
    }

    // One test a job (JOBS.md G1-G7).

    @Test
    public void g1BillingFollowsTheActivity() throws Exception {
        // While paused, a refresh reaches the game with nothing even after the looper runs.
        game.taboo.pause();
        billing.refreshProductLists(IN_APP, SUBS);
        idle();
        assertTrue(game.calls.isEmpty());

        game.taboo.resume();
        loadCatalog();

        // After the drop and 9 s of idle time a refresh gives exactly one call; one more second
        // and loadCatalog must succeed, so the handler reconnects within 10 s of the drop.
        Store.dropConnections();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        billing.refreshProductLists(IN_APP, SUBS);
        idle();
        assertEquals(1, game.calls.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        loadCatalog();
    }

    @Test
    public void g2CatalogReachesTheGameWithPrices() throws Exception {
        // prices gives id, price and local price for each product; in the second report
        // tycoon_club has an empty price, hence two spaces before 0.0.
        assertEquals(Arrays.asList("coins_large $4.99 4.99", "coins_small $0.99 0.99"), prices(loadCatalog()));
        // The subscription's details came after that report; they are kept for the next one.
        assertEquals(Arrays.asList("coins_large $4.99 4.99", "coins_small $0.99 0.99", "tycoon_club  0.0"), prices(loadCatalog()));
    }

    @Test
    public void g3PaidInAppPurchaseIsVerifiedCompletedAndConsumed() throws Exception {
        loadCatalog();
        Store.setPaying(true);
        billing.purchaseProduct("coins_small", "player-1");
        assertCompletedAndConsumed();
    }

    @Test
    public void g4SubscriptionReplacesTheOwnedOneAndIsAcknowledged() throws Exception {
        loadCatalog();
        Store.setPaying(true);
        billing.purchaseProduct("tycoon_club", "player-1");
        assertEquals("subscriptionReceived(0, \"tycoon_club\", \"\", \"GPA.1000\", true)", game.next());
        // The second sale replaces the first: one subscription stays owned, with the new order id
        // and acknowledged once the looper runs.
        billing.purchaseProduct("tycoon_club", "player-1");
        assertEquals("subscriptionReceived(0, \"tycoon_club\", \"\", \"GPA.1001\", true)", game.next());
        idle();
        List<Purchase> owned = Store.owned(ProductType.SUBS);
        assertEquals(1, owned.size());
        assertEquals("GPA.1001", owned.get(0).getOrderId());
        assertTrue(owned.get(0).isAcknowledged());
    }

    @Test
    public void g5RestoreFinishesAnOwnedPurchase() throws Exception {
        ownUnverified();
        billing.refreshPurchases();
        assertCompletedAndConsumed();
    }

    @Test
    public void g6PurchaseTheStoreDidNotSellIsAnsweredInvalid() throws Exception {
        loadCatalog();
        // This token never came from the store; the server answers status 2, which the game gets
        // as failure code 4.
        billing.handlePurchases(Collections.singletonList(new Purchase("{\"orderId\":\"GPA.forged\",\"purchaseToken\":\"forged\","
                + "\"purchaseTime\":1,\"quantity\":1,\"purchaseState\":1,\"acknowledged\":false,\"productIds\":[\"coins_small\"]}", "")));
        assertEquals("purchaseFailed(4, \"coins_small\", \"verification failed with status FAILED (2)\")", game.next());
    }

    @Test
    public void g7LaunchAnsweredAlreadyOwnedFinishesTheOwnedPurchase() throws Exception {
        ownUnverified();
        // The stub refuses the launch with ITEM_ALREADY_OWNED because coins_small is still owned,
        // and the handler then finishes that owned purchase.
        billing.purchaseProduct("coins_small", "player-1");
        assertCompletedAndConsumed();
    }

    // The branches the jobs rest on.

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        loadCatalog();
        // Paying is off, so the stub answers USER_CANCELED with no purchase list, hence the empty
        // product id.
        billing.purchaseProduct("coins_small", "player-1");
        assertEquals("purchaseFailed(1, \"\", \"billing failed with response code USER_CANCELED (1)\")", game.next());
    }

    @Test
    public void purchaseWhilePausedIsUnreadyAndReconnects() throws Exception {
        loadCatalog();
        game.taboo.pause();
        billing.purchaseProduct("coins_small", "player-1");
        assertEquals("purchaseFailed(9, \"\", \"billing client not ready\")", game.next());
        // There is no resume before this, yet the catalog loads, so the refused purchase itself
        // started a new connection.
        loadCatalog();
    }

    @Test
    public void lostCatalogQueryFailsAndAnUnknownIdQueriesTheMissingAgain() throws Exception {
        billing.refreshProductLists(Arrays.asList("coins_small", "gold_bar"), SUBS);
        // The drop comes before the queued queries run, so each finds the client not ready and the
        // game gets one disconnect failure per query.
        Store.dropConnections();
        assertEquals("skuQuerryFailed(-1, \"Service disconnected.\")", game.next());
        assertEquals("skuQuerryFailed(-1, \"Service disconnected.\")", game.next());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));

        // gold_bar is not in the store's catalog; the report that follows the failure holds
        // coins_small alone, as the stub leaves unknown ids out.
        billing.purchaseProduct("gold_bar", "player-1");
        assertEquals("purchaseFailed(10, \"\", \"product details unavailable for product: gold_bar\")", game.next());
        assertEquals(Collections.singletonList("coins_small $0.99 0.99"), prices(game.next()));
    }

    @Test
    public void tokenWhoseConsumeFailedIsConsumedWithoutVerifyingAgain() throws Exception {
        loadCatalog();
        Store.setPaying(true);
        billing.purchaseProduct("coins_small", "player-1");
        assertEquals(COMPLETED, game.next());
        // The drop comes right after the completion line, so the queued consume finds the client
        // not ready and fails, and the purchase stays owned.
        Store.dropConnections();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, Store.owned(ProductType.INAPP).size());

        // With the server stopped, verifying again could not succeed, yet the purchase is gone
        // after the restore, so it is consumed without a new verification.
        game.server.stop();
        billing.refreshPurchases();
        idle();
        assertTrue(Store.owned(ProductType.INAPP).isEmpty());
        assertEquals(2, game.calls.size());
    }

    @Test
    public void serverStatus100IsRetried() throws Exception {
        loadCatalog();
        otherServer = new VerificationServer() {
            private boolean answered;

            @Override
            protected int status(String purchaseToken, String productId) {
                if (answered) return super.status(purchaseToken, productId);
                answered = true;
                return 100;
            }
        };
        // Set after the game was built; the status 100 reported next shows verification now goes
        // to otherServer.
        System.setProperty("verification.url", otherServer.url());
        Store.setPaying(true);
        billing.purchaseProduct("coins_small", "player-1");
        assertEquals("purchaseFailed(3, \"coins_small\", \"verification failed with status CONNECTION_FAILED (100)\")", game.next());
        // The same purchase then completes, so after status 100 the handler verified again.
        assertEquals(COMPLETED, game.next());
    }

    /**
     * Pays for coins_small while the server is stopped: CONNECTION_FAILED, and the purchase stays
     * owned. Then a server runs again.
     */
    private void ownUnverified() throws Exception {
        loadCatalog();
        game.server.stop();
        Store.setPaying(true);
        billing.purchaseProduct("coins_small", "player-1");
        assertEquals("purchaseFailed(3, \"coins_small\", \"verification failed with status CONNECTION_FAILED (100)\")", game.next());
        // game.server stays stopped, so a fresh server takes over for the rest of the test.
        otherServer = new VerificationServer();
        System.setProperty("verification.url", otherServer.url());
    }

    private void assertCompletedAndConsumed() throws Exception {
        assertEquals(COMPLETED, game.next());
        idle();
        assertTrue(Store.owned(ProductType.INAPP).isEmpty());
    }

    /**
     * Lets a connection under way finish first.
     */
    private String loadCatalog() throws Exception {
        idle();
        billing.refreshProductLists(IN_APP, SUBS);
        String line = game.next();
        // Fails with the line itself as the message when anything but a catalog report comes.
        assertTrue(line, line.startsWith("skuDataRecieved("));
        // Lets answers that come after the report, like the subscription details in g2, run before
        // the test goes on.
        idle();
        return line;
    }

    /**
     * "id price priceInLocalCurrency" of each product reported, sorted.
     */
    private static List<String> prices(String skuDataLine) {
        // Strips the call name and closing parenthesis, leaving the JSON argument.
        String json = skuDataLine.substring("skuDataRecieved(".length(), skuDataLine.length() - 1);
        List<String> prices = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            prices.add(product.get("productId").getAsString() + " " + product.get("price").getAsString() + " " + product.get("priceInLocalCurrency").getAsString());
        }
        // Sorted so the order products are reported in does not matter.
        Collections.sort(prices);
        return prices;
    }

    private static void idle() {
        // Runs only tasks due at the current looper time; delayed tasks such as reconnects need
        // idleFor to move the clock.
        shadowOf(getMainLooper()).idle();
    }
}
