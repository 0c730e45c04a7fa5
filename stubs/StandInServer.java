// Stand-in for the game's server, which cannot be had here: a small HTTP server on this
// machine's loopback that answers api.php the way the client expects, and serves a placeholder
// image for image paths. The player's data is player.json beside this file.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class StandInServer {
    private final HttpServer server;
    private String token;
    /** Purchases come back unpaid unless a test sets this. */
    public volatile boolean paid;
    /** Each api.php request's query and form fields, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api.php", this::api);
        server.createContext("/images/", exchange -> send(exchange, "image/png", read(resource("placeholder.png")), false));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php";
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), fields);
        parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), fields);
        requests.add(fields);
        String method = fields.get("method");
        try {
            JSONObject callResult = new JSONObject().put("success", true).put("requestErrorCode", 0);
            JSONObject gameData = new JSONObject();
            if ("login".equals(method)) {
                token = UUID.randomUUID().toString();
                gameData = new JSONObject(new String(read(resource("player.json")), StandardCharsets.UTF_8));
                gameData.put("session", new JSONObject().put("token", token));
            } else if (token == null || !token.equals(fields.get("st"))) {
                callResult.put("success", false).put("serverErrorCode", "sessionTimeOut");
            } else if (method.equals("processAndroidMarketTransactions") || method.equals("processAmazonMarketTransaction")) {
                callResult.put("success", paid);
            } else if (method.equals("getAds")) {
                callResult.put("ads", new JSONArray());
            } else if (!method.equals("applyChanges") && !method.equals("setDeviceToken")) {
                callResult.put("success", false).put("requestErrorCode", 404);
            }
            String body = new JSONObject().put("callResult", callResult).put("gameData", gameData).toString();
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            send(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8), accept != null && accept.contains("gzip"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(body);
            }
            body = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static InputStream resource(String name) {
        return StandInServer.class.getResourceAsStream("/" + name);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
