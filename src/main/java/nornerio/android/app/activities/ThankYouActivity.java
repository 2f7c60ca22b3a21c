/*
 * Shows the outcome of an order from the intent extras and the SDK's current checkout. The
 * payment-failure text decides the path: it sets paymentFailed, which onCreate, the toolbar title
 * and back handling all read. On success, the order id and amount come from the extras, or both
 * from the checkout's order when no id was given. The checkout is then cleared and, for orders
 * that are not buy-now, the cart is emptied.
 */
package nornerio.android.app.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.widget.TextView;

import com.shopify.buy.model.Checkout;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import nornerio.android.app.MainMenuTypeThree;
import nornerio.android.app.R;
import plobalapps.android.baselib.utils.CategoryCache;

/**
 * The order result. With a payment failure it shows the failure text and back returns to the
 * payment. Otherwise it shows the order id and amount (given as extras, or read from the
 * completed checkout); the checkout is then done with, the cart is emptied
 * unless the order was a buy-now one, and back leads home.
 */
public class ThankYouActivity extends AppBaseActivity {
    private boolean paymentFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you);
        Intent intent = getIntent();
        TextView title = (TextView) findViewById(R.id.thank_you_title_textview);
        TextView message = (TextView) findViewById(R.id.thank_you_message_textview);
        String failure = intent.getStringExtra(getString(R.string.tag_payment_failure));
        paymentFailed = failure != null;
        if (paymentFailed) {
            title.setText(R.string.title_payment_fail);
            message.setText(failure);
            // Returning early skips the order details and leaves the checkout and cart as they
            // were.
            return;
        }
        title.setText(R.string.title_thank_you);
        message.setText(R.string.msg_order_placed);
        String orderId = intent.getStringExtra("orderId");
        // It is read as an Object and formatted through String.valueOf, so an extra of any type
        // prints.
        Object amount = intent.getExtras().get("payment_amount");
        Checkout checkout = SDKUtility.getInstance(this).getCheckout();
        // Both values are taken from the order, replacing any amount extra, but only when no order
        // id was passed.
        if (orderId == null && checkout != null && checkout.getOrder() != null) {
            orderId = checkout.getOrder().getName();
            amount = checkout.getOrder().getTotalPrice();
        }
        if (orderId != null) {
            ((TextView) findViewById(R.id.thank_you_order_textview)).setText(String.format(getString(R.string.myorders_tab_order_no), orderId));
        }
        if (amount != null) {
            ((TextView) findViewById(R.id.thank_you_amount_textview)).setText(
                    String.format(getString(R.string.msg_thank_you_amount), utility.formatPrice(String.valueOf(amount))));
        }
        // Clearing comes after the order details are read, since they come from this checkout.
        SDKUtility.getInstance(this).clearCheckOut();
        if (!intent.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false)) {
            CategoryCache.getInstance(this).getCartItems().clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the toolbar with no menu items.
        return true;
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        setToolbarTitle(getString(paymentFailed ? R.string.title_payment_fail : R.string.title_thank_you));
    }

    @Override
    public void onBackPressed() {
        if (!paymentFailed) {
            // CLEAR_TOP brings an existing home screen forward and finishes the activities above
            // it, and super finishes this one too.
            startActivity(new Intent(this, MainMenuTypeThree.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        super.onBackPressed();
    }
}
