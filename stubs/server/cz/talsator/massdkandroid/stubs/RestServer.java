/*
 * Stand-in for the library's REST API server, which can't be had here. It serves, over HTTPS on
 * this machine's ports 443 and 8443, everything behind the three base URLs that the code names:
 * accounts and their tokens, the app catalogue grouped by family, promotions, saved in-app
 * purchases and the images that banners and app icons point to. Accounts, tokens and purchases
 * are kept in memory; the apps and promotions come from stubs/data/catalogue.json.
 *
 * Start: RestServer KEYSTORE CATALOGUE (the README's command), or StubServerListener in tests.
 */
package cz.talsator.massdkandroid.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RestServer implements HttpHandler {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Gson gson = new Gson();
    private final JsonObject catalogue;
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> orders = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> products = new ConcurrentHashMap<>();

    RestServer(JsonObject catalogue) {
        this.catalogue = catalogue;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        System.out.println("REST API stand-in listening on 127.0.0.1:443 and 127.0.0.1:8443");
    }

    /**
     * Binds both ports with a TLS context of the JDK's own provider, its cipher suites settled at
     * once, so that a provider installed later in the same JVM (Robolectric's Conscrypt) does not
     * break the handshakes.
     */
    public static void start(String keystore, String cataloguePath) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        tls.createSSLEngine().getEnabledCipherSuites();
        RestServer handler;
        try (FileReader in = new FileReader(cataloguePath)) {
            handler = new RestServer(JsonParser.parseReader(in).getAsJsonObject());
        }
        for (int port : new int[]{443, 8443}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", handler);
            server.start();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        } catch (RuntimeException e) {
            callResult(exchange, 400, 1, "Invalid request: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String request) throws IOException {
        String[] path = request.split("/");
        String login = tokens.get(token(exchange));
        if (request.equals("POST /accounts/register")) {
            register(exchange, body(exchange));
        } else if (request.equals("POST /accounts/login")) {
            login(exchange, body(exchange));
        } else if (request.equals("POST /accounts/reset_password")) {
            JsonObject body = body(exchange);
            if (accounts.containsKey(body.get("login").getAsString())) ok(exchange, "A new password was sent by e-mail.");
            else callResult(exchange, 404, 6, "Unknown login.");
        } else if (request.startsWith("GET /v2/promotions/") && path.length == 5) {
            send(exchange, 200, promotions(path[4], login));
        } else if (request.matches("GET /v2/apps/(menu|about)/[^/]+/[^/]+")) {
            send(exchange, 200, families(path[5]));
        } else if (request.startsWith("GET /images/")) {
            image(exchange, path[2]);
        } else if (request.startsWith("GET /accounts/") || request.startsWith("PATCH /accounts/")
                || request.startsWith("POST /accounts/") || request.startsWith("POST /inapps/")) {
            if (login == null) callResult(exchange, 401, 4, "Not logged in.");
            else account(exchange, request, accounts.get(login));
        } else {
            callResult(exchange, 404, 404, "No such path: " + request);
        }
    }

    private void register(HttpExchange exchange, JsonObject registration) throws IOException {
        String login = registration.get("login").getAsString();
        if (login.isEmpty() || !registration.has("passwordHash")) {
            callResult(exchange, 400, 1, "Login and password are required.");
        } else if (accounts.putIfAbsent(login, registration) != null) {
            callResult(exchange, 409, 2, "The login " + login + " is taken.");
        } else {
            registration.addProperty("passwordHash", registration.get("passwordHash").getAsString().toLowerCase());
            registration.addProperty("verified", false);
            ok(exchange, "Registered.");
        }
    }

    private void login(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject account = accounts.get(request.get("login").getAsString());
        if (account == null || !passwordMatches(account, request)) {
            callResult(exchange, 401, 3, "Wrong login or password.");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.get("login").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("tokenType", "Bearer");
        reply.addProperty("accessToken", token);
        send(exchange, 200, reply);
    }

    /**
     * The requests that need a logged-in account.
     */
    private void account(HttpExchange exchange, String request, JsonObject account) throws IOException {
        String login = account.get("login").getAsString();
        if (request.equals("GET /accounts/")) {
            JsonObject info = new JsonObject();
            for (String field : new String[]{"login", "name", "language", "email", "verified"}) {
                if (account.has(field)) info.add(field, account.get(field));
            }
            send(exchange, 200, info);
        } else if (request.equals("PATCH /accounts/update")) {
            JsonObject update = body(exchange);
            for (String field : new String[]{"name", "language"}) {
                if (update.has(field)) account.add(field, update.get(field));
            }
            ok(exchange, "Account updated.");
        } else if (request.equals("POST /accounts/change_password")) {
            JsonObject change = body(exchange);
            if (!passwordMatches(account, change)) {
                callResult(exchange, 403, 5, "Wrong password.");
            } else {
                account.addProperty("passwordHash", change.get("newPasswordHash").getAsString().toLowerCase());
                ok(exchange, "Password changed.");
            }
        } else if (request.equals("POST /inapps/add_transaction")) {
            JsonObject purchase = JsonParser.parseString(body(exchange).get("purchase").getAsString()).getAsJsonObject();
            if (!purchase.has("orderId") || !purchase.has("productId")) {
                callResult(exchange, 400, 15, "Invalid purchase.");
            } else if (!orders.computeIfAbsent(login, k -> ConcurrentHashMap.newKeySet()).add(purchase.get("orderId").getAsString())) {
                callResult(exchange, 409, 16, "The purchase is saved already.");
            } else {
                products.computeIfAbsent(login, k -> ConcurrentHashMap.newKeySet()).add(purchase.get("productId").getAsString());
                ok(exchange, "Purchase saved.");
            }
        } else {
            callResult(exchange, 404, 404, "No such path: " + request);
        }
    }

    private boolean passwordMatches(JsonObject account, JsonObject request) {
        return request.has("passwordHash")
                && account.get("passwordHash").getAsString().equalsIgnoreCase(request.get("passwordHash").getAsString());
    }

    /**
     * The app's promotions. Registration URLs are given only to an account that has saved a
     * purchase of the promotion's product.
     */
    private JsonArray promotions(String app, String login) {
        JsonArray promotions = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("promotions")) {
            JsonObject promotion = element.getAsJsonObject();
            if (!promotion.get("app").getAsString().equals(app)) continue;
            JsonObject reply = new JsonObject();
            reply.add("smallBanner", promotion.get("smallBanner"));
            reply.add("bigBanner", promotion.get("bigBanner"));
            boolean bought = login != null && products.getOrDefault(login, Set.of()).contains(promotion.get("sku").getAsString());
            reply.add("registrationUrls", bought ? promotion.get("registrationUrls") : new JsonArray());
            promotions.add(reply);
        }
        return promotions;
    }

    /**
     * Every family of the catalogue with its apps, the calling app left out.
     */
    private JsonArray families(String callingApp) {
        JsonArray families = new JsonArray();
        for (JsonElement family : catalogue.getAsJsonArray("families")) {
            JsonArray apps = new JsonArray();
            for (JsonElement app : catalogue.getAsJsonArray("apps")) {
                JsonObject fields = app.getAsJsonObject();
                if (fields.get("family").equals(family) && !fields.get("hash").getAsString().equals(callingApp)) apps.add(app);
            }
            JsonObject reply = new JsonObject();
            reply.add("name", family);
            reply.add("apps", apps);
            families.add(reply);
        }
        return families;
    }

    /**
     * A PNG of one solid colour, taken from the image's name.
     */
    private void image(HttpExchange exchange, String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null ? "" : authorization.substring(authorization.indexOf(' ') + 1);
    }

    private JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void ok(HttpExchange exchange, String message) throws IOException {
        callResult(exchange, 200, 0, message);
    }

    private void callResult(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        send(exchange, status, result);
    }

    private void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] body = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
