/*
 * Sends a purchase to the verification server over HTTP and reports back on the main looper. The
 * request is built on the calling thread and the exchange runs on a new thread. Each call ends in
 * exactly one callback, either onPurchaseVerified or onVerificationError.
 */
package org.torbezo.billionairestories.purchase.verification;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.torbezo.billionairestories.purchase.billing.BillingType;

/**
 * Client of the game's verification server, whose URL is the verification.url setting.
 */
public class PurchaseVerifier {

    public interface VerificationCallback {
        void onPurchaseVerified(VerificationResult result);

        void onVerificationError(int errorCode, String purchaseToken, String transactionID);
    }

    /**
     * Posts {token, productId, orderId, type, playerId} from a new thread. The answer, or the
     * error code (101 malformed URL, 100 connection failed, 102 HTTP status not 200, 103 runtime
     * exception, 99 no answer), comes back on the main looper.
     */
    public static void verifyPurchase(Purchase purchase, BillingType billingType, String playerId, VerificationCallback callback) {
        String token = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();
        JsonObject request = new JsonObject();
        request.addProperty("token", token);
        // Only the first product id is sent. An empty product list throws on the calling thread,
        // before any thread starts.
        request.addProperty("productId", purchase.getProducts().get(0));
        request.addProperty("orderId", orderId);
        // A null billingType adds a JSON null, so the type key is still present.
        request.addProperty("type", billingType == null ? null : billingType.value);
        request.addProperty("playerId", playerId);
        Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            // The code stays 99 only when the server answers 200 with a body Gson reads as null,
            // such as an empty body.
            int errorCode = 99;
            try {
                // The property is read on every call. If it is unset, the null spec makes URL
                // throw MalformedURLException, giving 101. A non-HTTP URL fails the cast, giving
                // 103.
                HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("verification.url")).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = 102;
                } else {
                    VerificationResult result;
                    try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        result = new Gson().fromJson(in, VerificationResult.class);
                    }
                    if (result != null) {
                        mainHandler.post(() -> callback.onPurchaseVerified(result));
                        // The return skips the error post below, so only one callback is sent.
                        return;
                    }
                }
            } catch (MalformedURLException e) {
                // MalformedURLException is an IOException, so this catch must stay before the next
                // one, or it would report 100.
                errorCode = 101;
            } catch (IOException e) {
                errorCode = 100;
            } catch (RuntimeException e) {
                // Covers, for example, a 200 body that is not valid JSON for VerificationResult.
                errorCode = 103;
            }
            int code = errorCode;
            mainHandler.post(() -> callback.onVerificationError(code, token, orderId));
        }).start();
    }
}
