package nornerio.android.app.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.request.CartValidator;
import ecommerce.plobalapps.shopify.request.LoginHandler;
import ecommerce.plobalapps.shopify.store.AddressStore;
import nornerio.android.app.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import phone.Phone;
import plobalapps.android.baselib.model.AddressModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import storeserver.StoreServer;

/** The steps the address tests take: a cart and a customer as the other screens leave them, and the user's taps. */
class AddressFlow {

    /**
     * Set by start(), and every other helper reads it, so start() must run first in each test.
     */
    static Context app;

    /**
     * What the app's start leaves: the store server, the settings and the Buy SDK client. Each test
     * has a new application, so the SDK's singleton, which keeps the first one, starts again.
     */
    static void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StoreServer.start();
        AppConfig.load(app);
        // Clears the private static field by reflection. Renaming the field makes this throw
        // NoSuchFieldException.
        Field instance = SDKUtility.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Comes after the reset, so the client is built for this test's application.
        SDKUtility.getInstance(app).initializeBuyClient();
    }

    /** The cart as the cart screen leaves it: its items in CategoryCache, validated into the SDK's cart. */
    static void cart(long productId, long variantId, int quantity) throws Exception {
        ProductModel product = new ProductModel();
        product.setProduct_id(String.valueOf(productId));
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(product);
        item.setVariant_id(String.valueOf(variantId));
        item.setQuantity(quantity);
        // The cache's own list is cleared and filled in place, so the validator and later screens
        // see the same list.
        ArrayList<ShoppingCartItem> items = CategoryCache.getInstance(app).getCartItems();
        items.clear();
        items.add(item);
        // Replies go to a handler that drops them. The result is read from the SDK and the cache
        // instead.
        new CartValidator(30, ignored(), app, items).validateCart();
        // Lets the validation's callbacks run before the test goes on.
        Phone.settle();
    }

    private static Messenger ignored() {
        // A Handler with no handleMessage, so every reply sent to it is dropped.
        return new Messenger(new Handler(Looper.getMainLooper()));
    }

    /** An address a guest saved on the device before. */
    static void savedGuestAddress(String email) {
        AddressModel address = new AddressModel();
        address.setUser_id(email);
        address.setFirst_name("Gina");
        address.setAddress1("5 Guest Ave");
        address.setCity("Austin");
        address.setState("Texas");
        address.setCountry("United States");
        address.setPincode("73301");
        // Stored on the device under the email, the way guest addresses are kept.
        new AddressStore(app).addAddress(address);
    }

    static void login() throws Exception {
        // Logs in with fixed credentials. The reply is dropped, and settling lets the login
        // finish.
        new LoginHandler(8, ignored(), app, "alice@example.com", "secret123").login();
        Phone.settle();
    }

    /** The intent the cart starts MyAddressesActivity with. */
    static Intent myAddresses(String guestEmail) {
        Intent intent = new Intent(app, MyAddressesActivity.class);
        // The later screens pass this 54 on to payment.
        intent.putExtra("payment_amount", 54f);
        intent.putExtra(app.getString(R.string.tag_is_from_buy_now), false);
        // A null email means a logged-in customer. Any email makes it a guest checkout.
        intent.putExtra(app.getString(R.string.is_guest_login), guestEmail != null);
        intent.putExtra(app.getString(R.string.guest_email), guestEmail);
        return intent;
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) throws Exception {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Phone.settle();
        return controller;
    }

    /** Opens the next screen the activity started, as Android would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        // Takes the next started intent off the queue. If nothing was started, this is null and
        // the next line throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        return start(type, intent);
    }

    /** Fills the form (first name, address, city, zip), picks the country and saves. */
    static void fillAndSave(Activity form, String firstName, String address, String city, String zip, int country) throws Exception {
        ((EditText) form.findViewById(R.id.edit_address_first_name)).setText(firstName);
        ((EditText) form.findViewById(R.id.edit_address_address1)).setText(address);
        ((EditText) form.findViewById(R.id.edit_address_city)).setText(city);
        ((EditText) form.findViewById(R.id.edit_address_zip)).setText(zip);
        ((android.widget.Spinner) form.findViewById(R.id.edit_address_country_spinner)).setSelection(country);
        // Settles after the country selection so its listeners run before the save.
        Phone.settle();
        form.findViewById(R.id.edit_address_save_button).performClick();
        Phone.settle();
    }

    /** Back on the list: it reloads on resume. */
    static void back(ActivityController<MyAddressesActivity> list) throws Exception {
        // Pausing and resuming replays the return from the form.
        list.pause().resume();
        Phone.settle();
    }

    /**
     * getChildAt counts only the rows on screen, so the row must be visible. The tall screen
     * qualifiers keep the rows in view.
     */
    static void tapRow(Activity list, int row, int button) throws Exception {
        ((ListView) list.findViewById(R.id.myaddresses_listview)).getChildAt(row).findViewById(button).performClick();
        Phone.settle();
    }

    static void answerDialog(int button) throws Exception {
        // Presses the given button on the most recent dialog. With no dialog shown, this throws
        // NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Phone.settle();
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE;
}
