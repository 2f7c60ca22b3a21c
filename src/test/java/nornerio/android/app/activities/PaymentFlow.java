package nornerio.android.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.ShippingRate;

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.request.CheckoutManager;
import nornerio.android.app.R;
import org.robolectric.shadows.ShadowDialog;
import phone.Phone;

/** The payment tests' steps: a guest's checkout as the address screens leave it, and the user's taps. */
class PaymentFlow {

    /** Two Cotton Tees ($30) for a guest in Austin, with the standard rate ($5) chosen. */
    static void guestCheckout() throws Exception {
        guestCheckout(2);
    }

    /** That many Cotton Tees ($15 each) for a guest in Austin, with the standard rate ($5) chosen. */
    static void guestCheckout(int tees) throws Exception {
        AddressFlow.start();
        // `tees` sets the quantity: two give the $30 subtotal, one gives $15.
        AddressFlow.cart(1002, 2004, tees);
        Address address = new Address();
        address.setFirstName("Gina");
        address.setLastName("Guest");
        address.setAddress1("5 Guest Ave");
        address.setCity("Austin");
        address.setProvince("Texas");
        address.setCountry("United States");
        address.setZip("73301");
        // The checkout's reply comes through a handler on the main looper. The settle below lets
        // it arrive, so the checkout exists before its shipping rates are asked for.
        new CheckoutManager(43, new Messenger(new Handler(Looper.getMainLooper())), AddressFlow.app, address, "gina@example.com").startCheckout();
        Phone.settle();
        final SDKUtility sdk = SDKUtility.getInstance(AddressFlow.app);
        // Takes the first rate the checkout offers, the standard $5 one. Both failure callbacks do
        // nothing, so a failed step shows only in the totals a test reads later.
        sdk.getShippingRates(new Callback<List<ShippingRate>>() {
            @Override
            public void success(List<ShippingRate> rates) {
                sdk.setShippingRate(rates.get(0), new Callback<Checkout>() {
                    @Override
                    public void success(Checkout checkout) {
                    }

                    @Override
                    public void failure(BuyClientError error) {
                    }
                });
            }

            @Override
            public void failure(BuyClientError error) {
            }
        });
        // Lets setShippingRate finish, so callers see a total of tees × $15 + $5: $35 for two.
        Phone.settle();
    }

    /** PaymentOptionsActivity as the shipping screen starts it. */
    static Activity paymentOptions() throws Exception {
        Intent intent = new Intent(AddressFlow.app, PaymentOptionsActivity.class);
        intent.putExtra(AddressFlow.app.getString(R.string.tag_is_from_buy_now), false);
        // The order total for two tees: 2 × $15 + $5 shipping.
        intent.putExtra("payment_amount", 35f);
        return AddressFlow.start(PaymentOptionsActivity.class, intent).get();
    }

    /** Picks a payment mode by its row and taps Pay now. */
    static void pay(Activity options, int row) throws Exception {
        ListView modes = options.findViewById(R.id.layout_payment_mode_listview);
        // getChildAt counts laid-out rows, so `row` matches the list position only while the list
        // is unscrolled and that row is laid out.
        modes.performItemClick(modes.getChildAt(row), row, 0);
        options.findViewById(R.id.pay_now_button).performClick();
        Phone.settle();
    }

    /** Types a code into the offers dialog that the row opened and applies it. */
    static void offer(Activity options, int row, String code) throws Exception {
        // Here `row` is a view id, unlike pay's list position.
        options.findViewById(row).performClick();
        // The latest dialog is the one this tap opened. A tap that opens none leaves an earlier
        // dialog here.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTxt_offer)).setText(code);
        dialog.findViewById(R.id.btn_offer).performClick();
        Phone.settle();
    }

    /** The texts the latest dialog shows. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth-first, in layout order. A visible TextView with text is taken whole and not looked
     * into, and visible groups are searched. A hidden view hides its whole subtree. Empty texts
     * are left out.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
