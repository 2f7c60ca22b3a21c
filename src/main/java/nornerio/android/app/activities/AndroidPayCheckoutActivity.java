package nornerio.android.app.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import nornerio.android.app.R;

/**
 * Android Pay's review step, once the masked wallet is on the checkout: it shows the total and the
 * delivery address; confirming asks the wallet for the full wallet, pays the checkout with it and
 * opens the order result.
 */
public class AndroidPayCheckoutActivity extends AppBaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    private static final int REQUEST_CODE_FULL_WALLET = 501;
    private GoogleApiClient googleApiClient;
    private boolean isFromBuyNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_pay_checkout);
        isFromBuyNow = getIntent().getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
        Address address = new Gson().fromJson(getIntent().getStringExtra(getString(R.string.address)), Address.class);
        if (address != null) {
            ((TextView) findViewById(R.id.delivery_to_textview)).setText(address.getFirstName() + " " + address.getLastName());
            ((TextView) findViewById(R.id.delivery_to_address_textview)).setText(address.getAddress1());
            ((TextView) findViewById(R.id.address_city_textview)).setText(address.getCity());
            ((TextView) findViewById(R.id.address_state_textview)).setText(address.getProvince());
            ((TextView) findViewById(R.id.address_country_textview)).setText(address.getCountry() + " " + address.getZip());
            ((TextView) findViewById(R.id.mobile_number_value_textview)).setText(address.getPhone());
        }
        ((TextView) findViewById(R.id.android_pay_total_textview)).setText(
                utility.formatPrice(SDKUtility.getInstance(this).getCheckout().getPaymentDue()));
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Wallet.API, new Wallet.WalletOptions.Builder().build()).enableAutoManage(this, this).build();
        findViewById(R.id.android_pay_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Wallet.Payments.loadFullWallet(googleApiClient, REQUEST_CODE_FULL_WALLET);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FULL_WALLET && resultCode == RESULT_OK && data != null) {
            FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
            SDKUtility.getInstance(this).completeCheckout(fullWallet, new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    showResult(null);
                }

                @Override
                public void failure(BuyClientError error) {
                    showResult(getString(R.string.payment_fail));
                }
            });
        }
    }

    private void showResult(String paymentFailure) {
        Intent intent = new Intent(this, ThankYouActivity.class);
        intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
        if (paymentFailure != null) {
            intent.putExtra(getString(R.string.tag_payment_failure), paymentFailure);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        showMessage(getString(R.string.msg_play_service_error));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        setToolbarTitle(getString(R.string.title_android_pay));
    }
}
