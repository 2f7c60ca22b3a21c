// Stand-in for the Shopify Buy SDK v2 BuyClient (not served). Each call goes to the shop's /api/ endpoints
// (answered here by stubs/storeserver) over HTTP with OkHttp and Gson, off the main thread, and its
// Callback runs on the main looper. A customer's access token, once logged in, goes with every call.
package com.shopify.buy.dataprovider;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.model.AccountCredentials;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Collection;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;
import com.shopify.buy.model.Order;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ShippingRate;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BuyClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String shopDomain;
    private final String apiKey;
    private final String appId;
    private final String applicationName;
    private final int maxRetries;
    private final long retryDelayMs;
    private final float backoffMultiplier;
    private volatile CustomerToken customerToken;
    private final OkHttpClient http = new OkHttpClient();
    private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    BuyClient(BuyClientBuilder builder) {
        shopDomain = builder.shopDomain;
        apiKey = builder.apiKey;
        appId = builder.appId;
        applicationName = builder.applicationName;
        customerToken = builder.customerToken;
        maxRetries = builder.maxRetries;
        retryDelayMs = builder.retryDelayMs;
        backoffMultiplier = builder.backoffMultiplier;
    }

    public String getShopDomain() {
        return shopDomain;
    }

    public CustomerToken getCustomerToken() {
        return customerToken;
    }

    // ---- Listings

    public void getCollections(int page, Callback<List<Collection>> callback) {
        run(callback, () -> read(send("GET", listings("collection") + page, null), "collection_listings", new TypeToken<List<Collection>>() {}.getType()));
    }

    public void getProducts(int page, Callback<List<Product>> callback) {
        getProducts(page, null, null, null, callback);
    }

    /** One page of a collection's products, optionally only those with all the tags, in the given sort order. */
    public void getProducts(int page, Long collectionId, Set<String> tags, String sortOrder, Callback<List<Product>> callback) {
        String query = listings("product") + page + (collectionId == null ? "" : "&collection_id=" + collectionId)
                + (tags == null ? "" : "&tags=" + String.join(",", tags)) + (sortOrder == null ? "" : "&sort_order=" + sortOrder);
        run(callback, () -> products(query));
    }

    public void getProducts(List<Long> productIds, Callback<List<Product>> callback) {
        StringBuilder ids = new StringBuilder();
        for (Long id : productIds) {
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        run(callback, () -> products(listings("product") + "1&limit=250&product_ids=" + ids));
    }

    public void getProduct(Long productId, Callback<Product> callback) {
        run(callback, () -> {
            List<Product> products = products(listings("product") + "1&product_ids=" + productId);
            return products.isEmpty() ? null : products.get(0);
        });
    }

    private String listings(String kind) {
        return "/api/apps/" + appId + "/" + kind + "_listings.json?page=";
    }

    private List<Product> products(String path) throws BuyClientError {
        return read(send("GET", path, null), "product_listings", new TypeToken<List<Product>>() {}.getType());
    }

    // ---- Checkouts

    public void createCheckout(Checkout checkout, Callback<Checkout> callback) {
        run(callback, () -> checkout(send("POST", "/api/checkouts.json", wrap("checkout", checkout))));
    }

    public void updateCheckout(Checkout checkout, Callback<Checkout> callback) {
        run(callback, () -> checkout(send("PATCH", checkoutPath(checkout.getToken()), wrap("checkout", checkout))));
    }

    public void getCheckout(String checkoutToken, Callback<Checkout> callback) {
        run(callback, () -> checkout(send("GET", checkoutPath(checkoutToken), null)));
    }

    public void getShippingRates(String checkoutToken, Callback<List<ShippingRate>> callback) {
        run(callback, () -> read(send("GET", checkoutPath(checkoutToken + "/shipping_rates"), null), "shipping_rates",
                new TypeToken<List<ShippingRate>>() {}.getType()));
    }

    public void applyGiftCard(String giftCardCode, Checkout checkout, Callback<Checkout> callback) {
        JsonObject giftCard = new JsonObject();
        giftCard.addProperty("code", giftCardCode);
        run(callback, () -> checkout(send("POST", checkoutPath(checkout.getToken() + "/gift_cards"), wrap("gift_card", giftCard))));
    }

    public void removeGiftCard(Long giftCardId, Checkout checkout, Callback<Checkout> callback) {
        run(callback, () -> checkout(send("DELETE", checkoutPath(checkout.getToken() + "/gift_cards/" + giftCardId), null)));
    }

    /** Hands the card to the shop's card vault; the token pays the checkout in completeCheckout. */
    public void storeCreditCard(CreditCard card, Checkout checkout, Callback<PaymentToken> callback) {
        run(callback, () -> new PaymentToken("credit_card",
                send("POST", checkoutPath(checkout.getToken() + "/sessions"), wrap("credit_card", card)).getAsJsonObject().get("id").getAsString()));
    }

    public void completeCheckout(PaymentToken paymentToken, String checkoutToken, Callback<Checkout> callback) {
        run(callback, () -> checkout(send("POST", checkoutPath(checkoutToken + "/complete"), wrap("payment_token", paymentToken))));
    }

    private static String checkoutPath(String rest) {
        return "/api/checkouts/" + rest + ".json";
    }

    private Checkout checkout(JsonElement response) {
        return gson.fromJson(response.getAsJsonObject().get("checkout"), Checkout.class);
    }

    // ---- Customers

    /** Creates the account and logs it in, so the new customer's token is held afterwards. */
    public void createCustomer(AccountCredentials credentials, Callback<Customer> callback) {
        run(callback, () -> {
            Customer customer = gson.fromJson(send("POST", "/api/customers.json", wrap("customer", credentials)).getAsJsonObject().get("customer"), Customer.class);
            logIn(credentials);
            return customer;
        });
    }

    public void loginCustomer(AccountCredentials credentials, Callback<Customer> callback) {
        run(callback, () -> {
            logIn(credentials);
            return customer();
        });
    }

    private void logIn(AccountCredentials credentials) throws BuyClientError {
        customerToken = gson.fromJson(send("POST", "/api/customers/customer_token.json", wrap("token", credentials))
                .getAsJsonObject().get("customer_token"), CustomerToken.class);
    }

    public void logoutCustomer(Callback<Void> callback) {
        run(callback, () -> {
            send("DELETE", customerPath("/customer_token"), null);
            customerToken = null;
            return null;
        });
    }

    public void renewCustomer(Callback<CustomerToken> callback) {
        run(callback, () -> customerToken = gson.fromJson(send("PUT", customerPath("/customer_token/renew"), new JsonObject())
                .getAsJsonObject().get("customer_token"), CustomerToken.class));
    }

    public void recoverPassword(String email, Callback<Void> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        run(callback, () -> {
            send("POST", "/api/customers/recover.json", body);
            return null;
        });
    }

    public void getCustomer(Callback<Customer> callback) {
        run(callback, this::customer);
    }

    private Customer customer() throws BuyClientError {
        return gson.fromJson(send("GET", customerPath(""), null).getAsJsonObject().get("customer"), Customer.class);
    }

    public void getOrders(Callback<List<Order>> callback) {
        run(callback, () -> read(send("GET", customerPath("/orders"), null), "orders", new TypeToken<List<Order>>() {}.getType()));
    }

    public void getAddresses(Callback<List<Address>> callback) {
        run(callback, () -> read(send("GET", customerPath("/addresses"), null), "addresses", new TypeToken<List<Address>>() {}.getType()));
    }

    public void createAddress(Address address, Callback<Address> callback) {
        run(callback, () -> address(send("POST", customerPath("/addresses"), wrap("address", address))));
    }

    public void updateAddress(Address address, Callback<Address> callback) {
        run(callback, () -> address(send("PUT", customerPath("/addresses/" + address.getId()), wrap("address", address))));
    }

    public void deleteAddress(Long addressId, Callback<Void> callback) {
        run(callback, () -> {
            send("DELETE", customerPath("/addresses/" + addressId), null);
            return null;
        });
    }

    private Address address(JsonElement response) {
        return gson.fromJson(response.getAsJsonObject().get("address"), Address.class);
    }

    /** The logged-in customer's path; without a token the shop refuses the call. */
    private String customerPath(String rest) {
        CustomerToken token = customerToken;
        return "/api/customers/" + (token == null ? "none" : token.getCustomerId()) + rest + ".json";
    }

    // ---- HTTP

    private interface Work<T> {
        T run() throws BuyClientError;
    }

    /** Does the work on a background thread and hands its result or error to the callback on the main looper. */
    private <T> void run(Callback<T> callback, Work<T> work) {
        Thread thread = new Thread(() -> {
            try {
                T result = work.run();
                mainThread.post(() -> callback.success(result));
            } catch (BuyClientError error) {
                mainThread.post(() -> callback.failure(error));
            } catch (RuntimeException e) {
                BuyClientError error = new BuyClientError(BuyClientError.ERROR_TYPE_UNKNOWN, null, e);
                mainThread.post(() -> callback.failure(error));
            }
        }, "BuyClient");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends one request, retrying by the retry policy while the shop can't be reached. */
    private JsonElement send(String method, String path, Object body) throws BuyClientError {
        // The request goes to the shop domain over plain http, whereas the Buy SDK's own BuyClient
        // reaches the shop over https.
        Request.Builder request = new Request.Builder().url("http://" + shopDomain + path)
                .header("X-Shopify-Storefront-Access-Token", String.valueOf(apiKey))
                .header("User-Agent", String.valueOf(applicationName))
                .method(method, body == null ? null : RequestBody.create(JSON, gson.toJson(body)));
        CustomerToken token = customerToken;
        if (token != null) {
            request.header("X-Shopify-Customer-Access-Token", token.getAccessToken());
        }
        long delay = retryDelayMs;
        for (int attempt = 0; ; attempt++) {
            try (Response response = http.newCall(request.build()).execute()) {
                String text = response.body().string();
                if (!response.isSuccessful()) {
                    throw new BuyClientError(BuyClientError.ERROR_TYPE_HTTP, text, null);
                }
                return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            } catch (IOException e) {
                if (attempt >= maxRetries) {
                    throw new BuyClientError(BuyClientError.ERROR_TYPE_NETWORK, null, e);
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException interrupted) {
                    throw new BuyClientError(BuyClientError.ERROR_TYPE_NETWORK, null, interrupted);
                }
                delay = (long) (delay * backoffMultiplier);
            }
        }
    }

    private <T> T read(JsonElement response, String key, Type type) {
        return gson.fromJson(response.getAsJsonObject().get(key), type);
    }

    private static Object wrap(String key, Object value) {
        return Collections.singletonMap(key, value);
    }
}
