/*
 * Walks a signed-in customer through the address screens. With a stocked cart, the customer
 * confirms the default address, must pick a shipping rate, and then reaches payment. A cart that
 * needs no shipping goes straight to payment. Without a cart, the customer adds, edits and removes
 * an address. Each test sets up the server, the cart and the login in that order before opening
 * the list.
 */
package nornerio.android.app.activities;

import static nornerio.android.app.activities.AddressFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import nornerio.android.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import phone.Phone;

/** A logged-in customer's addresses, kept in the account on the store server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AccountAddressesTest {

    @Test
    public void theDefaultAddressIsPreselectedAndCheckoutGoesThroughShippingToPayment() throws Exception {
        start();
        cart(1002, 2004, 1);
        login();
        Activity list = start(MyAddressesActivity.class, myAddresses(null)).get();
        List<String> texts = Phone.texts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("Alice Moreau", "12 Market St, Apt 4", "San Francisco - 94103", "Edit", "Remove")));

        // Confirming without tapping a row works only because the default address is already
        // selected.
        list.findViewById(R.id.my_addresses_confirm_button).performClick();
        Phone.settle();
        Activity shipping = next(list, ShippingChargesActivity.class).get();
        ListView rates = shipping.findViewById(R.id.shipping_charges_listview);
        assertTrue(Phone.texts(shipping).toString(), Phone.texts(shipping).contains("Express (1-2 days)  $15.00"));

        // Confirming before any rate is checked shows a toast and starts nothing.
        shipping.findViewById(R.id.shipping_charges_confirm_button).performClick();
        assertEquals(shipping.getString(R.string.select_shipping_charge), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Row 1 is the express rate seen above; checking it lets confirm go on.
        rates.setItemChecked(1, true);
        shipping.findViewById(R.id.shipping_charges_confirm_button).performClick();
        Phone.settle();
        Intent payment = shadowOf(shipping).getNextStartedActivity();
        assertEquals("nornerio.android.app.activities.PaymentOptionsActivity", payment.getComponent().getClassName());
        // 54 is the payment_amount that myAddresses puts in the list's intent, carried unchanged
        // through shipping to payment.
        assertEquals(54f, payment.getFloatExtra("payment_amount", 0), 0);
    }

    @Test
    public void aCartThatNeedsNoShippingGoesStraightToPaymentWithItsAmount() throws Exception {
        start();
        // This product and variant make a cart that needs no shipping, so confirm skips the
        // shipping screen.
        cart(1008, 2015, 1);
        login();
        Activity list = start(MyAddressesActivity.class, myAddresses(null)).get();
        list.findViewById(R.id.my_addresses_confirm_button).performClick();
        Phone.settle();
        Intent payment = shadowOf(list).getNextStartedActivity();
        assertEquals(PaymentOptionsActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(54f, payment.getFloatExtra("payment_amount", 0), 0);
    }

    @Test
    public void aCustomerAddsEditsAndRemovesAnAddress() throws Exception {
        start();
        login();
        ActivityController<MyAddressesActivity> controller = start(MyAddressesActivity.class, myAddresses(null));
        Activity list = controller.get();
        list.findViewById(R.id.my_addresses_add_address_view).performClick();
        Activity form = next(list, EditAddressActivity.class).get();
        fillAndSave(form, "Bob", "1 Added Rd", "Ottawa", "K1A 0A6", 1);
        assertTrue(form.isFinishing());
        // The list reloads on resume, so pausing and resuming it shows the saved address.
        back(controller);
        ListView rows = list.findViewById(R.id.myaddresses_listview);
        // The new address is expected as the last row; the same index is used to edit and then
        // remove it.
        int added = rows.getCount() - 1;
        assertTrue(Phone.texts(list).toString(), Phone.texts(list).contains("1 Added Rd"));

        tapRow(list, added, R.id.myaddresses_item_row_edit_view);
        form = next(list, EditAddressActivity.class).get();
        fillAndSave(form, "Bob", "2 Edited Rd", "Ottawa", "K1A 0A6", 1);
        back(controller);
        assertTrue(Phone.texts(list).contains("2 Edited Rd"));
        assertFalse(Phone.texts(list).contains("1 Added Rd"));

        tapRow(list, added, R.id.myaddresses_item_row_remove_view);
        // Removal asks first; only the positive button deletes.
        answerDialog(YES);
        assertFalse(Phone.texts(list).contains("2 Edited Rd"));
    }
}
