/*
 * Shows the bank details needed for a manual deposit and, once the user confirms, sends the order
 * on to ThankYouActivity. onCreate reads the buy-now flag, binds the views, then turns each key of
 * a JSON string extra into a label/value row. The confirm button opens a yes/cancel dialog. Only
 * "yes" leaves the screen, because the toolbar's navigation icon is removed and the back key is
 * ignored.
 */
package nornerio.android.app.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import nornerio.android.app.R;

import java.util.Iterator;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class BankDepositActivity extends AppBaseActivity {

    /**
     * Read from the launching intent in onCreate and passed unchanged to ThankYouActivity; stays
     * false when the extra is absent.
     */
    private boolean isFromBuyNow = false;
    private float paymentAmount;
    private String orderId;
    private LinearLayout belowListLayout;
    private Button confirmButton;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a screen event is sent each time the user comes back, not only
        // on first display.
        trackAnalytics();
    }

    private void trackAnalytics() {
        try {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);
            JSONObject properties = new JSONObject();
            String screenName = getString(R.string.tag_analytics_bank_deposit);
            properties.put(getString(R.string.tag_analytics_feature_name), screenName);
            properties.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            // Passes no macro map, unlike the card screen, which adds a platform macro; any
            // failure is reported rather than thrown.
            analyticsTracker.trackEvent(null, properties);
        } catch (Exception e) {
            new ErrorReportTask(this, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_deposit);
        Intent data = getIntent();
        if (data != null && data.hasExtra(getString(R.string.tag_is_from_buy_now))) {
            isFromBuyNow = data.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
        }
        DebugLog.log("is_from_buy_now", getClass().getSimpleName() + " " + String.valueOf(isFromBuyNow));
        // bindViews must run before showBankDetails, because addDetailRow appends to
        // belowListLayout, which is only looked up in bindViews.
        bindViews();
        showBankDetails();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Removing the navigation icon, together with the empty onBackPressed, leaves the
            // confirm dialog as the only way off this screen; a failure here is swallowed.
            toolbar.setNavigationIcon(null);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        menu.removeItem(R.id.action_search);
        return true;
    }

    private void bindViews() {
        // Defaults to 0 when the extra is missing, and orderId is then null; both are forwarded as
        // they are.
        paymentAmount = getIntent().getFloatExtra("payment_amount", 0);
        orderId = getIntent().getStringExtra("orderId");
        belowListLayout = (LinearLayout) findViewById(R.id.linearLayout_below_list);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        setTitle(getString(R.string.title_bank_deposit));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show popup
                AlertDialog.Builder builder = new AlertDialog.Builder(BankDepositActivity.this);
                builder.setMessage(R.string.confirm_noted_bank_details)
                        .setPositiveButton(getString(R.string.bnt_yes_proceed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(BankDepositActivity.this, ThankYouActivity.class);
                                intent.putExtra("payment_amount", paymentAmount);
                                intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                                intent.putExtra("orderId", orderId);
                                // The screen finishes before the next one starts, so it is dropped
                                // from the back stack and back from the thank-you screen cannot
                                // return here.
                                finish();
                                startActivity(intent);
                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                        }).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            }
        });
    }


    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void showBankDetails() {
        try {
            Intent data = getIntent();
            if (data != null) {
                // Any failure, such as a missing or malformed detail string, is caught and
                // reported, keeping whatever rows were already added.
                String bankDepositDetails = data.getExtras().getString("bank_deposit_detail");
                JSONObject jsonObject = new JSONObject(bankDepositDetails);
                // one row per key of the JSON object
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each value is shown through toString, so nested objects or numbers appear in
                    // their JSON text form.
                    addDetailRow(key, jsonObject.get(key).toString());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    private void addDetailRow(String fieldName, String fieldValue) {
        // Each call inflates a fresh row, and rows appear below earlier ones in call order.
        View view = getLayoutInflater().inflate(R.layout.bank_details_list, null);
        TextView mLabelTv = (TextView) view.findViewById(R.id.textview_label);
        TextView mValueTv = (TextView) view.findViewById(R.id.textview_value);
        mLabelTv.setText(fieldName);
        mValueTv.setText(fieldValue);
        belowListLayout.addView(view);
    }

}
