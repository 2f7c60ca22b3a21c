/*
 * Runs two requests through request code 47 and one messenger. Once the service connects, it asks
 * for the rate list, and confirming sends the checked rate to be set. The handler sorts replies by
 * a checkout-failure key first, then by REQUEST_STATUS, then by the echoed TAG. It treats any
 * other successful reply as the rate being set and moves on to the payment options. The rates
 * field and the list rows share positions.
 */
package nornerio.android.app.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.shopify.buy.model.ShippingRate;

import java.util.ArrayList;
import java.util.List;

import nornerio.android.app.R;

/**
 * Lists the shipping rates of the checkout in progress, sets the one the user picks and goes on to
 * the payment options. A checkout failure, here or reported back by the payment options, closes it
 * with RESULT_OK and tag_checkout_failure, as MyAddressesActivity reads it.
 */
public class ShippingChargesActivity extends AppBaseActivity {

    private ListView listView;
    private TextView messageView;
    private View progressBar;
    private List<ShippingRate> rates = new ArrayList<>();
    private boolean fromBuyNow;
    private float paymentAmount;
    private final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_charges);
        fromBuyNow = getIntent().getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
        paymentAmount = getIntent().getFloatExtra("payment_amount", 0);
        listView = (ListView) findViewById(R.id.shipping_charges_listview);
        messageView = (TextView) findViewById(R.id.shipping_charges_message);
        progressBar = findViewById(R.id.shipping_charges_progressbar);
        // The message view doubles as the empty view, so an error text written to it shows while
        // no rates are listed.
        listView.setEmptyView(messageView);
        findViewById(R.id.shipping_charges_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShippingRate();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Like the address list, no search or cart here.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        // The title and the rate request are made here rather than in onCreate, once the service
        // has connected.
        setToolbarTitle(getString(R.string.title_shipping_charge));
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getString(R.string.list));
        sendRequest(47, bundle, messenger);
    }

    private void setShippingRate() {
        int position = listView.getCheckedItemPosition();
        // If no row is checked yet, nothing is sent.
        if (position == ListView.INVALID_POSITION) {
            showMessage(getString(R.string.select_shipping_charge));
        } else if (!connectionDetector.isConnected()) {
            showMessage(getString(R.string.check_internet));
        } else {
            // The progress bar stays up until the handler's reply hides it.
            progressBar.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            bundle.putString("TAG", getString(R.string.set_shipping_charge));
            bundle.putSerializable(getString(R.string.shipping_rate_model), rates.get(position));
            sendRequest(47, bundle, messenger);
        }
    }

    private void returnCheckoutFailure() {
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.tag_checkout_failure), true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying the failure key, whatever its result code, closes this screen too
        // and passes the failure one step further back.
        if (data != null && data.hasExtra(getString(R.string.tag_checkout_failure))) {
            returnCheckoutFailure();
        }
    }

    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            Bundle data = msg.getData();
            // This is checked first, before the status. Its text is shown just before the screen
            // closes.
            if (data.containsKey(getString(R.string.tag_checkout_failure))) {
                showMessage(data.getString(getString(R.string.tag_checkout_failure)));
                returnCheckoutFailure();
            } else if (!data.getBoolean("REQUEST_STATUS")) {
                // The text is written to the empty view as well, so a failed list load leaves the
                // reason on screen.
                messageView.setText(data.getString(getString(R.string.message)));
                showMessage(data.getString(getString(R.string.message)));
            } else if (getString(R.string.list).equals(data.getString("TAG"))) {
                rates = (List<ShippingRate>) data.getSerializable(getString(R.string.list));
                ArrayList<String> names = new ArrayList<>();
                for (ShippingRate rate : rates) {
                    // Each row reads as the title and the formatted price, separated by two
                    // spaces.
                    names.add(rate.getTitle() + "  " + utility.formatPrice(rate.getPrice()));
                }
                listView.setAdapter(new ArrayAdapter<>(ShippingChargesActivity.this, android.R.layout.simple_list_item_single_choice, names));
            } else {
                // PaymentOptionsActivity gets the extras MyAddressesActivity gives it.
                Intent intent = new Intent(ShippingChargesActivity.this, PaymentOptionsActivity.class);
                intent.putExtra(getString(R.string.tag_is_from_buy_now), fromBuyNow);
                intent.putExtra("payment_amount", paymentAmount);
                startActivityForResult(intent, 306);
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        }
    }
}
