// Part of the store server stand-in (see StoreServer): the shop's Buy SDK v2 API under /api/, which the
// BuyClient stand-in calls: product and collection listings, checkouts with their totals, discounts,
// gift cards, shipping rates, card vault and completion into orders, and customers with their tokens,
// addresses and orders.
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import storeserver.StoreServer.Reply;
import storeserver.StoreServer.Request;

import static storeserver.StoreServer.fieldErrors;
import static storeserver.StoreServer.invalid;
import static storeserver.StoreServer.money;
import static storeserver.StoreServer.parseId;
import static storeserver.StoreServer.store;
import static storeserver.StoreServer.wrap;

final class BuyApi {

    /** How long a customer access token lives. */
    private static final int TOKEN_DAYS = 14;
    /** Password recovery mails one address may ask for before the limit. */
    private static final int RECOVERY_LIMIT = 3;
    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    /**
     * Checkouts, like the tokens, card sessions and recovery counts below, live only in these
     * static maps while the process runs. This stub forgets them on restart, where Shopify keeps
     * them.
     */
    private static final Map<String, Checkout> checkouts = new HashMap<>();
    /** Customer access token to its customer id and expiry. */
    private static final Map<String, JsonObject> tokens = new HashMap<>();
    /** Card vault session id to the card's last digits. */
    private static final Map<String, String> cardSessions = new HashMap<>();
    private static final Map<String, Integer> recoveries = new HashMap<>();

    private BuyApi() {
    }

    /** What a checkout holds; its JSON, totals included, is computed from this on every answer. */
    private static final class Checkout {
        String token;
        String email;
        Long customerId;
        /** Pairs of variant id and quantity. */
        List<long[]> items = new ArrayList<>();
        JsonObject shippingAddress;
        JsonObject billingAddress;
        String rateId;
        String discountCode;
        List<JsonObject> giftCards = new ArrayList<>();
        /** The checkout as it stood when it was completed, with its order; it changes no more. */
        JsonObject completed;

        Checkout copy() {
            Checkout copy = new Checkout();
            copy.token = token;
            copy.email = email;
            copy.customerId = customerId;
            copy.items = new ArrayList<>(items);
            copy.shippingAddress = shippingAddress;
            copy.billingAddress = billingAddress;
            copy.rateId = rateId;
            copy.discountCode = discountCode;
            copy.giftCards = new ArrayList<>(giftCards);
            copy.completed = completed;
            return copy;
        }
    }

    static JsonElement answer(Request r) {
        String[] p = r.path.substring(5).replaceFirst("\\.json$", "").split("/");
        String m = r.method;
        if (p[0].equals("apps") && p.length == 3) {
            if (!p[1].equals(StoreServer.settings.getProperty("sdk_app_id"))) {
                throw new Reply(404, "{\"errors\":\"Not Found\"}");
            }
            if (p[2].equals("collection_listings")) {
                return wrap("collection_listings", collectionListings(r));
            } else if (p[2].equals("product_listings")) {
                return wrap("product_listings", productListings(r));
            }
        } else if (p[0].equals("checkouts")) {
            if (p.length == 1 && m.equals("POST")) {
                Checkout checkout = new Checkout();
                checkout.token = UUID.randomUUID().toString().replace("-", "");
                JsonObject customer = loggedIn(r);
                if (customer != null) {
                    checkout.customerId = customer.get("id").getAsLong();
                    checkout.email = customer.get("email").getAsString();
                }
                return save(update(checkout, r.json().getAsJsonObject("checkout")));
            }
            Checkout checkout = checkouts.get(p[1]);
            if (checkout == null) {
                throw new Reply(404, "{\"errors\":{\"checkout\":{\"token\":[{\"code\":\"not_found\",\"message\":\"Checkout not found\"}]}}}");
            }
            if (p.length == 2) {
                return m.equals("GET") ? wrap("checkout", json(checkout)) : save(update(open(checkout), r.json().getAsJsonObject("checkout")));
            }
            switch (p[2] + " " + m) {
                case "shipping_rates GET":
                    return wrap("shipping_rates", shippingRates(checkout, true));
                case "gift_cards POST":
                    return save(applyGiftCard(open(checkout), r.json().getAsJsonObject("gift_card").get("code").getAsString()));
                case "gift_cards DELETE":
                    return save(removeGiftCard(open(checkout), p.length > 3 ? parseId(p[3]) : -1));
                case "sessions POST":
                    return storeCard(r.json().getAsJsonObject("credit_card"));
                case "complete POST":
                    return save(complete(open(checkout), r.json().getAsJsonObject("payment_token")));
                default:
            }
        } else if (p[0].equals("customers")) {
            return customers(r, p);
        }
        throw new Reply(404, "{\"errors\":\"Not Found\"}");
    }

    // ---- Listings

    private static JsonArray collectionListings(Request r) {
        List<JsonObject> listings = new ArrayList<>();
        for (String kind : new String[]{"custom_collections", "smart_collections"}) {
            for (JsonObject collection : StoreServer.list(store.getAsJsonArray(kind))) {
                if (!collection.get("published_at").isJsonNull()) {
                    JsonObject listing = new JsonObject();
                    listing.add("collection_id", collection.get("id"));
                    listing.add("title", collection.get("title"));
                    listing.add("handle", collection.get("handle"));
                    listings.add(listing);
                }
            }
        }
        return StoreServer.page(listings, r.intParam("page", 1), r.intParam("limit", 25));
    }

    private static List<JsonObject> productListings(Request r) {
        List<JsonObject> products = StoreServer.products(r.params.get("collection_id"), r.params.get("sort_order"), r.params.get("product_ids"));
        String tags = r.params.get("tags");
        if (tags != null) {
            for (String tag : tags.split(",")) {
                products.removeIf(product -> !StoreServer.tags(product).contains(tag.trim().toLowerCase()));
            }
        }
        List<JsonObject> listings = new ArrayList<>();
        for (JsonObject product : StoreServer.list(StoreServer.page(products, r.intParam("page", 1), r.intParam("limit", 25)))) {
            JsonObject listing = new JsonObject();
            listing.add("product_id", product.get("id"));
            listing.add("title", product.get("title"));
            listing.add("handle", product.get("handle"));
            JsonArray variants = new JsonArray();
            for (JsonObject variant : StoreServer.list(product.getAsJsonArray("variants"))) {
                JsonObject v = new JsonObject();
                v.add("id", variant.get("id"));
                v.add("product_id", product.get("id"));
                v.add("product_title", product.get("title"));
                v.add("title", variant.get("title"));
                v.add("price", variant.get("price"));
                v.addProperty("available", variant.get("inventory_quantity").getAsLong() > 0);
                variants.add(v);
            }
            listing.add("variants", variants);
            listings.add(listing);
        }
        return listings;
    }

    // ---- Checkouts

    private static JsonObject save(Checkout checkout) {
        checkouts.put(checkout.token, checkout);
        return wrap("checkout", json(checkout));
    }

    /** A copy to change; a completed checkout can't be changed. */
    private static Checkout open(Checkout checkout) {
        if (checkout.completed != null) {
            throw invalid(422, "checkout", fieldErrors(new JsonObject(), "base", "already_completed", "This checkout has already been completed"));
        }
        return checkout.copy();
    }

    /** Applies the fields the app sent; anything invalid refuses the whole update. */
    private static Checkout update(Checkout checkout, JsonObject in) {
        JsonObject errors = new JsonObject();
        if (in.has("line_items")) {
            checkout.items = new ArrayList<>();
            for (JsonElement item : in.getAsJsonArray("line_items")) {
                JsonObject line = item.getAsJsonObject();
                checkout.items.add(new long[]{line.get("variant_id").getAsLong(), line.has("quantity") ? line.get("quantity").getAsLong() : 1});
            }
            JsonArray lineErrors = stockErrors(checkout);
            if (lineErrors != null) {
                errors.add("line_items", lineErrors);
            }
        }
        if (in.has("email")) {
            checkout.email = in.get("email").getAsString();
            if (!checkout.email.matches(EMAIL)) {
                fieldErrors(errors, "email", "invalid", "is invalid");
            }
        }
        for (String key : new String[]{"shipping_address", "billing_address"}) {
            if (in.has(key)) {
                JsonObject address = in.getAsJsonObject(key);
                JsonObject addressErrors = addressErrors(address, key.equals("shipping_address"));
                if (addressErrors.size() > 0) {
                    errors.add(key, addressErrors);
                } else if (key.equals("shipping_address")) {
                    checkout.shippingAddress = address;
                } else {
                    checkout.billingAddress = address;
                }
            }
        }
        if (in.has("discount_code")) {
            String code = in.get("discount_code").getAsString().trim();
            if (code.isEmpty()) {
                checkout.discountCode = null;
            } else if (discount(code) == null) {
                errors.add("discount", fieldErrors(new JsonObject(), "code", "invalid", "Unable to find a valid discount matching the code entered"));
            } else {
                checkout.discountCode = code;
            }
        }
        // A change of the lines or the address drops the chosen rate unless the update names one again.
        if (in.has("shipping_rate") || in.has("line_items") || in.has("shipping_address")) {
            checkout.rateId = in.has("shipping_rate") ? in.getAsJsonObject("shipping_rate").get("id").getAsString() : null;
        }
        if (checkout.rateId != null && rate(checkout) == null) {
            fieldErrors(errors, "shipping_rate_id", "not_available", "is not available for this checkout");
        }
        if (errors.size() > 0) {
            throw invalid(422, "checkout", errors);
        }
        return checkout;
    }

    /** One entry per line, null where the stock suffices; null in all when every line is fine. */
    private static JsonArray stockErrors(Checkout checkout) {
        JsonArray errors = new JsonArray();
        boolean any = false;
        for (long[] item : checkout.items) {
            JsonObject variant = StoreServer.variant(item[0]);
            JsonObject error = null;
            if (variant == null) {
                error = fieldErrors(new JsonObject(), "variant_id", "invalid", "is invalid");
            } else if (item[1] < 1) {
                error = fieldErrors(new JsonObject(), "quantity", "greater_than", "must be greater than 0");
            } else if (item[1] > variant.get("inventory_quantity").getAsLong()) {
                long remaining = variant.get("inventory_quantity").getAsLong();
                error = fieldErrors(new JsonObject(), "quantity", "not_enough_in_stock",
                        remaining > 0 ? "Only " + remaining + " left in stock." : "is out of stock.");
                JsonObject options = new JsonObject();
                options.addProperty("remaining", remaining);
                error.getAsJsonArray("quantity").get(0).getAsJsonObject().add("options", options);
            }
            any |= error != null;
            errors.add(error == null ? JsonNull.INSTANCE : error);
        }
        return any ? errors : null;
    }

    /** Blank required fields, and for shipping a country the shop doesn't ship to. */
    private static JsonObject addressErrors(JsonObject address, boolean shipping) {
        JsonObject errors = new JsonObject();
        for (String field : new String[]{"address1", "city", "country", "zip"}) {
            if (address == null || !address.has(field) || address.get(field).isJsonNull() || address.get(field).getAsString().trim().isEmpty()) {
                fieldErrors(errors, field, "blank", "can't be blank");
            }
        }
        if (address != null && errors.size() == 0) {
            String country = address.get("country").getAsString();
            boolean known = false;
            for (JsonElement name : store.getAsJsonArray("all_countries")) {
                known |= name.getAsString().equalsIgnoreCase(country);
            }
            if (!known || shipping && shippingCountry(country) == null) {
                fieldErrors(errors, "country", "not_supported", "is not supported");
            }
        }
        return errors;
    }

    private static JsonObject shippingCountry(String name) {
        for (JsonObject country : StoreServer.list(store.getAsJsonArray("countries"))) {
            if (country.get("name").getAsString().equalsIgnoreCase(name)) {
                return country;
            }
        }
        return null;
    }

    private static JsonObject discount(String code) {
        for (JsonObject discount : StoreServer.list(store.getAsJsonArray("discount_codes"))) {
            if (discount.get("code").getAsString().equalsIgnoreCase(code)) {
                return discount;
            }
        }
        return null;
    }

    private static BigDecimal subtotal(Checkout checkout) {
        BigDecimal subtotal = BigDecimal.ZERO;
        for (long[] item : checkout.items) {
            subtotal = subtotal.add(StoreServer.variant(item[0]).get("price").getAsBigDecimal().multiply(BigDecimal.valueOf(item[1])));
        }
        return subtotal;
    }

    private static boolean requiresShipping(Checkout checkout) {
        for (long[] item : checkout.items) {
            if (StoreServer.variant(item[0]).get("requires_shipping").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The rates for the shipping address's country and the subtotal; asking without an address is an error. */
    private static List<JsonObject> shippingRates(Checkout checkout, boolean asked) {
        List<JsonObject> rates = new ArrayList<>();
        if (!requiresShipping(checkout)) {
            return rates;
        }
        if (checkout.shippingAddress == null) {
            if (asked) {
                throw invalid(422, "checkout", wrap("shipping_address", addressErrors(null, true)));
            }
            return rates;
        }
        String country = checkout.shippingAddress.get("country").getAsString();
        BigDecimal subtotal = subtotal(checkout);
        for (JsonObject rate : StoreServer.list(store.getAsJsonArray("shipping_rates"))) {
            boolean ships = false;
            for (JsonElement name : rate.getAsJsonArray("countries")) {
                ships |= name.getAsString().equalsIgnoreCase(country);
            }
            if (ships && (!rate.has("minimum_subtotal") || subtotal.compareTo(rate.get("minimum_subtotal").getAsBigDecimal()) >= 0)) {
                JsonObject out = new JsonObject();
                out.add("id", rate.get("id"));
                out.add("title", rate.get("title"));
                out.add("price", rate.get("price"));
                rates.add(out);
            }
        }
        return rates;
    }

    private static JsonObject rate(Checkout checkout) {
        for (JsonObject rate : shippingRates(checkout, false)) {
            if (rate.get("id").getAsString().equals(checkout.rateId)) {
                return rate;
            }
        }
        return null;
    }

    /** The checkout as the app reads it, with every total computed from its lines, codes, rate and gift cards. */
    private static JsonObject json(Checkout checkout) {
        if (checkout.completed != null) {
            return checkout.completed;
        }
        JsonObject out = new JsonObject();
        out.addProperty("token", checkout.token);
        out.addProperty("web_url", StoreServer.shopUrl + "/checkouts/" + checkout.token);
        out.addProperty("email", checkout.email);
        JsonArray items = new JsonArray();
        for (long[] item : checkout.items) {
            JsonObject line = StoreServer.lineItem(StoreServer.variant(item[0]), item[1]);
            line.remove("fulfillment_status");
            items.add(line);
        }
        out.add("line_items", items);
        out.add("shipping_address", checkout.shippingAddress);
        out.add("billing_address", checkout.billingAddress);
        boolean requiresShipping = requiresShipping(checkout);
        BigDecimal subtotal = subtotal(checkout);
        JsonObject rate = checkout.rateId == null ? null : rate(checkout);
        BigDecimal shipping = rate == null ? BigDecimal.ZERO : rate.get("price").getAsBigDecimal();
        BigDecimal total = subtotal.add(shipping);
        if (checkout.discountCode != null) {
            JsonObject code = discount(checkout.discountCode);
            String type = code.get("type").getAsString();
            boolean applicable = subtotal.compareTo(code.get("minimum_subtotal").getAsBigDecimal()) >= 0
                    && (!type.equals("shipping") || requiresShipping);
            BigDecimal amount = BigDecimal.ZERO;
            if (applicable) {
                BigDecimal value = code.get("value").getAsBigDecimal();
                amount = type.equals("percentage") ? subtotal.multiply(value).divide(BigDecimal.valueOf(100))
                        : type.equals("shipping") ? shipping : value.min(subtotal);
            }
            total = total.subtract(amount);
            JsonObject discount = new JsonObject();
            discount.add("code", code.get("code"));
            discount.addProperty("amount", money(amount));
            discount.addProperty("applicable", applicable);
            out.add("discount", discount);
        }
        out.add("shipping_rate", rate);
        JsonArray cards = new JsonArray();
        BigDecimal due = total;
        for (JsonObject card : checkout.giftCards) {
            BigDecimal balance = card.get("balance").getAsBigDecimal();
            BigDecimal used = balance.min(due);
            due = due.subtract(used);
            JsonObject applied = new JsonObject();
            applied.add("id", card.get("id"));
            String code = card.get("code").getAsString();
            applied.addProperty("last_characters", code.substring(code.length() - 4));
            applied.addProperty("amount_used", money(used));
            applied.addProperty("balance", money(balance.subtract(used)));
            cards.add(applied);
        }
        out.add("gift_cards", cards);
        out.addProperty("requires_shipping", requiresShipping);
        out.add("currency", store.getAsJsonObject("shop").get("currency"));
        out.addProperty("subtotal_price", money(subtotal));
        out.addProperty("total_price", money(total));
        out.addProperty("payment_due", money(due));
        return out;
    }

    private static Checkout applyGiftCard(Checkout checkout, String code) {
        JsonObject card = null;
        for (JsonObject candidate : StoreServer.list(store.getAsJsonArray("gift_cards"))) {
            if (candidate.get("code").getAsString().equalsIgnoreCase(code.trim())) {
                card = candidate;
            }
        }
        String message = card == null ? "Gift card code is invalid"
                : card.get("balance").getAsBigDecimal().signum() <= 0 ? "Gift card has no balance left"
                : checkout.giftCards.contains(card) ? "Gift card has already been applied" : null;
        if (message != null) {
            throw invalid(422, "gift_card", fieldErrors(new JsonObject(), "code", "invalid", message));
        }
        checkout.giftCards.add(card);
        return checkout;
    }

    private static Checkout removeGiftCard(Checkout checkout, long id) {
        if (!checkout.giftCards.removeIf(card -> card.get("id").getAsLong() == id)) {
            throw invalid(404, "gift_card", fieldErrors(new JsonObject(), "code", "not_found", "Gift card is not applied to this checkout"));
        }
        return checkout;
    }

    /** The card vault: checks the card's fields and keeps a session for paying with it. */
    private static JsonObject storeCard(JsonObject card) {
        JsonObject errors = new JsonObject();
        String number = text(card, "number").replaceAll("[ -]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            fieldErrors(errors, "number", "invalid", "is not a valid card number");
        }
        for (String name : new String[]{"first_name", "last_name"}) {
            if (text(card, name).trim().isEmpty()) {
                fieldErrors(errors, name, "blank", "can't be blank");
            }
        }
        int month = (int) parseId(text(card, "month"));
        int year = (int) parseId(text(card, "year"));
        year = year >= 0 && year < 100 ? year + 2000 : year;
        OffsetDateTime now = OffsetDateTime.now();
        if (month < 1 || month > 12) {
            fieldErrors(errors, "month", "invalid", "is not a valid month");
        } else if (year < now.getYear() || year == now.getYear() && month < now.getMonthValue()) {
            fieldErrors(errors, "year", "expired", "is expired");
        }
        if (!text(card, "verification_value").matches("\\d{3,4}")) {
            fieldErrors(errors, "verification_value", "invalid", "is invalid");
        }
        if (errors.size() > 0) {
            throw invalid(422, "credit_card", errors);
        }
        // No card is charged in this stub. The session keeps only the last four digits, and
        // completion only checks that the session exists and that StoreServer.cardsAccepted() is
        // true.
        String session = "session-" + UUID.randomUUID();
        cardSessions.put(session, number.substring(number.length() - 4));
        JsonObject out = new JsonObject();
        out.addProperty("id", session);
        return out;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    /**
     * Completes a checkout into an order: it needs an email, a shipping address and rate when goods
     * ship, stock for every line and, for what the gift cards don't cover, an accepted payment or a
     * manual payment mode.
     */
    private static Checkout complete(Checkout checkout, JsonObject payment) {
        JsonObject errors = new JsonObject();
        if (checkout.email == null || checkout.email.isEmpty()) {
            fieldErrors(errors, "email", "blank", "can't be blank");
        }
        if (requiresShipping(checkout)) {
            if (checkout.shippingAddress == null) {
                errors.add("shipping_address", addressErrors(null, true));
            } else if (checkout.rateId == null) {
                fieldErrors(errors, "shipping_rate_id", "blank", "can't be blank");
            }
        }
        JsonArray lineErrors = stockErrors(checkout);
        if (lineErrors != null) {
            errors.add("line_items", lineErrors);
        }
        if (errors.size() > 0) {
            throw invalid(422, "checkout", errors);
        }
        JsonObject totals = json(checkout);
        // A manual payment mode of the shop (one with payment details, such as a bank deposit) places the order unpaid.
        boolean manual = payment != null && payment.has("type") && manualPayment(payment.get("type").getAsString());
        if (totals.get("payment_due").getAsBigDecimal().signum() > 0 && !manual) {
            String type = payment == null || !payment.has("type") ? "" : payment.get("type").getAsString();
            String token = payment == null || !payment.has("token") ? "" : payment.get("token").getAsString();
            // An android_pay payment passes here with any token or none, as long as cards are
            // accepted. Shopify would process the token.
            String message = type.equals("credit_card") && !cardSessions.containsKey(token) ? "The card session is invalid"
                    : !type.equals("credit_card") && !type.equals("android_pay") ? "A payment is required"
                    : !StoreServer.cardsAccepted() ? "Your card was declined" : null;
            if (message != null) {
                throw invalid(422, "checkout", fieldErrors(new JsonObject(), "payment_gateway", "declined", message));
            }
        }
        JsonArray items = new JsonArray();
        for (long[] item : checkout.items) {
            JsonObject variant = StoreServer.variant(item[0]);
            variant.addProperty("inventory_quantity", variant.get("inventory_quantity").getAsLong() - item[1]);
            items.add(StoreServer.lineItem(variant, item[1]));
        }
        for (JsonElement used : totals.getAsJsonArray("gift_cards")) {
            JsonObject card = StoreServer.find(store.getAsJsonArray("gift_cards"), used.getAsJsonObject().get("id").getAsLong());
            card.add("balance", used.getAsJsonObject().get("balance"));
        }
        JsonObject order = StoreServer.newOrder(checkout.email, items);
        BigDecimal subtotal = totals.get("subtotal_price").getAsBigDecimal();
        BigDecimal shipping = totals.get("shipping_rate").isJsonNull() ? BigDecimal.ZERO : totals.getAsJsonObject("shipping_rate").get("price").getAsBigDecimal();
        order.add("subtotal_price", totals.get("subtotal_price"));
        order.addProperty("total_discounts", money(subtotal.add(shipping).subtract(totals.get("total_price").getAsBigDecimal())));
        order.addProperty("shipping_price", money(shipping));
        order.add("total_price", totals.get("total_price"));
        order.addProperty("financial_status", manual ? "pending" : "paid");
        order.add("shipping_address", checkout.shippingAddress);
        totals.add("order", order(order));
        checkout.completed = totals;
        return checkout;
    }

    private static boolean manualPayment(String type) {
        for (JsonObject option : StoreServer.list(store.getAsJsonObject("payment").getAsJsonArray("payment_options"))) {
            if (option.get("id").getAsString().equals(type) && option.has("details")) {
                return true;
            }
        }
        return false;
    }

    /** The web checkout page: the checkout's lines and what is due. */
    static String webPage(String token) {
        Checkout checkout = checkouts.get(token);
        if (checkout == null) {
            return null;
        }
        JsonObject totals = json(checkout);
        StringBuilder body = new StringBuilder("<ul>");
        for (JsonObject line : StoreServer.list(totals.getAsJsonArray("line_items"))) {
            body.append("<li>").append(line.get("quantity")).append(" x ").append(line.get("title").getAsString()).append("</li>");
        }
        return body.append("</ul><p>Payment due: ").append(totals.get("payment_due").getAsString()).append("</p>").toString();
    }

    /** An order as the Buy SDK reads it: its lines split into fulfilled and unfulfilled. */
    private static JsonObject order(JsonObject order) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "name", "processed_at", "total_price"}) {
            out.add(key, order.get(key));
        }
        out.addProperty("order_status_url", StoreServer.shopUrl + "/orders/" + order.get("id").getAsString());
        JsonArray fulfilled = new JsonArray();
        JsonArray unfulfilled = new JsonArray();
        for (JsonObject item : StoreServer.list(order.getAsJsonArray("line_items"))) {
            (item.get("fulfillment_status").isJsonNull() ? unfulfilled : fulfilled).add(item);
        }
        out.add("fulfilled_line_items", fulfilled);
        out.add("unfulfilled_line_items", unfulfilled);
        return out;
    }

    // ---- Customers

    private static JsonElement customers(Request r, String[] p) {
        if (p.length == 1 && r.method.equals("POST")) {
            return wrap("customer", register(r.json().getAsJsonObject("customer")));
        } else if (p.length == 2 && p[1].equals("customer_token") && r.method.equals("POST")) {
            JsonObject credentials = r.json().getAsJsonObject("token");
            JsonObject customer = customerByEmail(text(credentials, "email"));
            if (customer == null || !customer.get("password").getAsString().equals(text(credentials, "password"))) {
                throw invalid(401, "customer", fieldErrors(new JsonObject(), "base", "unidentified_customer", "Invalid email or password"));
            }
            return wrap("customer_token", newToken(customer.get("id").getAsLong()));
        } else if (p.length == 2 && p[1].equals("recover") && r.method.equals("POST")) {
            String email = text(r.json(), "email").toLowerCase();
            if (customerByEmail(email) == null) {
                throw new Reply(404, "{\"error\":\"No account uses this email\"}");
            }
            int count = recoveries.merge(email, 1, Integer::sum);
            if (count > RECOVERY_LIMIT) {
                throw new Reply(429, "{\"error\":\"exceeded_limit\"}");
            }
            return new JsonObject();
        }
        long id = parseId(p[1]);
        String token = r.header("X-Shopify-Customer-Access-Token");
        JsonObject session = token == null ? null : tokens.get(token);
        if (session == null || session.get("customer_id").getAsLong() != id
                || OffsetDateTime.parse(session.get("expires_at").getAsString()).isBefore(OffsetDateTime.now())) {
            throw new Reply(401, "{\"error\":\"Your session has expired, please log in again\"}");
        }
        JsonObject customer = StoreServer.find(store.getAsJsonArray("customers"), id);
        String route = (p.length > 2 ? p[2] : "") + (p.length > 3 ? "/" + p[3] : "") + " " + r.method;
        switch (route) {
            case " GET":
                return wrap("customer", publicCustomer(customer));
            case "customer_token DELETE":
                tokens.remove(token);
                throw new Reply(204, "");
            case "customer_token/renew PUT":
                tokens.remove(token);
                return wrap("customer_token", newToken(id));
            case "orders GET":
                JsonArray orders = new JsonArray();
                for (JsonObject order : StoreServer.list(store.getAsJsonArray("orders"))) {
                    if (!order.get("customer_id").isJsonNull() && order.get("customer_id").getAsLong() == id) {
                        orders.add(order(order));
                    }
                }
                return wrap("orders", orders);
            case "addresses GET":
                return wrap("addresses", customer.get("addresses"));
            case "addresses POST":
                JsonObject address = validAddress(r.json().getAsJsonObject("address"));
                address.addProperty("id", StoreServer.nextId());
                customer.getAsJsonArray("addresses").add(address);
                return wrap("address", keepOneDefault(customer, address));
            default:
        }
        JsonArray addresses = customer.getAsJsonArray("addresses");
        JsonObject address = p.length == 4 && p[2].equals("addresses") ? StoreServer.find(addresses, parseId(p[3])) : null;
        if (address == null) {
            throw new Reply(404, "{\"errors\":\"Not Found\"}");
        } else if (r.method.equals("PUT")) {
            JsonObject changed = validAddress(r.json().getAsJsonObject("address"));
            changed.add("id", address.get("id"));
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i) == address) {
                    addresses.set(i, changed);
                }
            }
            return wrap("address", keepOneDefault(customer, changed));
        } else if (r.method.equals("DELETE")) {
            addresses.remove(address);
            keepOneDefault(customer, null);
            throw new Reply(204, "");
        }
        throw new Reply(404, "{\"errors\":\"Not Found\"}");
    }

    private static JsonObject register(JsonObject in) {
        JsonObject errors = new JsonObject();
        String email = text(in, "email").trim();
        if (!email.matches(EMAIL)) {
            fieldErrors(errors, "email", "invalid", "is invalid");
        } else if (customerByEmail(email) != null) {
            fieldErrors(errors, "email", "taken", "has already been taken");
        }
        if (text(in, "password").length() < 5) {
            fieldErrors(errors, "password", "too_short", "is too short (minimum is 5 characters)");
        }
        if (errors.size() > 0) {
            throw invalid(422, "customer", errors);
        }
        JsonObject customer = new JsonObject();
        customer.addProperty("id", StoreServer.nextId());
        customer.addProperty("email", email);
        customer.addProperty("password", text(in, "password"));
        customer.addProperty("first_name", text(in, "first_name"));
        customer.addProperty("last_name", text(in, "last_name"));
        customer.addProperty("created_at", StoreServer.now());
        customer.add("addresses", new JsonArray());
        store.getAsJsonArray("customers").add(customer);
        return publicCustomer(customer);
    }

    private static JsonObject publicCustomer(JsonObject customer) {
        JsonObject out = customer.deepCopy();
        out.remove("password");
        out.remove("addresses");
        return out;
    }

    private static JsonObject newToken(long customerId) {
        JsonObject token = new JsonObject();
        token.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
        token.addProperty("customer_id", customerId);
        token.addProperty("expires_at", OffsetDateTime.now().plusDays(TOKEN_DAYS).withNano(0).toString());
        tokens.put(token.get("access_token").getAsString(), token);
        return token;
    }

    private static JsonObject loggedIn(Request r) {
        String token = r.header("X-Shopify-Customer-Access-Token");
        JsonObject session = token == null ? null : tokens.get(token);
        return session == null ? null : StoreServer.find(store.getAsJsonArray("customers"), session.get("customer_id").getAsLong());
    }

    static JsonObject customerByEmail(String email) {
        for (JsonObject customer : StoreServer.list(store.getAsJsonArray("customers"))) {
            if (customer.get("email").getAsString().equalsIgnoreCase(email)) {
                return customer;
            }
        }
        return null;
    }

    private static JsonObject validAddress(JsonObject address) {
        JsonObject errors = addressErrors(address, false);
        if (errors.size() > 0) {
            throw invalid(422, "address", errors);
        }
        return address.deepCopy();
    }

    /** The customer's first address is the default, and a new default takes over from the old one. */
    private static JsonObject keepOneDefault(JsonObject customer, JsonObject changed) {
        List<JsonObject> addresses = StoreServer.list(customer.getAsJsonArray("addresses"));
        boolean takesOver = changed != null && changed.has("default") && changed.get("default").getAsBoolean();
        JsonObject current = null;
        for (JsonObject address : addresses) {
            boolean isDefault = address == changed ? takesOver : !takesOver && address.has("default") && address.get("default").getAsBoolean();
            if (isDefault && current == null) {
                current = address;
            }
        }
        for (JsonObject address : addresses) {
            address.addProperty("default", address == (current != null ? current : addresses.get(0)));
        }
        return changed;
    }

    private static String text(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? "" : object.get(key).getAsString();
    }
}
