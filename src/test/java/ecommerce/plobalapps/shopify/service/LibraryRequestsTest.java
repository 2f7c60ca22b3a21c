/*
 * Exercises RequestService's other request codes end to end. Each test binds a new service and
 * sends Messages whose bundles are built from key and value pairs. Every reply lands on one
 * main-looper handler and goes into a shared list. send records the list size before posting and
 * waits for the reply at that index, so several requests in one test read their replies in order.
 * post alone is used where a request gets two replies or where the check watches stored state
 * instead of a reply. Customer tests register a fresh email each time and read the logged-in state
 * back through Utility.
 */
package ecommerce.plobalapps.shopify.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.shopify.buy.model.Address;
import com.shopify.buy.model.Order;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.Utility;
import plobalapps.android.baselib.model.FormModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.CategoryCache;
import storeserver.StoreServer;

/** The library's requests that no screen sends yet, sent to the service and answered by the store server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRequestsTest {

    /**
     * Holds every reply of the current test in arrival order. An index into it pairs a request
     * with its reply.
     */
    private final List<Message> replies = new ArrayList<>();
    private Context context;
    private Messenger service;
    private Messenger replyTo;

    @BeforeClass
    public static void startStore() {
        // Started once for all tests in the class.
        StoreServer.start();
    }

    @Before
    public void bind() {
        context = RuntimeEnvironment.getApplication();
        // new Messenger(IBinder) needs onBind to return a Messenger's binder, so requests reach
        // the service as they would from a bound screen.
        service = new Messenger(Robolectric.buildService(RequestService.class).create().get().onBind(new Intent()));
        replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        });
    }

    /** Sends the request with its key and value pairs as a screen would, and returns the reply. */
    private Message send(int what, Object... keysAndValues) throws Exception {
        // The index is taken before posting, so a reply that arrives quickly is not missed.
        int seen = replies.size();
        post(what, keysAndValues);
        return reply(seen);
    }

    private void post(int what, Object... keysAndValues) throws Exception {
        Bundle data = new Bundle();
        // Pairs are read two at a time. An Integer key is a string resource id and is replaced by
        // its text; any other key is used as is. Each value must be Serializable. For example,
        // send(8, R.string.email, email) puts the email under the email resource's text.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object key = keysAndValues[i];
            data.putSerializable(key instanceof Integer ? text((Integer) key) : (String) key, (Serializable) keysAndValues[i + 1]);
        }
        // A Message with no target and only what set. replyTo tells the service where to answer.
        Message message = Message.obtain(null, what);
        message.setData(data);
        message.replyTo = replyTo;
        service.send(message);
    }

    private Message reply(int index) throws Exception {
        // If the reply never came, get throws once the wait runs out.
        await(() -> replies.size() > index);
        return replies.get(index);
    }

    private void await(BooleanSupplier done) throws Exception {
        // Idles the main looper so queued replies are handled, up to 1000 rounds of 10 ms (about
        // 10 s). When time runs out it returns without failing and leaves the caller's check to
        // fail.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String text(int id) {
        return context.getString(id);
    }

    private static String freshEmail() {
        // nanoTime makes each address unique within a run, so registering does not hit an email
        // that is already taken.
        return "shopper" + System.nanoTime() + "@example.com";
    }

    /**
     * Builds registration form fields by id, in order: name, lastName, email and password.
     */
    private static ArrayList<FormModel> form(String email, String password) {
        ArrayList<FormModel> form = new ArrayList<>();
        for (String[] field : new String[][]{{"name", "Ada"}, {"lastName", "Byron"}, {"email", email}, {"password", password}}) {
            FormModel model = new FormModel();
            model.setId(field[0]);
            model.setValue(field[1]);
            form.add(model);
        }
        return form;
    }

    /** Registers a new customer, who is logged in afterwards. */
    private String register() throws Exception {
        String email = freshEmail();
        // Request 14 registers, with the form sent under the list resource's key.
        Bundle reply = send(14, R.string.list, form(email, "secret1")).getData();
        assertEquals(text(R.string.register_success), reply.getString(text(R.string.message)));
        return email;
    }

    /**
     * Builds a one-line cart with only the product id, variant id and quantity set.
     */
    private static ArrayList<ShoppingCartItem> cart(String productId, String variantId, int quantity) {
        ProductModel product = new ProductModel();
        product.setProduct_id(productId);
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(product);
        item.setVariant_id(variantId);
        item.setQuantity(quantity);
        ArrayList<ShoppingCartItem> cart = new ArrayList<>();
        cart.add(item);
        return cart;
    }

    @Test
    public void registeredCustomerIsFetchedLogsOutAndBackIn() throws Exception {
        String email = register();
        Utility user = Utility.getInstance(context);
        assertEquals(email, user.getUserDetailsByKey("EMAIL"));
        // Request 49 returns the customer's details as a JSON string.
        Message customer = send(49);
        assertEquals(49, customer.what);
        assertEquals(email, new JSONObject(customer.getData().getString(text(R.string.customer_details))).getString("email"));

        // Request 27 logs out. The default of true means a missing key fails the check instead of
        // passing.
        assertFalse(send(27).getData().getBoolean(text(R.string.is_user_loged_in), true));
        assertFalse(user.IsUserLoggedIn());

        // Request 8 logs in with the password used at registration.
        Bundle login = send(8, R.string.email, email, R.string.password, "secret1").getData();
        assertEquals(text(R.string.login_success), login.getString(text(R.string.message)));
        assertTrue(user.IsUserLoggedIn());
    }

    @Test
    public void wrongPasswordAndTakenEmailAreRefused() throws Exception {
        Bundle login = send(8, R.string.email, "alice@example.com", R.string.password, "wrong").getData();
        assertFalse(login.getBoolean("REQUEST_STATUS"));
        assertEquals(text(R.string.email_password_error), login.getString(text(R.string.message)));

        // Registering an email the server already has fails, and the reply carries the server's
        // own error text.
        Bundle register = send(14, R.string.list, form("alice@example.com", "secret1")).getData();
        assertFalse(register.getBoolean("REQUEST_STATUS"));
        assertEquals("Email has already been taken", register.getString(text(R.string.message)));
    }

    @Test
    public void passwordRecoveryAnswersKnownAndUnknownEmails() throws Exception {
        String email = register();
        // Request 28 answers a known email with the reset-sent message and a fresh unknown email
        // with the invalid-account message.
        assertEquals(text(R.string.msg_forgot_pass_api_success), send(28, R.string.email, email).getData().getString(text(R.string.message)));
        assertEquals(text(R.string.msg_reset_password_invalid_account),
                send(28, R.string.email, freshEmail()).getData().getString(text(R.string.message)));
    }

    @Test
    public void tokenIsRenewedOnceDue() throws Exception {
        register();
        Utility user = Utility.getInstance(context);
        String token = user.getUserDetailsByKey("CUSTOMERTOKEN");
        // A renew_days of 30 makes the token due, so request 29 replaces it. post is used because
        // the check watches the stored token, not a reply.
        user.storeUserDetailsByKeyValuePair("renew_days", "30");
        post(29);
        await(() -> !token.equals(user.getUserDetailsByKey("CUSTOMERTOKEN")));
        assertNotEquals(token, user.getUserDetailsByKey("CUSTOMERTOKEN"));
        assertTrue(user.IsUserLoggedIn());
    }

    @Test
    public void customerAccountSettingIsTheShops() throws Exception {
        Message reply = send(42);
        assertEquals(42, reply.what);
        assertEquals("optional", reply.getData().getString("TAG"));
    }

    @Test
    public void cartIsValidatedCheckedOutAndFoundUnpaid() throws Exception {
        // Request 30 validates the cart and reports it as the string "true". Request 31 creates
        // the checkout and says shipping is needed. Request 32 reads the payment result, which is
        // a failure because nothing was paid.
        assertEquals("true", send(30, R.string.list, cart("1001", "2001", 1)).getData().getString(text(R.string.cartValid)));
        Bundle checkout = send(31).getData();
        assertTrue(checkout.getBoolean("REQUEST_STATUS"));
        assertTrue(checkout.getBoolean(text(R.string.shipping_charge_req)));
        JSONObject result = new JSONObject(send(32).getData().getString(text(R.string.config)));
        assertEquals(text(R.string.title_payment_fail), result.getString(text(R.string.title)));
    }

    @Test
    public void emptyCartAndOutOfStockLinesAreRefused() throws Exception {
        Bundle empty = send(30, R.string.list, new ArrayList<ShoppingCartItem>()).getData();
        assertFalse(empty.getBoolean("REQUEST_STATUS"));
        assertEquals(text(R.string.cart_valiaton_failed), empty.getString(text(R.string.message)));

        // Quantity 99 passes validation, but the checkout fails with the server's stock message (5
        // left) and a checkout-failure key.
        assertTrue(send(30, R.string.list, cart("1001", "2001", 99)).getData().getBoolean("REQUEST_STATUS"));
        Bundle checkout = send(31).getData();
        assertFalse(checkout.getBoolean("REQUEST_STATUS"));
        assertEquals("Only 5 left in stock. " + text(R.string.please_try_again), checkout.getString(text(R.string.message)));
        assertTrue(checkout.containsKey(text(R.string.tag_checkout_failure)));
    }

    @Test
    public void wishListKeepsOnlyProductsTheShopHas() throws Exception {
        ArrayList<WishListItem> wishList = new ArrayList<>();
        // Product 1004 exists on the shop and 999999 does not. Each item carries product JSON
        // holding only its id, and request 33 returns just the existing one, filled in and marked
        // available.
        for (String id : new String[]{"1004", "999999"}) {
            WishListItem item = new WishListItem();
            item.setProduct(cart(id, "", 1).get(0).getProduct());
            item.getProduct().setJsonObject("{\"id\":" + id + "}");
            wishList.add(item);
        }
        ArrayList<WishListItem> found = (ArrayList<WishListItem>) send(33, R.string.list, wishList).getData().getSerializable("list");
        assertEquals(1, found.size());
        assertEquals("Summer Dress", found.get(0).getProduct().getTitle());
        assertTrue(found.get(0).isAvailable_onStore());
    }

    @Test
    public void barcodeFindsItsProductOrNothing() throws Exception {
        // Request 57 looks up a barcode. A match comes back under the list key, and an unknown
        // code fails.
        Message found = send(57, R.string.keywords, "4006381333937");
        assertEquals(57, found.what);
        assertEquals("Denim Jeans", ((ProductModel) found.getData().getSerializable(text(R.string.list))).getTitle());
        assertFalse(send(57, R.string.keywords, "1234567890123").getData().getBoolean("REQUEST_STATUS"));
    }

    @Test
    public void shopDataIsKept() throws Exception {
        Message reply = send(36);
        // Request 36 answers with code 9 and keeps the shop's currency in the package's
        // preferences.
        assertEquals(9, reply.what);
        assertTrue(reply.getData().getBoolean("REQUEST_STATUS"));
        assertEquals("USD", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("shop_currency", ""));
    }

    @Test
    public void onlyPublishedPagesCome() throws Exception {
        // Request 11 returns the pages as JSON in TAG. Two published pages come back, with
        // absolute urls.
        JSONArray pages = new JSONArray(send(11).getData().getString("TAG"));
        assertEquals(2, pages.length());
        assertEquals("About us", pages.getJSONObject(0).getString("title"));
        assertEquals("http://127.0.0.1:8765/pages/about-us", pages.getJSONObject(0).getString("url"));
    }

    @Test
    public void scannedProductIsOrderedAndItsCaptureDeclined() throws Exception {
        // Scans a product first, then registers, so the order is placed as that customer.
        ProductModel tee = (ProductModel) send(57, R.string.keywords, "4006381333934").getData().getSerializable(text(R.string.list));
        register();
        CategoryCache cache = CategoryCache.getInstance(context);
        Address address = new Address();
        address.setAddress1("1 Main St");
        address.setCity("Austin");
        address.setCountry("United States");
        address.setZip("73301");
        // Request 37 builds the order from the cart and shipping address held in the cache.
        cache.setAddress(address);
        ArrayList<ShoppingCartItem> cart = cart("1002", "2005", 2);
        cart.get(0).setProduct(tee);
        cart.get(0).setVariantIndex(1);
        cache.getCartItems().addAll(cart);
        // The cart lives in the shared cache, so finally clears it even if an assert fails.
        try {
            Message order = send(37);
            // The reply to 37 comes back as code 4.
            assertEquals(4, order.what);
            assertTrue(order.getData().getBoolean("REQUEST_STATUS"));
            // Filed under the customer's email, with the cart's variant (Black, not the first, White).
            List<Order> orders = (List<Order>) send(48).getData().getSerializable(text(R.string.order_history));
            assertEquals(1, orders.size());
            assertEquals(Long.valueOf(2005), orders.get(0).getUnfulfilledLineItems().get(0).getVariantId());
        } finally {
            cache.getCartItems().clear();
        }
        // Request 5 tries to capture the payment and gets "failure" in ID.
        Message capture = send(5);
        assertEquals(5, capture.what);
        assertEquals("failure", capture.getData().getString("ID"));
    }

    @Test
    public void bannersAndPromosComeFromTheHomePageAndCollections() throws Exception {
        // Request 2 gets two replies, banners as 2 and then promos as 3, so both indexes come from
        // one size count.
        int seen = replies.size();
        post(2);
        Message banners = reply(seen);
        assertEquals(2, banners.what);
        assertTrue(banners.getData().getBoolean("REQUEST_STATUS"));
        Message promos = reply(seen + 1);
        assertEquals(3, promos.what);
        assertTrue(promos.getData().getBoolean("REQUEST_STATUS"));
        assertTrue(send(1).getData().getBoolean("REQUEST_STATUS"));
        assertTrue(send(6).getData().getBoolean("REQUEST_STATUS"));
    }

    @Test
    public void collectionPageComesFromTheStorefront() throws Exception {
        // Request 21 takes the collection id under the plain key ID; collection 203 holds three
        // products.
        ArrayList<ProductModel> accessories = (ArrayList<ProductModel>) send(21, "ID", "203").getData().getSerializable(text(R.string.product_list));
        assertEquals(3, accessories.size());
    }
}
