/*
 * Covers a guest's address screens, where addresses are kept on the device under the guest's
 * email. The tests cover the empty list and the add, edit and remove cycle, and the form's
 * countries, states and required fields. They also cover a checkout that skips shipping, and stock
 * failures before and during shipping that send the guest back to the cart. The last tests cover
 * the address manager mode and a lost network.
 */
package nornerio.android.app.activities;

import static nornerio.android.app.activities.AddressFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.shopify.buy.model.Checkout;

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import nornerio.android.app.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import phone.Phone;

/** A guest's addresses, kept on the device under the guest's email. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class GuestAddressesTest {

    private static final String GUEST = "guest@example.com";

    @Before
    public void setUp() throws Exception {
        // Each test has a new application, so the server, settings and SDK client are set up again
        // before it.
        start();
    }

    @Test
    public void aGuestWithNoAddressIsAskedForOneThenAddsEditsAndRemovesIt() throws Exception {
        ActivityController<MyAddressesActivity> controller = start(MyAddressesActivity.class, myAddresses(GUEST));
        Activity list = controller.get();
        assertTrue(Phone.texts(list).contains("No addresses yet"));
        list.findViewById(R.id.my_addresses_confirm_button).performClick();
        // With no address, confirm shows a toast instead of starting checkout.
        assertEquals("Please add an address", ShadowToast.getTextOfLatestToast());

        list.findViewById(R.id.my_addresses_add_address_view).performClick();
        // Country index 1 is Canada, as the form test shows; no state is picked, so the row is
        // expected to show the first Canadian state.
        fillAndSave(next(list, EditAddressActivity.class).get(), "Gina", "5 Guest Ave", "Toronto", "M5H 1A1", 1);
        back(controller);
        // The name line is the first name, a space and the empty last name, hence the trailing
        // space; city and zip share a line.
        assertTrue(Phone.texts(list).toString(), Phone.texts(list).containsAll(List.of("Gina ", "5 Guest Ave", "Toronto - M5H 1A1", "Ontario", "Canada")));

        // The guest has one address, so it is row 0 for both the edit and the removal.
        tapRow(list, 0, R.id.myaddresses_item_row_edit_view);
        fillAndSave(next(list, EditAddressActivity.class).get(), "Gina", "6 Moved St", "Toronto", "M5H 1A1", 1);
        back(controller);
        assertTrue(Phone.texts(list).contains("6 Moved St"));

        tapRow(list, 0, R.id.myaddresses_item_row_remove_view);
        answerDialog(YES);
        // Removing the only address brings back the empty-list text.
        assertTrue(Phone.texts(list).contains("No addresses yet"));
    }

    @Test
    public void theFormOffersTheShopsCountriesAndAsksForTheEmptyFields() throws Exception {
        // A form opened with just a guest email starts blank, as for a new address.
        Intent intent = new Intent(app, EditAddressActivity.class).putExtra(app.getString(R.string.guest_email), GUEST);
        Activity form = start(EditAddressActivity.class, intent).get();
        Spinner countries = form.findViewById(R.id.edit_address_country_spinner);
        Spinner states = form.findViewById(R.id.edit_address_state_spinner);
        assertEquals(List.of("United States", "Canada", "Germany"), List.of(countries.getItemAtPosition(0), countries.getItemAtPosition(1), countries.getItemAtPosition(2)));
        countries.setSelection(1);
        Phone.settle();
        // Picking Canada loads its states, with Quebec second.
        assertEquals("Quebec", states.getItemAtPosition(1));
        countries.setSelection(2);
        Phone.settle();
        // Germany has no states, so the state spinner is hidden.
        assertFalse(states.isShown());

        form.findViewById(R.id.edit_address_save_button).performClick();
        // Save marks only the first empty field, so the address error shows only after a first
        // name is typed.
        assertEquals("Please enter a first name", ((EditText) form.findViewById(R.id.edit_address_first_name)).getError().toString());
        ((EditText) form.findViewById(R.id.edit_address_first_name)).setText("Gina");
        form.findViewById(R.id.edit_address_save_button).performClick();
        assertEquals("Please enter the address", ((EditText) form.findViewById(R.id.edit_address_address1)).getError().toString());
        // With a field still empty, the form stays open.
        assertFalse(form.isFinishing());
    }

    @Test
    public void aGuestCartThatNeedsNoShippingGoesStraightToPayment() throws Exception {
        savedGuestAddress(GUEST);
        // This product and variant need no shipping, so confirm opens payment at once, keeping the
        // buy-now flag false as the intent gave it.
        cart(1008, 2015, 1);
        Activity list = start(MyAddressesActivity.class, myAddresses(GUEST)).get();
        list.findViewById(R.id.my_addresses_confirm_button).performClick();
        Phone.settle();
        Intent payment = shadowOf(list).getNextStartedActivity();
        assertEquals("nornerio.android.app.activities.PaymentOptionsActivity", payment.getComponent().getClassName());
        assertFalse(payment.getBooleanExtra(list.getString(R.string.tag_is_from_buy_now), true));
    }

    @Test
    public void aCheckoutThatFailsOnStockReturnsTheInvalidItemsToTheCart() throws Exception {
        savedGuestAddress(GUEST);
        // Ninety-nine tees are more than the store holds, so checkout fails and a dialog offers to
        // return to the cart.
        cart(1002, 2004, 99);
        Activity list = start(MyAddressesActivity.class, myAddresses(GUEST)).get();
        list.findViewById(R.id.my_addresses_confirm_button).performClick();
        Phone.settle();
        answerDialog(YES);
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertTrue(result.getBooleanExtra(list.getString(R.string.tag_checkout_failure), false));
        assertEquals("false", result.getStringExtra(list.getString(R.string.cartValid)));
        // The result marks the cart invalid and lists one entry, the single cart line that was
        // asked for.
        assertEquals(1, ((ArrayList<?>) result.getSerializableExtra(list.getString(R.string.validate_list))).size());
    }

    @Test
    public void aCheckoutFailureWhileSettingShippingReturnsThroughMyAddresses() throws Exception {
        savedGuestAddress(GUEST);
        cart(1002, 2004, 1);
        Activity list = start(MyAddressesActivity.class, myAddresses(GUEST)).get();
        list.findViewById(R.id.my_addresses_confirm_button).performClick();
        Phone.settle();
        // With a stocked cart, the list goes to shipping first.
        Activity shipping = next(list, ShippingChargesActivity.class).get();

        // Meanwhile the cart asks for more than is in stock.
        cart(1002, 2004, 99);
        // Swaps in a checkout built from the enlarged cart but keeping the old token, so setting
        // the rate updates the same checkout and it now fails on stock.
        SDKUtility sdk = SDKUtility.getInstance(app);
        Checkout changed = new Checkout(SDKUtility.cart);
        changed.setToken(sdk.getCheckout().getToken());
        sdk.setCheckout(changed);
        ((ListView) shipping.findViewById(R.id.shipping_charges_listview)).setItemChecked(0, true);
        shipping.findViewById(R.id.shipping_charges_confirm_button).performClick();
        Phone.settle();
        assertTrue(shipping.isFinishing());

        // The shipping screen's failure result is handed back to the list, which then finishes
        // with the failure flag for the cart.
        shadowOf(list).callOnActivityResult(305, Activity.RESULT_OK, shadowOf(shipping).getResultIntent());
        assertTrue(list.isFinishing());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra(list.getString(R.string.tag_checkout_failure), false));
    }

    @Test
    public void asAnAddressManagerThereIsNothingToConfirm() throws Exception {
        savedGuestAddress(GUEST);
        Intent intent = myAddresses(GUEST);
        // The favorite extra opens the list for managing addresses rather than for checkout.
        intent.putExtra(app.getString(R.string.favorite), true);
        Activity list = start(MyAddressesActivity.class, intent).get();
        assertTrue(Phone.texts(list).contains("5 Guest Ave"));
        assertFalse(list.findViewById(R.id.my_addresses_confirm_button).isShown());
        // In that mode neither the confirm button nor a row's selection mark is shown.
        assertFalse(list.findViewById(R.id.myaddresses_item_row_address_selected).isShown());
    }

    @Test
    public void withoutANetworkCheckoutDoesNotStart() throws Exception {
        savedGuestAddress(GUEST);
        Activity list = start(MyAddressesActivity.class, myAddresses(GUEST)).get();
        // With no active network, confirm shows the connection toast and starts no screen.
        shadowOf((ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.findViewById(R.id.my_addresses_confirm_button).performClick();
        assertEquals(app.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(list).getNextStartedActivity() == null);
    }
}
