// A small working replacement for the purchase verification server (not in this repository), for
// whoever runs the payment flow: it listens on a loopback port and answers PurchaseManager's POST
// with {"status":"success"} only for a non-empty bearer token and a purchase token that the billing
// stand-in issued for that product; with {"status":"failed"} otherwise.
package server;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class VerificationServer {

    private final HttpServer server;

    public VerificationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/odeme/dogrula/", exchange -> {
            String status = "failed";
            try {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String product = BillingClient.issuedProduct(body.optString("token"));
                if ("POST".equals(exchange.getRequestMethod()) && authorization != null
                        && authorization.startsWith("Bearer ") && !authorization.substring(7).trim().isEmpty()
                        && product != null && product.equals(body.optString("productId"))) {
                    status = "success";
                }
            } catch (Exception e) {
                // An unreadable request is refused like any other.
            }
            byte[] reply = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** The address to give PurchaseManager.verifyUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/odeme/dogrula/";
    }

    public void stop() {
        server.stop(0);
    }
}
