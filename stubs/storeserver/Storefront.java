// Part of the store server stand-in (see StoreServer): the Storefront GraphQL API at /api/graphql. It reads
// the query's root field and the arguments it carries (node ids, a shop product search, a collection's
// product page with its cursor, sort key and order) and answers with those products in the Storefront's
// JSON shape (the 2017 schema: available, src, prices as decimal strings), whatever fields were selected.
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static storeserver.StoreServer.store;
import static storeserver.StoreServer.wrap;

final class Storefront {

    private static final Pattern ROOT = Pattern.compile("^\\s*(?:query\\s*)?\\{\\s*(\\w+)");
    private static final Pattern ARGUMENT = Pattern.compile("\\G\\s*,?\\s*(\\w+)\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\[[^\\]]*]|[\\w.-]+)");
    private static final Map<String, String> SORT_KEYS = Map.of("TITLE", "alpha-asc", "PRICE", "price-asc",
            "CREATED", "created", "BEST_SELLING", "best-selling", "MANUAL", "manual");

    private Storefront() {
    }

    /**
     * Only the first root field of the query is answered, and arguments are read as literal text.
     * GraphQL variables, aliases and fragments are therefore not resolved as the real Storefront
     * API resolves them, and any root field other than nodes, node or shop gets an error.
     */
    static JsonElement answer(JsonObject request) {
        String query = request.has("query") ? request.get("query").getAsString() : "";
        Matcher root = ROOT.matcher(query);
        JsonObject data = new JsonObject();
        try {
            String field = root.find() ? root.group(1) : "";
            if (field.equals("nodes")) {
                JsonArray nodes = new JsonArray();
                for (JsonElement id : JsonParser.parseString(arguments(query, "nodes(").get("ids")).getAsJsonArray()) {
                    nodes.add(node(id.getAsString(), query));
                }
                data.add("nodes", nodes);
            } else if (field.equals("node")) {
                data.add("node", node(JsonParser.parseString(arguments(query, "node(").get("id")).getAsString(), query));
            } else if (field.equals("shop")) {
                Map<String, String> arguments = arguments(query, "products(");
                String search = arguments.containsKey("query") ? JsonParser.parseString(arguments.get("query")).getAsString() : "";
                List<JsonObject> found = StoreServer.list(store.getAsJsonArray("products"));
                found.removeIf(product -> !matches(product, search));
                data.add("shop", wrap("products", connection(found, arguments)));
            } else {
                return error("Field '" + field + "' doesn't exist on type 'QueryRoot'");
            }
        } catch (RuntimeException e) {
            return error("Invalid query: " + e.getMessage());
        }
        return wrap("data", data);
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return wrap("errors", errors);
    }

    /** The arguments in the parentheses that follow the first occurrence of field, as raw GraphQL values. */
    private static Map<String, String> arguments(String query, String field) {
        Map<String, String> arguments = new HashMap<>();
        int start = query.indexOf(field);
        if (start >= 0) {
            Matcher matcher = ARGUMENT.matcher(query).region(start + field.length(), query.length());
            while (matcher.find()) {
                arguments.put(matcher.group(1), matcher.group(2));
            }
        }
        return arguments;
    }

    /** A product, or a collection with the page of its products that the query asks for; null for an unknown id. */
    private static JsonElement node(String id, String query) {
        String gid = new String(Base64.getMimeDecoder().decode(id), StandardCharsets.UTF_8);
        long number = StoreServer.parseId(gid.substring(gid.lastIndexOf('/') + 1));
        if (gid.startsWith("gid://shopify/Product/") && StoreServer.product(number) != null) {
            return product(StoreServer.product(number));
        }
        if (!gid.startsWith("gid://shopify/Collection/")) {
            return JsonNull.INSTANCE;
        }
        Map<String, String> arguments = arguments(query, "products(");
        String sortKey = SORT_KEYS.get(arguments.getOrDefault("sortKey", "MANUAL"));
        boolean reverse = "true".equals(arguments.get("reverse"));
        List<JsonObject> products = StoreServer.collectionProducts(number,
                sortKey == null ? null : reverse && !sortKey.equals("manual") && !sortKey.equals("best-selling") ? sortKey.replace("-asc", "") + "-desc" : sortKey);
        if (products == null) {
            return JsonNull.INSTANCE;
        }
        if (reverse && ("manual".equals(sortKey) || "best-selling".equals(sortKey))) {
            Collections.reverse(products);
        }
        JsonObject collection = StoreServer.find(store.getAsJsonArray("custom_collections"), number);
        collection = collection != null ? collection : StoreServer.find(store.getAsJsonArray("smart_collections"), number);
        JsonObject out = new JsonObject();
        out.addProperty("__typename", "Collection");
        out.addProperty("id", id);
        out.add("title", collection.get("title"));
        out.add("handle", collection.get("handle"));
        out.addProperty("description", text(collection.get("body_html")));
        out.add("updatedAt", collection.get("updated_at"));
        out.add("products", connection(products, arguments));
        return out;
    }

    /** Edges of the first n products after the cursor, each with its own cursor, and whether more follow. */
    private static JsonObject connection(List<JsonObject> products, Map<String, String> arguments) {
        // With no first argument this stub returns up to 250 items, whereas the real Storefront
        // API rejects a connection that gives neither first nor last.
        int first = arguments.containsKey("first") ? Integer.parseInt(arguments.get("first")) : 250;
        int start = 0;
        if (arguments.containsKey("after") && !arguments.get("after").equals("null")) {
            String after = JsonParser.parseString(arguments.get("after")).getAsString();
            for (int i = 0; i < products.size(); i++) {
                if (cursor(products.get(i)).equals(after)) {
                    start = i + 1;
                }
            }
        }
        JsonArray edges = new JsonArray();
        for (int i = start; i < products.size() && i < start + first; i++) {
            JsonObject edge = new JsonObject();
            edge.addProperty("cursor", cursor(products.get(i)));
            edge.add("node", product(products.get(i)));
            edges.add(edge);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("hasNextPage", start + first < products.size());
        pageInfo.addProperty("hasPreviousPage", start > 0);
        JsonObject out = new JsonObject();
        out.add("edges", edges);
        out.add("pageInfo", pageInfo);
        return out;
    }

    private static String cursor(JsonObject product) {
        return Base64.getEncoder().encodeToString(("product:" + product.get("id").getAsString()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Storefront search: every term must match; "field:value" looks in title, tag, vendor,
     * product_type, sku or barcode, a bare term in any of them.
     */
    private static boolean matches(JsonObject product, String search) {
        for (String term : search.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (term.isEmpty()) {
                continue;
            }
            int colon = term.indexOf(':');
            String field = colon > 0 ? term.substring(0, colon) : null;
            String value = colon > 0 ? term.substring(colon + 1).replace("\"", "") : term;
            boolean found = (field == null || field.equals("title")) && StoreServer.lower(product.get("title")).contains(value)
                    || (field == null || field.equals("vendor")) && StoreServer.lower(product.get("vendor")).contains(value)
                    || (field == null || field.equals("product_type")) && StoreServer.lower(product.get("product_type")).contains(value)
                    || (field == null || field.equals("tag")) && StoreServer.tags(product).contains(value);
            for (JsonElement variant : product.getAsJsonArray("variants")) {
                for (String key : new String[]{"sku", "barcode"}) {
                    found |= (field == null || field.equals(key)) && StoreServer.lower(variant.getAsJsonObject().get(key)).equals(value);
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static String gid(String type, JsonElement id) {
        return Base64.getEncoder().encodeToString(("gid://shopify/" + type + "/" + id.getAsString()).getBytes(StandardCharsets.UTF_8));
    }

    private static String text(JsonElement html) {
        return html == null || html.isJsonNull() ? "" : html.getAsString().replaceAll("<[^>]*>", "").trim();
    }

    private static JsonObject image(JsonObject image, String title) {
        JsonObject out = new JsonObject();
        out.addProperty("id", gid("ProductImage", image.get("id")));
        out.add("src", image.get("src"));
        // altText here is always the product title, whereas the real API returns the image's own
        // alt text, which may be null.
        out.addProperty("altText", title);
        return out;
    }

    /** A product node with its images, options and variants, as the app's product query selects them. */
    private static JsonObject product(JsonObject product) {
        String title = product.get("title").getAsString();
        JsonObject out = new JsonObject();
        out.addProperty("__typename", "Product");
        out.addProperty("id", gid("Product", product.get("id")));
        out.add("title", product.get("title"));
        out.addProperty("description", text(product.get("body_html")));
        out.add("handle", product.get("handle"));
        out.add("vendor", product.get("vendor"));
        out.add("productType", product.get("product_type"));
        out.add("createdAt", product.get("created_at"));
        out.add("updatedAt", product.get("updated_at"));
        out.add("publishedAt", product.get("published_at"));
        // onlineStoreUrl is always built from the shop URL and handle, whereas the real API gives
        // null for a product that is not published to the online store.
        out.addProperty("onlineStoreUrl", StoreServer.shopUrl + "/products/" + product.get("handle").getAsString());
        JsonArray tags = new JsonArray();
        for (String tag : product.get("tags").getAsString().split(",\\s*")) {
            tags.add(tag);
        }
        out.add("tags", tags);
        JsonArray imageEdges = new JsonArray();
        for (JsonObject image : StoreServer.list(product.getAsJsonArray("images"))) {
            imageEdges.add(wrap("node", image(image, title)));
        }
        out.add("images", wrap("edges", imageEdges));
        JsonArray options = new JsonArray();
        for (JsonObject option : StoreServer.list(product.getAsJsonArray("options"))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", gid("ProductOption", option.get("id")));
            o.add("name", option.get("name"));
            o.add("values", option.get("values"));
            options.add(o);
        }
        out.add("options", options);
        JsonArray variantEdges = new JsonArray();
        for (JsonObject variant : StoreServer.list(product.getAsJsonArray("variants"))) {
            JsonObject v = new JsonObject();
            v.addProperty("id", gid("ProductVariant", variant.get("id")));
            v.add("title", variant.get("title"));
            v.add("price", variant.get("price"));
            v.add("compareAtPrice", variant.get("compare_at_price"));
            v.add("sku", variant.get("sku"));
            // available depends only on inventory_quantity being above zero, while the real field
            // also depends on the variant's inventory policy.
            v.addProperty("available", variant.get("inventory_quantity").getAsLong() > 0);
            v.add("weight", variant.get("weight"));
            // Any unit other than kg becomes GRAMS here, whereas the real WeightUnit enum also has
            // POUNDS and OUNCES.
            v.addProperty("weightUnit", variant.get("weight_unit").getAsString().equals("kg") ? "KILOGRAMS" : "GRAMS");
            JsonArray selected = new JsonArray();
            JsonArray optionList = product.getAsJsonArray("options");
            for (int i = 0; i < optionList.size() && i < 3; i++) {
                JsonElement value = variant.get("option" + (i + 1));
                if (value != null && !value.isJsonNull()) {
                    JsonObject s = new JsonObject();
                    s.add("name", optionList.get(i).getAsJsonObject().get("name"));
                    s.add("value", value);
                    selected.add(s);
                }
            }
            v.add("selectedOptions", selected);
            JsonObject owner = new JsonObject();
            owner.add("id", out.get("id"));
            owner.add("title", product.get("title"));
            v.add("product", owner);
            v.add("image", product.get("image").isJsonNull() ? JsonNull.INSTANCE : image(product.getAsJsonObject("image"), title));
            variantEdges.add(wrap("node", v));
        }
        out.add("variants", wrap("edges", variantEdges));
        return out;
    }
}
