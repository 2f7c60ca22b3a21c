// Stand-in for the shop's servers, which can't be had here: the store's Admin REST API (/admin/*.json),
// the maker's app endpoint (/proxy?func=...), the Buy SDK v2 checkout and customer API (/api/..., see
// BuyApi), the Storefront GraphQL API (/api/graphql, see Storefront), and the shop's images and pages.
// One JDK HTTP server on the port of src/main/assets/settings.properties; its state lives in memory,
// seeded from store.json beside this file, and every answer is computed from that state and the request.
// Card payment is a billing service: it is declined unless a test calls acceptCardPayments(true).
package storeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public final class StoreServer {

    static final String SETTINGS_FILE = "src/main/assets/settings.properties";
    static final String STORE_FILE = "stubs/storeserver/store.json";
    /** Held in the JVM's properties so a test's call reaches the server whichever class loader started it. */
    private static final String ACCEPT_CARDS = "storeserver.accept_cards";
    private static final Map<String, Color> COLORS = Map.ofEntries(Map.entry("red", new Color(0xC62828)),
            Map.entry("pink", new Color(0xD81B60)), Map.entry("purple", new Color(0x6A1B9A)), Map.entry("blue", new Color(0x1565C0)),
            Map.entry("navy", new Color(0x1A237E)), Map.entry("teal", new Color(0x00796B)), Map.entry("green", new Color(0x2E7D32)),
            Map.entry("yellow", new Color(0xF9A825)), Map.entry("orange", new Color(0xEF6C00)), Map.entry("brown", new Color(0x5D4037)),
            Map.entry("gray", new Color(0x757575)));

    private static HttpServer server;
    static Properties settings;
    static JsonObject store;
    /** The shop's address with scheme, e.g. http://127.0.0.1:8765. */
    static String shopUrl;
    private static long lastId = 10000;

    private StoreServer() {
    }

    /** Starts the server once; later calls, from any class loader, find it running. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            settings = new Properties();
            try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
                settings.load(in);
            }
            String domain = settings.getProperty("shop_domain");
            shopUrl = "http://" + domain;
            String seed = new String(Files.readAllBytes(Paths.get(STORE_FILE)), StandardCharsets.UTF_8);
            store = JsonParser.parseString(seed.replace("{shop}", shopUrl).replace("{domain}", domain)).getAsJsonObject();
            for (JsonElement product : store.getAsJsonArray("products")) {
                completeProduct(product.getAsJsonObject());
            }
            int colon = domain.indexOf(':');
            HttpServer http = HttpServer.create(new InetSocketAddress(domain.substring(0, colon), Integer.parseInt(domain.substring(colon + 1))), 0);
            http.createContext("/", StoreServer::handle);
            http.start();
            server = http;
        } catch (BindException alreadyRunning) {
            server = null;
        } catch (IOException e) {
            throw new IllegalStateException("store server could not start", e);
        }
    }

    /** Lets card and wallet payments be accepted (billing answers unpaid by default). Only a test calls this. */
    public static void acceptCardPayments(boolean accept) {
        System.setProperty(ACCEPT_CARDS, String.valueOf(accept));
    }

    static boolean cardsAccepted() {
        return Boolean.getBoolean(ACCEPT_CARDS);
    }

    /** One request: method, path, decoded query parameters, headers and body. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final HttpExchange exchange;
        final String body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Reply(400, "{\"errors\":\"Malformed JSON body\"}");
            }
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** An answer other than 200 JSON, thrown from anywhere in a handler. */
    static final class Reply extends RuntimeException {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String json) {
            this(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            super(null, null, false, false);
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            JsonElement json = route(request);
            reply = new Reply(200, json.toString());
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            reply = new Reply(500, "{\"errors\":" + new Gson().toJson(String.valueOf(e)) + "}");
        }
        // Only Content-Type is set on any answer, while the real Admin REST API also sends the
        // X-Shopify-Shop-Api-Call-Limit header with each response, so code that reads that header
        // finds nothing here.
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = reply.status == 204;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty) {
                out.write(reply.body);
            }
        }
    }

    private static synchronized JsonElement route(Request r) throws IOException {
        String path = r.path;
        if (path.startsWith("/admin/")) {
            return admin(r);
        } else if (path.equals("/proxy")) {
            return proxy(r);
        } else if (path.startsWith("/api/")) {
            String key = r.header("X-Shopify-Storefront-Access-Token");
            if (!settings.getProperty("sdk_api_key").equals(key)) {
                throw new Reply(401, "{\"errors\":\"[API] Invalid API key or access token (unrecognized login or wrong password)\"}");
            }
            return path.equals("/api/graphql") ? Storefront.answer(r.json()) : BuyApi.answer(r);
        } else if (path.equals("/assets/countries.json")) {
            return store.get("all_countries");
        } else if (path.startsWith("/images/") && path.endsWith(".png")) {
            throw new Reply(200, "image/png", image(path.substring(8, path.length() - 4)));
        }
        throw new Reply(200, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Admin REST API: basic auth with the app's API key and token

    private static JsonElement admin(Request r) {
        String expected = settings.getProperty("app_api_key") + ":" + settings.getProperty("app_token");
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")
                || !expected.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8))) {
            throw new Reply(401, "{\"errors\":\"[API] Invalid API key or access token (unrecognized login or wrong password)\"}");
        }
        String path = r.path;
        if (path.startsWith("/admin/orders/") && path.endsWith("/transactions.json") && r.method.equals("POST")) {
            return transaction(r, path.substring(14, path.length() - 18));
        }
        switch (path) {
            case "/admin/shop.json":
                return wrap("shop", store.get("shop"));
            case "/admin/products.json":
                return wrap("products", page(adminProducts(r), r.intParam("page", 1), Math.min(r.intParam("limit", 50), 250)));
            case "/admin/custom_collections.json":
            case "/admin/smart_collections.json":
                String kind = path.substring(7, path.length() - 5);
                return wrap(kind, page(list(store.getAsJsonArray(kind)), r.intParam("page", 1), Math.min(r.intParam("limit", 50), 250)));
            case "/admin/pages.json":
            case "/admin/policies.json":
            case "/admin/countries.json":
                String name = path.substring(7, path.length() - 5);
                return wrap(name, store.get(name));
            case "/admin/orders.json":
                // GET ignores limit, page, status and every other filter and returns all stored
                // orders at once, while Shopify pages orders (50 by default). POST answers 200
                // here, where Shopify answers a created order with 201 Created.
                return r.method.equals("POST") ? createAdminOrder(r.json()) : wrap("orders", store.get("orders"));
            default:
                throw new Reply(404, "{\"errors\":\"Not Found\"}");
        }
    }

    /** Products by ids, title, collection and order, as /admin/products.json filters them. */
    private static List<JsonObject> adminProducts(Request r) {
        List<JsonObject> products = products(r.params.get("collection_id"), r.params.get("order"), r.params.get("ids"));
        String title = r.params.get("title");
        if (title != null) {
            products.removeIf(p -> !lower(p.get("title")).contains(title.toLowerCase(Locale.ROOT)));
        }
        return products;
    }

    /**
     * The products of the collection with that id (every product when the id is null) in the given
     * order, only those with one of the comma-separated ids when ids is not null.
     */
    static List<JsonObject> products(String collectionId, String order, String ids) {
        List<JsonObject> products = list(store.getAsJsonArray("products"));
        if (collectionId != null) {
            products = collectionProducts(parseId(collectionId), order);
            if (products == null) {
                throw new Reply(404, "{\"errors\":\"Not Found\"}");
            }
        }
        if (ids != null) {
            List<String> wanted = List.of(ids.split(","));
            products.removeIf(p -> !wanted.contains(p.get("id").getAsString()));
        }
        return products;
    }

    /**
     * The products of a custom collection (its collects) or a smart collection (its rules), in the
     * given sort order or else the collection's own; null when no collection has this id.
     */
    static List<JsonObject> collectionProducts(long id, String order) {
        JsonObject collection = find(store.getAsJsonArray("custom_collections"), id);
        List<JsonObject> products = new ArrayList<>();
        if (collection != null) {
            for (JsonElement productId : store.getAsJsonObject("collects").getAsJsonArray(String.valueOf(id))) {
                products.add(product(productId.getAsLong()));
            }
        } else if ((collection = find(store.getAsJsonArray("smart_collections"), id)) != null) {
            boolean any = collection.get("disjunctive").getAsBoolean();
            for (JsonObject product : list(store.getAsJsonArray("products"))) {
                boolean match = !any;
                for (JsonElement rule : collection.getAsJsonArray("rules")) {
                    boolean ruleMatches = matches(product, rule.getAsJsonObject());
                    match = any ? match || ruleMatches : match && ruleMatches;
                }
                if (match) {
                    products.add(product);
                }
            }
        } else {
            return null;
        }
        return sort(products, order != null ? order : collection.get("sort_order").getAsString());
    }

    private static boolean matches(JsonObject product, JsonObject rule) {
        String column = rule.get("column").getAsString();
        String relation = rule.get("relation").getAsString();
        String condition = rule.get("condition").getAsString().toLowerCase(Locale.ROOT);
        List<String> values = new ArrayList<>();
        if (column.equals("tag")) {
            values.addAll(tags(product));
        } else if (column.equals("variant_price")) {
            for (JsonElement variant : product.getAsJsonArray("variants")) {
                values.add(variant.getAsJsonObject().get("price").getAsString());
            }
        } else {
            values.add(lower(product.get(column.equals("type") ? "product_type" : column)));
        }
        for (String value : values) {
            boolean ok;
            switch (relation) {
                case "equals": ok = value.equalsIgnoreCase(condition); break;
                case "not_equals": ok = !value.equalsIgnoreCase(condition); break;
                case "contains": ok = value.toLowerCase(Locale.ROOT).contains(condition); break;
                case "starts_with": ok = value.toLowerCase(Locale.ROOT).startsWith(condition); break;
                case "greater_than": ok = new BigDecimal(value).compareTo(new BigDecimal(condition)) > 0; break;
                case "less_than": ok = new BigDecimal(value).compareTo(new BigDecimal(condition)) < 0; break;
                default: ok = false;
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /** Sorts by a Shopify collection sort order: manual, best-selling, alpha-, price-, created(-desc). */
    static List<JsonObject> sort(List<JsonObject> products, String order) {
        Comparator<JsonObject> by;
        if (order.startsWith("alpha")) {
            by = Comparator.comparing(p -> lower(p.get("title")));
        } else if (order.startsWith("price")) {
            by = Comparator.comparing(StoreServer::lowestPrice);
        } else if (order.startsWith("created")) {
            by = Comparator.comparing(p -> p.get("created_at").getAsString());
        } else if (order.equals("best-selling")) {
            by = Comparator.comparing(p -> -unitsSold(p.get("id").getAsLong()));
        } else {
            return products;
        }
        products.sort(order.endsWith("-desc") ? by.reversed() : by);
        return products;
    }

    static BigDecimal lowestPrice(JsonObject product) {
        BigDecimal lowest = null;
        for (JsonElement variant : product.getAsJsonArray("variants")) {
            BigDecimal price = variant.getAsJsonObject().get("price").getAsBigDecimal();
            lowest = lowest == null || price.compareTo(lowest) < 0 ? price : lowest;
        }
        return lowest;
    }

    private static long unitsSold(long productId) {
        long units = 0;
        for (JsonElement order : store.getAsJsonArray("orders")) {
            for (JsonElement item : order.getAsJsonObject().getAsJsonArray("line_items")) {
                if (item.getAsJsonObject().get("product_id").getAsLong() == productId) {
                    units += item.getAsJsonObject().get("quantity").getAsLong();
                }
            }
        }
        return units;
    }

    /** The legacy Admin order: line items with variant ids and quantities; payment stays pending. */
    private static JsonElement createAdminOrder(JsonObject body) {
        JsonObject posted = body.getAsJsonObject("order");
        if (posted == null || !posted.has("line_items") || posted.getAsJsonArray("line_items").size() == 0) {
            throw new Reply(422, "{\"errors\":{\"order\":\"Required parameter missing or invalid\"}}");
        }
        JsonArray items = new JsonArray();
        BigDecimal subtotal = BigDecimal.ZERO;
        for (JsonElement element : posted.getAsJsonArray("line_items")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject variant = variant(item.has("variant_id") ? item.get("variant_id").getAsLong() : -1);
            if (variant == null) {
                throw new Reply(422, "{\"errors\":{\"line_items\":[\"variant is invalid\"]}}");
            }
            long quantity = item.has("quantity") ? item.get("quantity").getAsLong() : 1;
            items.add(lineItem(variant, quantity));
            subtotal = subtotal.add(variant.get("price").getAsBigDecimal().multiply(BigDecimal.valueOf(quantity)));
        }
        JsonObject order = newOrder(posted.has("email") ? posted.get("email").getAsString() : null, items);
        order.addProperty("subtotal_price", money(subtotal));
        order.addProperty("total_discounts", money(BigDecimal.ZERO));
        order.addProperty("shipping_price", money(BigDecimal.ZERO));
        order.addProperty("total_price", money(subtotal));
        order.addProperty("financial_status", "pending");
        for (String key : new String[]{"customer", "shipping_address", "billing_address"}) {
            if (posted.has(key)) {
                order.add(key, posted.get(key));
            }
        }
        return wrap("order", order);
    }

    /** A capture or other transaction on an order; the card gateway declines unless payments are accepted. */
    private static JsonElement transaction(Request r, String orderId) {
        JsonObject order = find(store.getAsJsonArray("orders"), parseId(orderId));
        if (order == null) {
            throw new Reply(404, "{\"errors\":\"Not Found\"}");
        }
        JsonObject posted = r.json().getAsJsonObject("transaction");
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", nextId());
        transaction.addProperty("order_id", order.get("id").getAsLong());
        transaction.addProperty("kind", posted != null && posted.has("kind") ? posted.get("kind").getAsString() : "capture");
        transaction.addProperty("gateway", posted != null && posted.has("gateway") ? posted.get("gateway").getAsString() : "bogus");
        transaction.addProperty("amount", posted != null && posted.has("amount") ? posted.get("amount").getAsString() : order.get("total_price").getAsString());
        // Success or failure comes only from acceptCardPayments, never from the posted gateway,
        // card or amount. The answer is 200, where Shopify answers a created transaction with 201
        // Created.
        transaction.addProperty("status", cardsAccepted() ? "success" : "failure");
        transaction.addProperty("test", true);
        transaction.addProperty("created_at", now());
        if (cardsAccepted()) {
            order.addProperty("financial_status", "paid");
        }
        return wrap("transaction", transaction);
    }

    // ---- The maker's endpoint: /proxy?func=...

    private static JsonElement proxy(Request r) {
        String func = String.valueOf(r.params.get("func"));
        switch (func) {
            case "getNavigationLinks":
                return store.get("navigation");
            case "getHomePageResources":
                return homePage();
            case "getPages":
                if (!(settings.getProperty("app_api_key") + ":" + settings.getProperty("app_token")).equals(r.params.get("auth"))) {
                    throw new Reply(401, "{\"error\":\"invalid auth\"}");
                }
                return wrap("pages", store.get("pages"));
            case "getProductsListing":
                return wrap("products", productsListing(String.valueOf(r.params.get("categories_url")), r.params.get("product_id")));
            case "getCustomerAccountSetting":
                JsonObject setting = store.getAsJsonObject("address_settings").deepCopy();
                setting.add("customer_account", store.get("customer_account"));
                return setting;
            case "getPaymentOptions":
                return store.get("payment");
            case "reportError":
                JsonObject report = r.json();
                String error = report.has("error") ? report.get("error").getAsString() : "";
                System.out.println("error report from " + (report.has("source") ? report.get("source").getAsString() : "?")
                        + ": " + error.split("\n", 2)[0]);
                return wrap("report", new JsonPrimitive("received"));
            default:
                throw new Reply(404, "{\"error\":\"unknown func " + func.replace("\"", "") + "\"}");
        }
    }

    /** Banners and promos as HomeBannerHandler reads them, and the home tab's layouts with their lists filled in. */
    private static JsonElement homePage() {
        JsonObject home = store.getAsJsonObject("home").deepCopy();
        for (JsonElement element : home.getAsJsonArray("layouts")) {
            JsonObject layout = element.getAsJsonObject();
            if (layout.has("list")) {
                layout.add("list", home.get(layout.get("list").getAsString()));
            }
        }
        return home;
    }

    /**
     * A menu link's products (/collections/handle, optionally /tag; "all" means every product), ten at
     * a time, after the product with id afterId.
     */
    private static List<JsonObject> productsListing(String url, String afterId) {
        String[] parts = url.replaceFirst("^https?://[^/]+", "").split("/");
        if (parts.length < 3 || !parts[1].equals("collections")) {
            throw new Reply(404, "{\"error\":\"not a collection url\"}");
        }
        List<JsonObject> products;
        if (parts[2].equals("all")) {
            products = list(store.getAsJsonArray("products"));
        } else {
            JsonObject collection = byHandle(parts[2]);
            if (collection == null) {
                throw new Reply(404, "{\"error\":\"no such collection\"}");
            }
            products = collectionProducts(collection.get("id").getAsLong(), null);
        }
        if (parts.length > 3) {
            products.removeIf(p -> !tags(p).contains(parts[3].replace('-', ' ')));
        }
        int start = 0;
        for (int i = 0; afterId != null && i < products.size(); i++) {
            if (products.get(i).get("id").getAsString().equals(afterId)) {
                start = i + 1;
            }
        }
        return products.subList(start, Math.min(start + 10, products.size()));
    }

    static JsonObject byHandle(String handle) {
        for (String kind : new String[]{"custom_collections", "smart_collections"}) {
            for (JsonObject collection : list(store.getAsJsonArray(kind))) {
                if (collection.get("handle").getAsString().equals(handle)) {
                    return collection;
                }
            }
        }
        return null;
    }

    // ---- Images and web pages

    /** A plain placeholder: one solid square of the named colour, or a wide banner for "colour-wide". */
    private static byte[] image(String name) throws IOException {
        boolean wide = name.endsWith("-wide");
        Color color = COLORS.get(wide ? name.substring(0, name.length() - 5) : name);
        if (color == null) {
            throw new Reply(404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        }
        // Each request draws a fresh solid square, or a 400 by 200 banner, in one of the colours
        // listed in COLORS. Any other name is a 404, while the real shop serves stored image
        // files.
        BufferedImage image = new BufferedImage(wide ? 400 : 200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The shop's own pages, policies, products, collections and order status pages, as plain HTML. */
    private static String page(String path) {
        String[] parts = path.split("/");
        if (parts.length == 3) {
            String handle = parts[2];
            switch (parts[1]) {
                case "pages":
                case "policies":
                    for (JsonObject page : list(store.getAsJsonArray(parts[1]))) {
                        if (page.get("handle").getAsString().equals(handle)) {
                            return html(page.get("title").getAsString(), page.get(parts[1].equals("pages") ? "body_html" : "body").getAsString());
                        }
                    }
                    break;
                case "products":
                    for (JsonObject product : list(store.getAsJsonArray("products"))) {
                        if (product.get("handle").getAsString().equals(handle)) {
                            return html(product.get("title").getAsString(), product.get("body_html").getAsString());
                        }
                    }
                    break;
                case "collections":
                    JsonObject collection = byHandle(handle);
                    if (collection != null) {
                        return html(collection.get("title").getAsString(), collection.get("body_html").getAsString());
                    }
                    break;
                case "checkouts":
                    String checkout = BuyApi.webPage(handle);
                    if (checkout != null) {
                        return html("Checkout", checkout);
                    }
                    break;
                case "orders":
                    for (JsonObject order : list(store.getAsJsonArray("orders"))) {
                        if (order.get("id").getAsString().equals(handle)) {
                            String status = order.get("fulfillment_status").isJsonNull() ? "unfulfilled" : order.get("fulfillment_status").getAsString();
                            return html("Order " + order.get("name").getAsString(), "<p>Status: " + status + "</p>");
                        }
                    }
                    break;
                default:
            }
        }
        throw new Reply(404, "text/html; charset=utf-8", html("Not found", "").getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    // ---- Shared helpers for the state

    /** Fills in the Admin fields the seed leaves out: ids and positions of variants, options and images. */
    private static void completeProduct(JsonObject product) {
        long id = product.get("id").getAsLong();
        JsonArray options = product.getAsJsonArray("options");
        for (int i = 0; i < options.size(); i++) {
            JsonObject option = options.get(i).getAsJsonObject();
            option.addProperty("id", id * 10 + i);
            option.addProperty("product_id", id);
            option.addProperty("position", i + 1);
        }
        JsonArray variants = product.getAsJsonArray("variants");
        for (int i = 0; i < variants.size(); i++) {
            JsonObject variant = variants.get(i).getAsJsonObject();
            variant.addProperty("product_id", id);
            variant.addProperty("position", i + 1);
            for (int option = options.size() + 1; option <= 3; option++) {
                variant.add("option" + option, JsonNull.INSTANCE);
            }
            // Every variant gets these two fixed inventory values whatever the seed holds, while
            // Shopify reports each variant's own tracking and oversell settings.
            variant.addProperty("inventory_management", "shopify");
            variant.addProperty("inventory_policy", "deny");
        }
        JsonArray images = product.getAsJsonArray("images");
        for (int i = 0; i < images.size(); i++) {
            JsonObject image = images.get(i).getAsJsonObject();
            image.addProperty("product_id", id);
            image.addProperty("position", i + 1);
            // Width and height are always 200 and variant_ids always empty, while Shopify reports
            // each image's real size and the variants tied to it.
            image.addProperty("width", 200);
            image.addProperty("height", 200);
            image.add("variant_ids", new JsonArray());
        }
        product.add("image", images.size() > 0 ? images.get(0) : JsonNull.INSTANCE);
    }

    static JsonObject product(long id) {
        return find(store.getAsJsonArray("products"), id);
    }

    static JsonObject variant(long id) {
        for (JsonObject product : list(store.getAsJsonArray("products"))) {
            JsonObject variant = find(product.getAsJsonArray("variants"), id);
            if (variant != null) {
                return variant;
            }
        }
        return null;
    }

    /** An order line of the variant, as orders and checkouts hold it. */
    static JsonObject lineItem(JsonObject variant, long quantity) {
        JsonObject product = product(variant.get("product_id").getAsLong());
        JsonObject item = new JsonObject();
        item.add("variant_id", variant.get("id"));
        item.add("product_id", product.get("id"));
        item.add("title", product.get("title"));
        item.add("variant_title", variant.get("title"));
        item.addProperty("quantity", quantity);
        item.add("price", variant.get("price"));
        item.add("requires_shipping", variant.get("requires_shipping"));
        item.add("fulfillment_status", JsonNull.INSTANCE);
        return item;
    }

    /** Adds an order of these line items to the state, tied to the customer with that email if any. */
    static JsonObject newOrder(String email, JsonArray items) {
        JsonArray orders = store.getAsJsonArray("orders");
        JsonObject order = new JsonObject();
        order.addProperty("id", nextId());
        order.addProperty("name", "#" + (1001 + orders.size()));
        JsonObject customer = BuyApi.customerByEmail(email);
        order.add("customer_id", customer == null ? JsonNull.INSTANCE : customer.get("id"));
        order.addProperty("email", email);
        order.addProperty("processed_at", now());
        order.add("currency", store.getAsJsonObject("shop").get("currency"));
        order.add("fulfillment_status", JsonNull.INSTANCE);
        order.add("line_items", items);
        orders.add(order);
        return order;
    }

    static JsonObject find(JsonArray array, long id) {
        for (JsonElement element : array) {
            JsonElement elementId = element.getAsJsonObject().get("id");
            if (elementId != null && elementId.isJsonPrimitive() && elementId.getAsString().equals(String.valueOf(id))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static List<JsonObject> list(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }

    /** Page number page (from 1) of size items. */
    static JsonArray page(List<JsonObject> items, int page, int size) {
        JsonArray out = new JsonArray();
        // Pages below 1 are the first page.
        for (int i = Math.max(page - 1, 0) * size; i < items.size() && i < Math.max(page, 1) * size; i++) {
            out.add(items.get(i));
        }
        return out;
    }

    static JsonArray array(List<JsonObject> items) {
        return page(items, 1, Integer.MAX_VALUE);
    }

    static List<String> tags(JsonObject product) {
        List<String> tags = new ArrayList<>();
        for (String tag : product.get("tags").getAsString().split(",")) {
            if (!tag.trim().isEmpty()) {
                tags.add(tag.trim().toLowerCase(Locale.ROOT));
            }
        }
        return tags;
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    static JsonObject wrap(String key, List<JsonObject> value) {
        return wrap(key, array(value));
    }

    static String lower(JsonElement value) {
        return value == null || value.isJsonNull() ? "" : value.getAsString().toLowerCase(Locale.ROOT);
    }

    static long parseId(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String now() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static synchronized long nextId() {
        return ++lastId;
    }

    /** {"errors":{scope:{field:[{"code":code,"message":message}]}}} as the Shopify APIs answer. */
    static JsonObject fieldErrors(JsonObject errors, String field, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        if (!errors.has(field)) {
            errors.add(field, new JsonArray());
        }
        errors.getAsJsonArray(field).add(error);
        return errors;
    }

    static Reply invalid(int status, String scope, JsonElement errors) {
        return new Reply(status, wrap("errors", wrap(scope, errors)).toString());
    }
}
