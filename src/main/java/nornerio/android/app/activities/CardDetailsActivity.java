/*
 * Collects credit card details, validates them, and sends them as a JSON-encoded card through the
 * base activity's request channel, then routes the reply. payNowListener checks the fields in a
 * fixed order and stops at the first failure. When every check passes it builds a CreditCard,
 * sends it with request code 46 through this activity's Messenger and shows a blocking progress
 * dialog. ResultHandler passes that reply to handleResponse, which chooses between a
 * checkout-failure dialog, ThankYouActivity (success or payment failure), a per-field error list
 * and a plain error dialog, then closes the progress dialog. The delivery address shown beside the
 * form comes from a JSON extra and is display-only.
 */
package nornerio.android.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.CreditCard;

import nornerio.android.app.R;
import nornerio.android.app.adapters.SpinnerListAdapter;
import nornerio.android.app.view.ErrorSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.model.FormModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;

public class CardDetailsActivity extends AppBaseActivity {

    /**
     * Created non-cancellable in onCreate, shown right after a card request is sent, and cancelled
     * in handleResponse once a tagged reply arrives.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Wraps a ResultHandler built on the main thread, so replies to requests sent with it are
     * handled on the UI thread.
     */
    private Messenger messenger;
    private EditText cardNumberField;
    private EditText cvvField;
    private EditText firstNameField;
    private EditText lastNameField;
    private Spinner expiryMonthSpinner;
    private Spinner expiryYearSpinner;
    private Button payNowButton;

    private TextView deliveryToView;
    private TextView deliveryAddressView;
    private TextView cityView;
    private TextView addressStateView;
    private TextView addressCountryView;
    private TextView mobileNumberView;
    /**
     * Stays null when the launching intent has no payment model; handleResponse only forwards it
     * when it is non-null.
     */
    private PaymentOptionsModel paymentModel;
    /**
     * One span instance is attached to every error string shown by the validation below.
     */
    private ErrorSpan errorSpan;
    /**
     * Lets the calendar icon beside the year spinner open the spinner's drop-down.
     */
    View.OnClickListener expiryYearIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expiryYearSpinner.performClick();
        }
    };
    /**
     * Same as the year icon, for the month spinner.
     */
    View.OnClickListener expiryMonthIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expiryMonthSpinner.performClick();
        }
    };
    /**
     * Validates in the order card number, first name, last name, CVV; the first check that fails
     * shows its message and nothing is sent.
     */
    View.OnClickListener payNowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String cvvValue = cvvField.getText().toString().trim();
                // Both values are trimmed, so surrounding spaces do not count toward the length
                // checks below.
                String cardNumberValue = cardNumberField.getText().toString().trim();
                //card number validation
                if (isEmpty(cardNumberField)) {
                    cardNumberLayout.setErrorEnabled(true);
                    SpannableString ss = new SpannableString(getString(R.string.please_enter_card_number));
                    ss.setSpan(errorSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cardNumberLayout.setError(ss);
                } else {
                    // Only the upper bound is checked here: a 20-character number fails, and a
                    // 12-character one moves on to the name checks.
                    if (cardNumberValue.length() > 19) {
                        cardNumberLayout.setErrorEnabled(true);
                        SpannableString ss = new SpannableString(getString(R.string.please_enter_valid_card_number));
                        ss.setSpan(errorSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        cardNumberLayout.setError(ss);
                    } else if (isEmpty(firstNameField)) {
                        // first name
                        cardNumberLayout.setErrorEnabled(false);
                        cardNumberLayout.setError("");
                        firstNameLayout.setErrorEnabled(true);
                        SpannableString ss = new SpannableString(getString(R.string.please_enter_firstname));
                        ss.setSpan(errorSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        firstNameLayout.setError(ss);
                        firstNameField.requestFocus();
                    } else if (isEmpty(lastNameField)) {
                        // last name
                        firstNameLayout.setErrorEnabled(false);
                        firstNameLayout.setError("");
                        lastNameLayout.setErrorEnabled(true);
                        SpannableString ss = new SpannableString(getString(R.string.please_enter_lastname));
                        ss.setSpan(errorSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        lastNameLayout.setError(ss);
                        lastNameField.requestFocus();
                    } else if (isEmpty(cvvField)) {
                        // cvv
                        lastNameLayout.setErrorEnabled(false);
                        lastNameLayout.setError("");
                        // CVV problems go through showMessage instead of a field error, as that
                        // field has no TextInputLayout here.
                        showMessage(getString(R.string.please_enter_cvv_nuymber));
                        cvvField.requestFocus();
                    } else if (cvvValue.length() < 3 || cvvValue.length() > 4) {
                        showMessage(getString(R.string.msg_verify_cvv_number));
                    } else {
                        //all validation cleared
                        cardNumberLayout.setErrorEnabled(false);
                        cardNumberLayout.setError("");
                        firstNameLayout.setErrorEnabled(false);
                        firstNameLayout.setError("");
                        lastNameLayout.setErrorEnabled(false);
                        lastNameLayout.setError("");
                        //get data
                        String firstNameValue = firstNameField.getText().toString().trim();
                        String lastNameValue = lastNameField.getText().toString().trim();
                        // Spinner positions 0..11 hold "1".."12", so position 0 gives "1"; there
                        // is no zero padding.
                        String expiryMonthValue = String.valueOf(expiryMonthSpinner.getSelectedItemPosition() + 1);
                        String expiryYearValue = expiryYearSpinner.getSelectedItem().toString().trim();
                        // Keeps the last two characters: a 4-character entry gives max(4-2,0)=2,
                        // so substring(2) keeps characters 2 and 3. A 1-character entry gives
                        // max(-1,0)=0 and is kept whole.
                        expiryYearValue = expiryYearValue.substring(Math.max(expiryYearValue.length() - 2, 0));

                        CreditCard creditCard = new CreditCard();
                        creditCard.setNumber(cardNumberValue);
                        creditCard.setFirstName(firstNameValue);
                        creditCard.setLastName(lastNameValue);
                        creditCard.setMonth(expiryMonthValue);
                        creditCard.setYear(expiryYearValue);
                        creditCard.setVerificationValue(cvvValue);

                        Gson gson = new Gson();
                        // The card is sent as a Gson JSON string under the model-json key, tagged
                        // with the add string that handleResponse later checks.
                        String creditCardJson = gson.toJson(creditCard);

                        Bundle bundle = new Bundle();
                        bundle.putString("TAG", getString(R.string.add));
                        bundle.putString(getString(R.string.tag_model_json), creditCardJson);
                        // Code 46 must match the case in ResultHandler, or the reply is dropped
                        // and the progress dialog stays up.
                        sendRequest(46, bundle);
                        // The dialog is not cancellable, so it blocks input until handleResponse
                        // cancels it.
                        progressDialog.show();
                    }

                }
            } catch (Exception e) {
                // Any unexpected failure during validation or sending is reported, and nothing is
                // sent after the point of failure.
                new ErrorReportTask(CardDetailsActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), CardDetailsActivity.this.getClass().getSimpleName()).execute();
            }

        }
    };
    private boolean isFromBuyNow = false;
    private TextInputLayout cardNumberLayout;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_payment);
        Intent data = getIntent();
        // Same buy-now flag handling as the bank deposit screen; it is forwarded to
        // ThankYouActivity on both success and payment failure.
        if (data != null && data.hasExtra(getString(R.string.tag_is_from_buy_now))) {
            isFromBuyNow = data.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
        }
        DebugLog.log("is_from_buy_now", getClass().getSimpleName() + " " + String.valueOf(isFromBuyNow));
        //get payment model
        if (data != null && data.hasExtra(getString(R.string.tag_payment_model))) {
            paymentModel = (PaymentOptionsModel) data.getSerializableExtra(getString(R.string.tag_payment_model));
            DebugLog.log("payment_model", "Mode " + paymentModel.getName());
        } else {
            DebugLog.log("payment_model", "Mode Not Received");
        }
        // Must exist before any validation runs, since every error string uses it.
        errorSpan = new ErrorSpan(AppConfig.errorColor);
        // Views are bound before loadAddressFromIntent, because showAddress writes into them;
        // progressDialog is only used on a click, after onCreate has finished.
        bindViews();
        messenger = new Messenger(new ResultHandler());
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.loading));
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        //card delivery details
        loadAddressFromIntent(data);
    }

    private void loadAddressFromIntent(Intent data) {
        if (data != null) {
            try {
                String addressJson = data.getStringExtra(getString(R.string.address));
                Gson gson = new Gson();
                // Gson returns null for a missing extra, and showAddress then leaves the address
                // views untouched; malformed JSON is caught and reported.
                Address address = gson.fromJson(addressJson, Address.class);
                showAddress(address);
            } catch (Exception e) {
                new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sends the request through this activity's messenger,
     * so the reply is handled by {@link ResultHandler}.
     *
     * @param requestCode
     */
    @Override
    public void sendRequest(int requestCode, Bundle bundle) {
        // Supplies this activity's messenger, so every request sent here is answered through
        // ResultHandler.
        sendRequest(requestCode, bundle, messenger);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        menu.removeItem(R.id.action_search);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreenView();
    }

    private void bindViews() {
        //card number
        cardNumberLayout = (TextInputLayout) findViewById(R.id.txtView_card_number);
        cardNumberField = (EditText) findViewById(R.id.editTxt_card_number);
        //name on card
        firstNameLayout = (TextInputLayout) findViewById(R.id.txtView_credit_card_firstname);
        firstNameField = (EditText) findViewById(R.id.editTxt_card_firstname);
        lastNameLayout = (TextInputLayout) findViewById(R.id.txtView_credit_card_lastname);
        lastNameField = (EditText) findViewById(R.id.editTxt_card_lastname);
        //expiry date
        expiryMonthSpinner = (Spinner) findViewById(R.id.expiry_month_sp);
        // Each spinner is filled right after it is looked up, because the setup methods use the
        // field directly.
        setupExpiryMonths();
        expiryYearSpinner = (Spinner) findViewById(R.id.expiry_year_sp);
        setupExpiryYears();
        //cvv
        cvvField = (EditText) findViewById(R.id.EditText_cvv);
        //button
        payNowButton = (Button) findViewById(R.id.btn_pay_now);
        assert payNowButton != null;
        payNowButton.setOnClickListener(payNowListener);

        //card delivered to
        deliveryToView = (TextView) findViewById(R.id.delivery_to_textview);
        deliveryAddressView = (TextView) findViewById(R.id.delivery_to_address_textview);
        cityView = (TextView) findViewById(R.id.address_city_textview);

        addressStateView = (TextView) findViewById(R.id.address_state_textview);
        addressCountryView = (TextView) findViewById(R.id.address_country_textview);
        mobileNumberView = (TextView) findViewById(R.id.mobile_number_value_textview);

        //expiry date icon
        View expiryDateMonthIcon = findViewById(R.id.expiry_month_icon_iv);
        assert expiryDateMonthIcon != null;
        expiryDateMonthIcon.setOnClickListener(expiryMonthIconListener);

        View expiryDateYearIcon = findViewById(R.id.expiry_year_icon_iv);
        assert expiryDateYearIcon != null;
        expiryDateYearIcon.setOnClickListener(expiryYearIconListener);
    }

    private void setupExpiryMonths() {
        ArrayList<String> expiryMonthList = new ArrayList<>();
        // Produces 12 entries, "1" to "12", in order, matching the position+1 rule in
        // payNowListener.
        for (int month = 1; month <= 12; month++) {
            expiryMonthList.add(String.valueOf(month));
        }
        SpinnerListAdapter adapter = new SpinnerListAdapter(this,
                android.R.layout.simple_spinner_item, expiryMonthList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expiryMonthSpinner.setAdapter(adapter);
    }

    private void trackScreenView() {
        try {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);

            JSONObject properties = new JSONObject();
            String screenName = getString(R.string.tag_analytics_credit_card);
            properties.put(getString(R.string.tag_analytics_feature_name), screenName);
            properties.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            // Unlike the bank deposit screen, this event also carries a platform macro.
            HashMap<String, Object> macros = new HashMap<>();
            macros.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            analyticsTracker.trackEvent(macros, properties);
        } catch (Exception e) {
            new ErrorReportTask(this, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    private void setupExpiryYears() {
        ArrayList<String> expiryYearList = new ArrayList<>();
        int initialYear = 2017;
        int lastYear = 2100;

        // Both ends are inclusive, so the list holds lastYear - initialYear + 1 entries, 84 here.
        for (int year = initialYear; year <= lastYear; year++) {
            expiryYearList.add(String.valueOf(year));

        }
        SpinnerListAdapter adapter = new SpinnerListAdapter(this, android.R.layout.simple_spinner_item, expiryYearList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expiryYearSpinner.setAdapter(adapter);

    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        // The checkout title is set once the service connection is reported, not in onCreate.
        setToolbarTitle(Html.fromHtml(getString(R.string.title_checkout)));
    }

    /**
     * this handles the response we receive for
     * requested by {@link #sendRequest(int, Bundle)}
     *
     * @param message
     */
    private void handleResponse(Message message) {
        try {
            Bundle data = message.getData();
            // Bundle.getBoolean yields false when the key is absent, so a reply without a status
            // counts as unsuccessful.
            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            if (data.containsKey("TAG")) {
                // Only replies tagged with the add string, compared case-insensitively, are
                // handled; any other reply leaves the progress dialog showing.
                if (data.getString("TAG").equalsIgnoreCase(getString(R.string.add))) {
                    // Checked in priority order: checkout failure, payment failure, success
                    // status, per-field card errors, then a general error message; only the first
                    // match acts.
                    if (data.containsKey(getString(R.string.tag_checkout_failure))) {
                        showCheckoutError(data.getString(getString(R.string.tag_checkout_failure)));
                    } else if (data.containsKey(getString(R.string.tag_payment_failure))) {
                        // A payment failure still leads to ThankYouActivity, carrying the failure
                        // text so that screen can report it.
                        Intent thankYouIntent = new Intent(this, ThankYouActivity.class);
                        if (paymentModel != null) {
                            thankYouIntent.putExtra(getString(R.string.tag_payment_model), paymentModel);
                        }
                        thankYouIntent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                        thankYouIntent.putExtra(getString(R.string.tag_payment_failure), data.getString(getString(R.string.tag_payment_failure)));
                        startActivity(thankYouIntent);
                        finish();
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    } else if (requestStatus) {
                        Intent thankYouIntent = new Intent(this, ThankYouActivity.class);
                        if (paymentModel != null) {
                            thankYouIntent.putExtra(getString(R.string.tag_payment_model), paymentModel);
                        }
                        thankYouIntent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                        startActivity(thankYouIntent);
                        finish();
                    } else if (data.containsKey(getString(R.string.tag_credit_card_error))) {
                        // The per-field errors arrive as a serialized list of FormModel, each
                        // shown as a product name with one detail row.
                        showUpdateCartDialog((ArrayList<FormModel>) data.getSerializable(getString(R.string.tag_credit_card_error)));
                    } else if (data.containsKey(getString(R.string.tag_error_message))) {
                        showErrorDialog(data.getString(getString(R.string.tag_error_message)));
                    }
                    // Runs after any branch, or when none matched, but is skipped if an exception
                    // was thrown earlier.
                    progressDialog.cancel();
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Shows the checkout failure and, on OK, returns to the
     * previous screen with the failure flag set in the result.
     *
     * @param message
     */
    private void showCheckoutError(String message) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.dialog_update_cart_alert));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent();
                    // The caller receives RESULT_OK with the checkout-failure flag set to true,
                    // which is how it can tell this outcome from a normal back press.
                    i.putExtra(getString(R.string.tag_checkout_failure), true);
                    setResult(RESULT_OK, i);
                    finish();
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            });
            builder.create().show();
        } catch (Exception e) {
            new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Shows the card errors in a non-cancellable list dialog that only its header button
     * dismisses.
     */
    private void showUpdateCartDialog(final ArrayList<FormModel> listData) {
        try {
            final Dialog dialogView = new Dialog(CardDetailsActivity.this);
            dialogView.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogView.setContentView(R.layout.dialog_update_cart);
            dialogView.setCancelable(false);
            ListView updateListView = (ListView) dialogView.findViewById(R.id.updatecart_listview);
            Button headerMsgButton = (Button) dialogView.findViewById(R.id.header_msg_Button);
            headerMsgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogView.dismiss();
                }
            });
            updateListView.setAdapter(new UpdateCartAdapter(listData));
            dialogView.show();
        } catch (Exception e) {
            new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    private void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_update_cart_alert));
            builder.setCancelable(false);
            builder.setMessage(message);
            // OK only dismisses the dialog, leaving the user on the form to retry.
            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    private void showAddress(Address address) {
        if (address != null) {
            try {
                // String concatenation turns a null first or last name, country or zip into the
                // text "null".
                deliveryToView.setText(address.getFirstName() + " " + address.getLastName());
                deliveryAddressView.setText(address.getAddress1());
                cityView.setText(address.getCity());
                addressStateView.setText(address.getProvince());
                addressCountryView.setText(address.getCountry() + " " + address.getZip());
                mobileNumberView.setText(address.getPhone());
            } catch (Exception e) {
                new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the forward transition used when leaving the screen.
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    /**
     * Dispatches on message.what; only code 46, the card request, is handled, and other codes are
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 46:
                    handleResponse(message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows one row per FormModel in the update-cart dialog, using the list passed to
     * showUpdateCartDialog.
     */
    private class UpdateCartAdapter extends BaseAdapter {
        private ArrayList<FormModel> items;

        public UpdateCartAdapter(ArrayList<FormModel> dataList) {
            this.items = dataList;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            UpdateCartViewHolder resultholder;
            LayoutInflater inflater = getLayoutInflater();

            // Rows are inflated once and then reused through the holder stored in the view's tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.dailog_update_cart_item, null);
                resultholder = new UpdateCartViewHolder();
                resultholder.productNameView = (TextView) view.findViewById(R.id.productname_textview);
                resultholder.detailLayout = (LinearLayout) view.findViewById(R.id.productdetail_linearlayout);
                view.setTag(resultholder);
            } else {
                resultholder = (UpdateCartViewHolder) view.getTag();
            }
            FormModel form = items.get(position);
            resultholder.productNameView.setText(form.getId());
            // The list always holds a single entry, the form's value, so each item gets exactly
            // one detail row.
            List<String> contentList = new ArrayList<>();
            contentList.add(form.getValue());
            // Clears rows left from a reused view before adding new ones, so detail rows do not
            // pile up while scrolling.
            resultholder.detailLayout.removeAllViews();
            for (int index = 0; index < contentList.size(); index++) {
                View footerView = inflater.inflate(R.layout.dialog_update_cart_item_row, null);
                TextView textView = (TextView) footerView.findViewById(R.id.validate_textview);
                textView.setText(contentList.get(index));
                resultholder.detailLayout.addView(footerView);
            }
            return view;
        }

        private class UpdateCartViewHolder {
            TextView productNameView;
            LinearLayout detailLayout;
        }
    }
}
