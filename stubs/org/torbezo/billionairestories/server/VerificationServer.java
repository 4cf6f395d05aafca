// Stand-in for the game's verification server: status 1 for a token the stand-in store sold for
// that product, else 2, on 127.0.0.1 and a port the system picks.
package org.torbezo.billionairestories.server;

import com.android.billingclient.api.Store;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VerificationServer {

    private final HttpServer server;

    /**
     * Starts serving at once.
     */
    public VerificationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/verify", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
    }

    public void stop() {
        server.stop(0);
    }

    protected int status(String purchaseToken, String productId) {
        return Store.sold(purchaseToken, productId) ? 1 : 2;
    }

    /**
     * Takes {token, productId, orderId, type, playerId}; answers {status, productId, orderId,
     * description}.
     */
    private void answer(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String productId = request.get("productId").getAsString();
        int status = status(request.get("token").getAsString(), productId);

        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("productId", productId);
        answer.addProperty("orderId", request.get("orderId").getAsString());
        answer.addProperty("description", status == 1 ? "purchase verified" : "purchase not verified");
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
