/*
 * Runs one pass of the purchase flow against GameEngine. It sorts the catalog's product ids by
 * type, asks for product details, buys one product for a player, restores purchases and pauses the
 * activity, printing each step before the callbacks it causes.
 */
package org.torbezo.billionairestories;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torbezo.billionairestories.purchase.billing.BillingHandler;

/**
 * The game's start: Taboo under Robolectric, with GameEngine in the native game's place. Run
 * mvn -B -q test -Dtest=GameStart [-Dcatalog=FILE] [-Dproduct=ID] [-Dplayer=ID]
 * The store stand-in is never set to pay, so a purchase ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void run() throws Exception {
        String catalog = new String(Files.readAllBytes(Paths.get(System.getProperty("catalog", "examples/catalog.json"))), "UTF-8");
        List<String> inApp = new ArrayList<>();
        List<String> subs = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(catalog).getAsJsonArray()) {
            JsonObject product = element.getAsJsonObject();
            ("subs".equals(product.get("productType").getAsString()) ? subs : inApp).add(product.get("productId").getAsString());
        }
        // The default is computed even when -Dproduct is set, so an empty catalog throws here
        // either way.
        String product = System.getProperty("product", inApp.isEmpty() ? subs.get(0) : inApp.get(0));
        String player = System.getProperty("player", "player-1");

        GameEngine game = new GameEngine(catalog, true);
        BillingHandler billing = game.billing();
        System.out.println("> catalog " + inApp + " " + subs + ", verification at " + game.server.url());
        billing.refreshProductLists(inApp, subs);
        // Waits for the first callback the query causes, for at most 5 s; any later ones stay
        // queued for the next call.
        game.next();

        System.out.println("> buy " + product + " for " + player);
        billing.purchaseProduct(product, player);
        game.next();

        System.out.println("> restore");
        billing.refreshPurchases();
        // idle() runs only what is already queued on the main looper; callbacks posted later from
        // other threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("> pause");
        game.taboo.pause();
        game.server.stop();
    }
}
