/*
 * Runs the checkout payment step: it lists payment modes, shows the order summary and shipping
 * address, applies or removes a coupon and gift cards, and hands off to card entry, web checkout,
 * bank deposit, a thank-you screen or Android Pay. Requests go out through sendRequest with a mode
 * number. Replies return on the ResponseHandler messenger, which sends 26 to handleConfigResponse,
 * 35 to handleCouponResponse and 45 to handleGiftCardResponse. onServiceConnected starts loading
 * with config and list requests, and each successful offer change asks for the list again, so
 * applyPaymentModes rebuilds the summary from that reply. An overlay blocks input while a request
 * is pending.
 */
package nornerio.android.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Discount;
import com.shopify.buy.model.GiftCard;
import com.shopify.buy.utils.AndroidPayHelper;

import ecommerce.plobalapps.shopify.common.SDKUtility;

import nornerio.android.app.R;
import nornerio.android.app.helpers.AppDetails;
import nornerio.android.app.view.CustomListView;
import nornerio.android.app.view.ErrorSpan;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.model.OrderDetailsItemModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.baselib.network.ConnectionDetector;
import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Implements the connection-failure listener so the Play services client built in buildApiClient
 * can report to onConnectionFailed on this activity.
 */
public class PaymentOptionsActivity extends AppBaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = PaymentOptionsActivity.class.getSimpleName();

    private CustomListView paymentModeList;
    private Button payNowButton;
    private PaymentModeAdapter paymentModeAdapter;
    /**
     * Parsed from the list reply's total price in applyPaymentModes. It is forwarded as
     * payment_amount to the web checkout, thank-you and bank deposit screens and logged in the
     * payment analytics event. It holds the float default of 0 until a list reply parses.
     */
    private float cartAmount;
    /**
     * Built once in onCreate and passed to AndroidPayHelper for each Android Pay availability
     * check.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Read from the launching intent and forwarded unchanged to each screen this one opens: card
     * entry, web checkout, Android Pay, thank-you and bank deposit.
     */
    private boolean isFromBuyNow = false;
    /**
     * First set from whether the list reply holds an Android Pay row, then overwritten by the Play
     * services availability result. The adapter only switches between Pay Now and the wallet
     * button while this is true.
     */
    private boolean androidPayAvailable = false;
    /**
     * Starts true and is cleared only in handleConfigResponse, when the launcher activity's class
     * name lacks PreviewMainActivity. While it stays true the adapter never swaps in the wallet
     * button.
     */
    private boolean isPreviewMode = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_options);
        Intent i = getIntent();
        if (i != null) {
            // The buy-now flag stays false when the intent or the extra is missing.
            if (i.hasExtra(getString(R.string.tag_is_from_buy_now))) {
                isFromBuyNow = i.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
            }
        }
        DebugLog.log("is_from_buy_now", getClass().getSimpleName() + " " + String.valueOf(isFromBuyNow));

        // Created before the menu is prepared. onPrepareOptionsMenu installs this view as the
        // price item's action view and updateOrderSummary writes the payment due into it, so both
        // rely on it being non-null.
        cartPriceView = new TextView(PaymentOptionsActivity.this);
        // Views, the reply messenger and listeners are bound before the API client exists. Nothing
        // in bindViews touches googleApiClient, which is first used once a list reply reaches the
        // Android Pay check.
        bindViews();
        buildApiClient();
    }

    /**
     * Asks Play services whether Android Pay can be used. If it can, the wallet fragment is built
     * and attached; if not, its container is hidden. The check runs only when the manifest enables
     * the Wallet API. Exceptions are reported through ErrorReportTask and not rethrown.
     */
    private void initAndroidPay() {
        try {
            if (isWalletApiEnabled()) {
                AndroidPayHelper.androidPayIsAvailable(PaymentOptionsActivity.this, googleApiClient, new AndroidPayHelper.AndroidPayReadyCallback() {
                    @Override
                    public void onResult(boolean available) {
                        // setupWalletFragment reads the current checkout and the Android Pay key,
                        // so it depends on the list reply having already stored that key in
                        // settings.
                        if (available) {
                            setupWalletFragment();
                        } else {
                            walletFragmentContainer.setVisibility(View.GONE);
                            DebugLog.log(LOG_TAG, "Android Pay was not available");
                        }
                    }
                });
            }
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Builds a masked wallet request from the checkout held by SDKUtility and places a wallet
     * fragment in google_wallet_fragment_container. The tokenization publicKey is the Android Pay
     * key that handleConfigResponse copied from the Android Pay mode's label. The masked wallet
     * result comes back to onActivityResult under WALLET_FRAGMENT_ID.
     */
    private void setupWalletFragment() {
        try {
            Checkout checkout = SDKUtility.getInstance(PaymentOptionsActivity.this).getCheckout();
            WalletFragmentStyle walletButton = new WalletFragmentStyle()
                    .setStyleResourceId(R.style.walletButton).setBuyButtonAppearance(6);
            SupportWalletFragment walletFragment = SupportWalletFragment.newInstance(WalletFragmentOptions.newBuilder()
                    .setEnvironment(1)
                    .setFragmentStyle(walletButton)
                    .setTheme(1)
                    .setMode(1)
                    .build());
            // The merchant name in the wallet request is the app name from settings.
            String merchantName = AppConfig.settings.getName();
            PaymentMethodTokenizationParameters paymentMethodTokenizationParameters =
                    PaymentMethodTokenizationParameters.newBuilder()
                            .setPaymentMethodTokenizationType(2)
                            .addParameter("publicKey", AppConfig.settings.getAndroid_pay_key())
                            .build();

            // The cart contents come from the same checkout whose currency and payment due fill
            // the request below.
            Cart cart = AndroidPayHelper.createWalletCart(checkout);

            MaskedWalletRequest maskedWalletRequest =
                    MaskedWalletRequest.newBuilder()
                            .setPhoneNumberRequired(false)
                            .setMerchantName(merchantName)
                            .setShippingAddressRequired(true)
                            .setCurrencyCode(checkout.getCurrency())
                            .setEstimatedTotalPrice(checkout.getPaymentDue())
                            .setPaymentMethodTokenizationParameters(paymentMethodTokenizationParameters)
                            .setCart(cart)
                            .setShippingAddressRequired(true)
                            .build();

            // Tagging the request with WALLET_FRAGMENT_ID is what lets onActivityResult recognise
            // the masked wallet reply.
            walletFragment.initialize(WalletFragmentInitParams.newBuilder()
                    .setMaskedWalletRequest(maskedWalletRequest)
                    .setMaskedWalletRequestCode(WALLET_FRAGMENT_ID)
                    .build());

            // replace swaps out any wallet fragment already in the container, so a second setup
            // does not stack a second button.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.google_wallet_fragment_container, walletFragment).commit();
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Holds the wallet fragment. Its visibility is toggled against payNowButton: one shows when
     * the other hides.
     */
    private FrameLayout walletFragmentContainer;
    /**
     * Request code for the masked wallet result, matched again as a case label in
     * onActivityResult.
     */
    private static final int WALLET_FRAGMENT_ID = 500;
    /**
     * Reads the Wallet API enable flag from this app's manifest meta-data. It returns false when
     * the package lookup throws NameNotFoundException, and also when the key is absent, because
     * Bundle.getBoolean defaults to false.
     */
    private boolean isWalletApiEnabled() {
        boolean enabled = false;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            enabled = info.metaData.getBoolean("com.google.android.gms.wallet.api.enabled");
        } catch (PackageManager.NameNotFoundException e) {

        }
        return enabled;
    }

    /**
     * Called by the auto-managed client when Play services cannot connect. The user sees a generic
     * Play services message, and the failure text goes only to the debug log.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.log(LOG_TAG, "onConnectionFailed:" + connectionResult.getErrorMessage());
        showMessage(getString(R.string.msg_play_service_error));
    }

    /**
     * enableAutoManage ties the client's connect and disconnect to this activity's lifecycle, so
     * no manual connect call is needed. Connection failures are sent to this activity as the
     * listener.
     */
    private void buildApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder().build())
                .enableAutoManage(this, this)
                .build();
    }



    /**
     * Toolbar price view. Its text is the formatted payment due that updateOrderSummary writes.
     */
    private TextView cartPriceView;
    /**
     * Shows the cart price item and hides the grid/list toggle and search items. The same TextView
     * is restyled and reattached each time the menu is prepared. Returning true keeps the menu
     * displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem priceItem = menu.findItem(R.id.action_cart_price_view);
        priceItem.setVisible(true);
        menu.findItem(R.id.action_product_grid_list_view).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        cartPriceView.setPadding(5, 5, 15, 5);
        cartPriceView.setTypeface(AppConfig.typeface);
        cartPriceView.setTextSize(14f);
        cartPriceView.setTextColor(utility.getTextColor());
        priceItem.setActionView(cartPriceView);
        return true;
    }

    /**
     * Reply channel that the sendRequest override attaches to every request. Its handler runs the
     * three response methods.
     */
    private Messenger messenger;
    /**
     * Supplies the app_details value that goes into the web container JSON in the get_url branch.
     */
    private AppDetails appDetails;
    private RelativeLayout appliedCouponLayout;
    private TextView appliedCouponCodeView;
    private TextView appliedCouponStatusView;
    /**
     * Same view as couponSelectImage, since both are found by img_coupon_select. This reference
     * carries the click that removes the applied coupon.
     */
    private ImageView couponSelectButton;
    private LinearLayout orderDetailsContainer;
    /**
     * Rows of the order summary. Each list reply replaces the list in applyPaymentModes, and only
     * updateOrderSummary reads it.
     */
    private ArrayList<OrderDetailsItemModel> orderItems;
    /**
     * Full-screen view shown while a request runs. A white background hides the page during full
     * loads; a transparent one keeps the page visible while blocking taps during single actions.
     */
    private RelativeLayout transparentOverlay;
    /**
     * Checked before Pay Now, in the error dialog retry, and after a failed list reply to choose
     * between the offline message and the server's message.
     */
    private ConnectionDetector connectivityChecker;
    private RelativeLayout couponCodeLayout;
    private RelativeLayout giftCardLayout;
    private LinearLayout offersLayout;
    private LinearLayout offersTextLayout;
    private TextView couponCodeHintView;
    private ImageView couponSelectImage;
    private FlowLayout giftCardFlowLayout;
    private TextView paymentAmountView;
    private TextView itemCountView;
    private TextView finalTotalView;
    private TextView deliveryToView;
    private TextView deliveryAddressView;
    private TextView cityView;
    private TextView stateView;
    private TextView countryView;
    private TextView mobileNumberView;
    /**
     * Set from the list reply's address and sent as JSON to the card and Android Pay screens. It
     * is null until an address arrives, and in that case those screens get no address extra.
     */
    private Address shippingAddress;
    /**
     * Code of the applied discount as displayed, with any mobile-discount tag stripped. Null or
     * empty means no coupon is applied, which lets the coupon row open the apply dialog.
     */
    private String appliedCouponCode;
    private ScrollView scrollView;
    private RelativeLayout errorScreenView;
    private ImageView errorScreenImage;
    private TextView errorScreenTitle;
    private TextView errorScreenDescription;
    private Button errorRetryButton;
    /**
     * Holds Pay Now. It is hidden together with scrollView during full loads and on the error
     * screen.
     */
    private LinearLayout buttonLayout;


    /**
     * Looks up every view, creates the reply messenger and the empty payment mode adapter, and
     * wires the listeners. It must run before any request goes out, because the reply handlers use
     * these fields and the messenger. The adapter's empty list is later replaced through
     * setPaymentModes.
     */
    private void bindViews() {
        walletFragmentContainer = (FrameLayout) findViewById(R.id.google_wallet_fragment_container);

        // The Handler is created on the main thread during onCreate. Replies are therefore handled
        // on the UI thread and can change views directly.
        messenger = new Messenger(new ResponseHandler());
        appDetails = AppDetails.getInstance(this);
        appliedCouponLayout = (RelativeLayout) findViewById(R.id.shopping_cart_applied_coupon_view);
        couponCodeHintView = (TextView) findViewById(R.id.txtview_couponcode);
        appliedCouponCodeView = (TextView) findViewById(R.id.shopping_cart_applied_coupon_code_tv);
        appliedCouponStatusView = (TextView) findViewById(R.id.shopping_cart_applied_coupon_code_success_status_tv);

        couponSelectImage = (ImageView) findViewById(R.id.img_coupon_select);
        // Tints the coupon icon gray. updateOrderSummary and the coupon remove reply show or hide
        // it.
        couponSelectImage.setColorFilter(ContextCompat.getColor(this, R.color.light_gray_text_color));

        orderDetailsContainer = (LinearLayout) findViewById(R.id.payment_options_order_details_items_LinearLayout);
        orderItems = new ArrayList<>();

        transparentOverlay = (RelativeLayout) findViewById(R.id.payment_transparent_view);
        // Consumes clicks while the overlay is shown
        transparentOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        connectivityChecker = ConnectionDetector.getInstance(getApplicationContext());
        couponSelectButton = (ImageView) findViewById(R.id.img_coupon_select);
        if (null != couponSelectButton) {
            couponSelectButton.setOnClickListener(couponClickListener);
        }

        giftCardFlowLayout = (FlowLayout) findViewById(R.id.payment_options_gift_card_flow_layout);
        paymentAmountView = (TextView) findViewById(R.id.payment_amount_textview);
        itemCountView = (TextView) findViewById(R.id.item_count_textview);
        finalTotalView = (TextView) findViewById(R.id.order_final_total_value_textview);
        deliveryToView = (TextView) findViewById(R.id.delivery_to_textview);
        deliveryAddressView = (TextView) findViewById(R.id.delivery_to_address_textview);
        cityView = (TextView) findViewById(R.id.address_city_textview);
        stateView = (TextView) findViewById(R.id.address_state_textview);
        countryView = (TextView) findViewById(R.id.address_country_textview);
        mobileNumberView = (TextView) findViewById(R.id.mobile_number_value_textview);

        paymentModeList = (CustomListView) findViewById(R.id.layout_payment_mode_listview);
        payNowButton = (Button) findViewById(R.id.pay_now_button);

        couponCodeLayout = (RelativeLayout) findViewById(R.id.layout_coupon_code);
        giftCardLayout = (RelativeLayout) findViewById(R.id.layout_gift_card);
        offersLayout = (LinearLayout) findViewById(R.id.linear_layout_offers);
        offersTextLayout = (LinearLayout) findViewById(R.id.layout_line_offers_text);

        //Payment Mode Adapter instance.
        ArrayList<PaymentOptionsModel> paymentModes = new ArrayList<>();
        // The adapter keeps this list by reference. setPaymentModes later swaps in a new list
        // rather than copying rows into this one.
        paymentModeAdapter = new PaymentModeAdapter(this, paymentModes);
        paymentModeList.setAdapter(paymentModeAdapter);

        // Listeners are attached before scrollView and the error views are bound. None of them
        // runs until the user taps, and by then bindViews has finished.
        setupClickListeners();
        scrollView = (ScrollView) findViewById(R.id.scrollview_payment_options);

        errorScreenView = (RelativeLayout) findViewById(R.id.error_screen_view);
        errorScreenImage = (ImageView) findViewById(R.id.error_screen_image);
        errorScreenTitle = (TextView) findViewById(R.id.error_screen_title);
        errorScreenDescription = (TextView) findViewById(R.id.error_screen_description);
        errorRetryButton = (Button) findViewById(R.id.error_screen_retry_btn);
        errorRetryButton = (Button) findViewById(R.id.error_screen_retry_btn);
        buttonLayout = (LinearLayout) findViewById(R.id.button_linearlayout);

        // Retry hides the error screen and the page. When online, it reloads both config and the
        // payment list behind a white overlay, as onServiceConnected does. When offline, it shows
        // the error screen again with the internet message.
        errorRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                errorScreenView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                if (connectionDetector.isConnected()) {
                    transparentOverlay.setVisibility(View.VISIBLE);
                    transparentOverlay.setBackgroundColor(Color.WHITE);
                    Bundle params = new Bundle();
                    params.putSerializable("TAG", getResources().getString(R.string.config));
                    // Both reloads use mode 26. handleConfigResponse tells the replies apart by
                    // their TAG value.
                    sendRequest(26, params);
                    Bundle paymentRequesrParams = new Bundle();
                    paymentRequesrParams.putSerializable("TAG", getResources().getString(R.string.list));
                    sendRequest(26, paymentRequesrParams);
                } else {
                    showErrorScreen(getString(R.string.check_internet));
                }

            }
        });
    }


    /**
     * Rebuilds the price rows, gift card chips and coupon state from orderItems, then writes the
     * item count and the totals. Gift card and discount rows carry their model as JSON in the item
     * name, which Gson parses here. There is no try block, so a parse exception reaches the catch
     * in applyPaymentModes.
     */
    private void updateOrderSummary(String itemCount, final String inputPaymentDue) {
        orderDetailsContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GiftCard giftCardObject = null;
        // Unlike giftCardObject, this is not cleared inside the loop, so once a discount row is
        // seen every later iteration re-applies the applied-coupon state. The end result is
        // applied if any row is a discount and the hint otherwise. With no rows at all, neither
        // branch runs and the coupon views keep their earlier state.
        Discount discountObject = null;
        // Becomes true when any row is a gift card. It decides whether the chip layout stays
        // visible and gets an add chip.
        boolean isExists = false;


        // Chips are cleared along with the price rows, so a reload does not duplicate them.
        giftCardFlowLayout.removeAllViews();
        Gson gson = new Gson();

        for (int i = 0; i < orderItems.size(); i++) {
            String label = null;
            // Cleared for each row, so only a gift card row produces a chip below.
            giftCardObject = null;
            final OrderDetailsItemModel item = orderItems.get(i);

            // Label rules: gift card rows show the gift title and the card's last characters;
            // discount rows show a fixed label; shipping rate rows and rows with no id show their
            // name. Rows with any other id keep a null label and show no name.
            if (null != item.getId()) {
                if (item.getId().equals(getString(R.string.tag_gift_card))) {
                    giftCardObject = gson.fromJson(item.getName(), GiftCard.class);
                    // Example: for a card whose getLastCharacters returns "1234", the label is the
                    // gift title followed by " : ****1234".
                    label = getString(R.string.msg_offer_title_gift) + " : ****" + giftCardObject.getLastCharacters();
                } else if (item.getId().equals(getString(R.string.tag_discount_coupon))) {
                    discountObject = gson.fromJson(item.getName(), Discount.class);
                    label = getString(R.string.discount);
                } else if (item.getId().equalsIgnoreCase(getString(R.string.tag_shipping_rate))) {
                    label = item.getName();
                }
            } else {
                // label is still null at this point, so a row without an id always shows its name.
                if (TextUtils.isEmpty(label)) {
                    label = item.getName();
                }
            }

            View convertView = inflater.inflate(R.layout.order_details_item, null);
            TextView priceName = (TextView) convertView.findViewById(R.id.order_details_item_name_textview);
            TextView priceValue = (TextView) convertView.findViewById(R.id.order_details_item_value_textview);
            priceName.setText(label);

            // A shipping charge row with an amount of exactly 0 shows the free label in green
            // instead of a price. The match is on the item's name against the shipping charge
            // title, not on its id.
            if (item.getName().equalsIgnoreCase(getString(R.string.title_shipping_charge)) && item.getAmount() == 0.0f) {
                priceValue.setText(getString(R.string.label_free));
                priceValue.setTextColor(getResources().getColor(R.color.green));
            } else {
                // Deductions, meaning rows whose isAdd is false, get a "- " prefix and green text.
                // Example: an amount of 5.0 with isAdd false shows "- " followed by
                // formatPrice("5.0"); with isAdd true it shows only the formatted price in the
                // default color.
                String price = utility.formatPrice(String.valueOf(item.getAmount()));
                if (!item.isAdd()) {
                    price = "- " + price;
                    priceValue.setTextColor(ContextCompat.getColor(this, R.color.green));
                }
                priceValue.setText(price);
            }

            //Add Price
            orderDetailsContainer.addView(convertView);

            //Gift Cards
            if (giftCardObject != null) {
                // Each gift card row also gets a chip showing the card's last characters and a
                // remove control. A confirmed removal sends the row's whole JSON name, not just a
                // code.
                isExists = true;
                giftCardFlowLayout.setVisibility(View.VISIBLE);
                final View flowView = inflater.inflate(R.layout.payment_options_gift_card_item_flow_layout, null);
                TextView giftName = (TextView) flowView.findViewById(R.id.payment_options_gift_name);
                ImageView deleteIv = (ImageView) flowView.findViewById(R.id.payment_options_gift_remove_iv);
                deleteIv.setColorFilter(ContextCompat.getColor(this, R.color.green));

                giftName.setText("****" + giftCardObject.getLastCharacters());
                RelativeLayout removeImage = (RelativeLayout) flowView.findViewById(R.id.payment_options_gift_remove);

                // Removal needs connectivity and a confirmation. Offline, only a message appears.
                removeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (connectionDetector.isConnected()) {
                            confirmRemoveGiftCard(item.getName());
                        } else {
                            showMessage(getString(R.string.check_internet));
                        }
                    }
                });
                FlowLayout.LayoutParams flowParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT
                        , FlowLayout.LayoutParams.WRAP_CONTENT);
                flowParams.rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                flowView.setLayoutParams(flowParams);
                giftCardFlowLayout.addView(flowView);
            }
            if (discountObject != null) {
                couponCodeHintView.setVisibility(View.GONE);
                appliedCouponLayout.setVisibility(View.VISIBLE);
                couponSelectImage.setVisibility(View.VISIBLE);
                // The code is stripped below, and this stripped value is what confirmRemoveCoupon
                // later sends to remove the coupon.
                appliedCouponCode = discountObject.getCode();
                String mobileDiscountTag = preferences.getString(getString(R.string.tag_mobile_discount), "");
                if (!TextUtils.isEmpty(mobileDiscountTag)) {
                    // Example: with code "SAVE10MOB" and tag "MOB" the displayed code becomes
                    // "SAVE10". String.replace removes every occurrence of the tag, not only a
                    // trailing one.
                    if (appliedCouponCode.contains(mobileDiscountTag)) {
                        appliedCouponCode = appliedCouponCode.replace(mobileDiscountTag, "");
                    }
                }
                // The code is shown in color, followed by the applied message; Html.fromHtml
                // renders the font tags.
                String codeLayout = "<font color=\"#0099cc\">" + appliedCouponCode + "</font> " + getString(R.string.msg_discount_applied) + "</font>";
                Spanned codeString = Html.fromHtml(codeLayout);
                appliedCouponCodeView.setText(codeString);
                String discountAmount = utility.formatPrice(discountObject.getAmount());
                appliedCouponStatusView.setText(getString(R.string.msg_coupon_code_applied_message) + " " + discountAmount);
            } else {
                couponCodeHintView.setVisibility(View.VISIBLE);
                appliedCouponLayout.setVisibility(View.GONE);
            }
        }


        // With no gift cards the chip row hides entirely. Otherwise an add chip is placed after
        // the card chips and opens the gift card dialog, so more cards can be added from there.
        if (isExists == false) {
            giftCardFlowLayout.setVisibility(View.GONE);
        } else {
            // The add chip is appended after the loop, so it always follows the last card chip.
            View flowView = inflater.inflate(R.layout.payment_options_gift_card_add_sing, null);
            flowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showGiftCardDialog();
                }
            });

            int dimension = (int) getResources().getDimension(R.dimen.top_margin_26);
            FlowLayout.LayoutParams flowParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT
                    , dimension);
            flowParams.rightMargin = 1;
            flowView.setLayoutParams(flowParams);
            giftCardFlowLayout.addView(flowView);
        }

        // Counts above 1 use the plural string; "1" and "0" both use the singular one. Example:
        // "3" formats msg_items_count_normal with "3". A value that does not parse as an int
        // throws NumberFormatException.
        if (Integer.parseInt(itemCount) > 1) {
            itemCountView.setText(String.format(getString(R.string.msg_items_count_normal), itemCount));
        } else {
            itemCountView.setText(String.format(getString(R.string.msg_item_count_normal), itemCount));
        }
        // An empty due leaves the toolbar price unchanged. The two views below are set either way:
        // paymentAmountView with the raw string and finalTotalView with the formatted one.
        if (!TextUtils.isEmpty(inputPaymentDue)) {
            cartPriceView.setText(utility.formatPrice(inputPaymentDue) + "  ");
        }
        paymentAmountView.setText(inputPaymentDue);
        finalTotalView.setText(utility.formatPrice(inputPaymentDue));
    }

    /**
     * Asks for confirmation, then sends a mode 45 remove request that carries the gift card JSON
     * under tag_model_json. The transparent overlay blocks taps until handleGiftCardResponse hides
     * it. Choosing no only closes the dialog.
     */
    private void confirmRemoveGiftCard(final String giftCardObject) {
        try {
            new AlertDialog.Builder(PaymentOptionsActivity.this)
                    .setTitle(getString(R.string.dialog_update_cart_alert))
                    .setMessage(getString(R.string.msg_are_you_sure_gift))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Bundle requestParams = new Bundle();
                                requestParams.putSerializable("TAG", getString(R.string.remove));
                                requestParams.putString(getString(R.string.tag_model_json), giftCardObject);
                                // The request is sent before the overlay appears; both happen on
                                // the UI thread, so the reply cannot be handled in between.
                                sendRequest(45, requestParams);
                                transparentOverlay.setVisibility(View.VISIBLE);
                                transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                            } catch (Exception e) {
                                new ErrorReportTask(PaymentOptionsActivity.this, e,
                                        getResources().getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    })
                    .show();
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }


    /**
     * Same confirmation flow as the gift card removal, using mode 35 with the coupon code under
     * tag_code. The remove branch of handleCouponResponse hides the overlay whatever the outcome.
     */
    private void confirmRemoveCoupon(final String couponCode) {
        try {
            new AlertDialog.Builder(PaymentOptionsActivity.this)
                    .setTitle(getString(R.string.dialog_update_cart_alert))
                    .setMessage(getString(R.string.msg_are_you_sure_coupon))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Bundle requestParams = new Bundle();
                                requestParams.putSerializable("TAG", getString(R.string.remove));
                                requestParams.putString(getString(R.string.tag_code), couponCode);
                                // couponCode is the displayed, tag-stripped appliedCouponCode
                                // captured when the dialog was built.
                                sendRequest(35, requestParams);
                                transparentOverlay.setVisibility(View.VISIBLE);
                                transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                            } catch (Exception e) {
                                new ErrorReportTask(PaymentOptionsActivity.this, e,
                                        getResources().getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    })
                    .show();
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }


    /**
     * Wires row selection, Pay Now and the two offer rows. Pay Now reads the selection that the
     * row click stores in the adapter.
     */
    private void setupClickListeners() {
        paymentModeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Selection is only the adapter's index. Redrawing the list lets getView show
                    // the marker and, for an Android Pay row, swap Pay Now for the wallet button.
                    paymentModeAdapter.selectedPosition = position;
                    paymentModeAdapter.notifyDataSetChanged();
                    PaymentOptionsModel paymentOptionsModel = paymentModeAdapter.paymentModes.get(paymentModeAdapter.selectedPosition);
                } catch (Exception e) {
                    new ErrorReportTask(PaymentOptionsActivity.this, e,
                            getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        });
        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pay Now needs a selected row and connectivity. If either check fails, the user
                // gets its own message and no request is sent.
                if (paymentModeAdapter.selectedPosition != -1) {
                    if (connectivityChecker.isConnected()) {
                        try {
                            PaymentOptionsModel paymentOptionsModel = paymentModeAdapter.paymentModes.get(paymentModeAdapter.selectedPosition);
                            // The analytics event is sent before branching, so every mode picked
                            // while online is tracked, whichever path it then takes.
                            trackPaymentSelected(paymentOptionsModel);
                            // Routes by the mode's id, compared case-insensitively with resource
                            // strings: credit card, web, Android Pay, and any other mode.
                            if (paymentOptionsModel.getId().equalsIgnoreCase(getString(R.string.credit_card))) {
                                Intent creditCardActivity = new Intent(getApplicationContext(), CardDetailsActivity.class);
                                if (null != shippingAddress) {
                                    Gson gson = new Gson();
                                    String addressJson = gson.toJson(shippingAddress);
                                    creditCardActivity.putExtra(getString(R.string.address), addressJson);
                                }
                                creditCardActivity.putExtra(getString(R.string.tag_payment_model), paymentOptionsModel);
                                creditCardActivity.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);

                                // Started for a result, so a checkout failure reported by the card
                                // screen can be passed back to this screen's caller in
                                // onActivityResult.
                                startActivityForResult(creditCardActivity, REQUEST_CODE_CREDIT_CARD);
                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            } else if (paymentOptionsModel.getId().equalsIgnoreCase(getString(R.string.others_web))) {
                                openWebCheckout(paymentOptionsModel);
                            } else if (paymentOptionsModel.getId().equalsIgnoreCase(getString(R.string.android_pay))) {
                                // The preview test looks at the launcher activity's class name,
                                // the same test used in handleConfigResponse. In a preview launch,
                                // Android Pay only shows an information dialog.
                                if (getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()
                                        .getClassName().contains("PreviewMainActivity")) {
                                    String infoMessage = getString(R.string.msg_android_pay_info);
                                    showInfoDialog(infoMessage);
                                } else {
                                    // Outside preview, the wallet fragment button takes the place
                                    // of Pay Now, and payment continues through that fragment's
                                    // masked wallet result.
                                    payNowButton.setVisibility(View.GONE);
                                    walletFragmentContainer.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Other modes, such as a bank deposit, are placed by the service;
                                // its get_view_type reply names the screen that shows the outcome.
                                transparentOverlay.setVisibility(View.VISIBLE);
                                transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                                Bundle params = new Bundle();
                                params.putString("TAG", getString(R.string.get_view_type));
                                params.putSerializable(getString(R.string.tag_payment_model), paymentOptionsModel);
                                // The reply comes back as a get_view_type result in
                                // handleConfigResponse, which begins by hiding this overlay.
                                sendRequest(26, params);
                            }
                        } catch (Exception e) {
                            new ErrorReportTask(PaymentOptionsActivity.this, e,
                                    getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                        }
                    } else {
                        showMessage(getResources().getString(R.string.check_internet));
                    }
                } else {
                    showMessage(getResources().getString(R.string.select_payment_mode));
                }
            }
        });
        // The gift card row always opens the dialog, so further cards can be applied.
        giftCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGiftCardDialog();
            }
        });
        couponCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coupon row opens the apply dialog only while no coupon is applied. Removal
                // goes through couponSelectButton instead.
                if (TextUtils.isEmpty(appliedCouponCode)) {
                    showCouponDialog();
                }
            }
        });
    }

    /**
     * The current offer dialog and its controls. Each show call replaces these fields, so the
     * coupon and gift card replies always act on the most recently opened dialog.
     */
    private android.app.Dialog offersDialog;
    private RelativeLayout dialogProgressView;
    private TextView dialogActionButton;
    private TextInputLayout offerInputLayout;
    private EditText offerEditText;

    /**
     * Opens the shared offers layout, set up for a discount code. Apply checks for a non-empty
     * trimmed code, shows progress, hides the button, locks the input and sends a mode 35 apply
     * request. handleCouponResponse restores the controls.
     */
    private void showCouponDialog() {
        offersDialog = new android.app.Dialog(PaymentOptionsActivity.this);
        offersDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        offersDialog.setContentView(R.layout.dialog_offers);
        offersDialog.setCancelable(true);
        final RelativeLayout progressView = (RelativeLayout) offersDialog.findViewById(R.id.dialog_progressbar_view);

        TextView label = (TextView) offersDialog.findViewById(R.id.textview_offer);
        label.setText(getString(R.string.offer_title_coupon));

        final EditText couponText = (EditText) offersDialog.findViewById(R.id.editTxt_offer);
        // A non-empty appliedCouponCode is prefilled, with the cursor placed after its last
        // character.
        if (!TextUtils.isEmpty(appliedCouponCode)) {
            couponText.setText(appliedCouponCode);
            couponText.setSelection(couponText.getText().length());
        }
        final TextInputLayout inputLayout = (TextInputLayout) offersDialog.findViewById(R.id.offer_TextInputLayout);
        inputLayout.setHint(getString(R.string.offer_hint_coupon));

        ImageView closeButton = (ImageView) offersDialog.findViewById(R.id.img_cancel);
        final TextView applyButton = (TextView) offersDialog.findViewById(R.id.btn_offer);
        applyButton.setText(getString(R.string.shopping_cart_coupon_code_apply_coupon));
        applyButton.setAllCaps(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offersDialog.dismiss();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String coupon = couponText.getText().toString().trim();
                    // Input that is only whitespace trims to empty. It shows the error span and
                    // sends nothing.
                    if (coupon.isEmpty()) {
                        SpannableString ss1 = new SpannableString(getString(R.string.offer_empty_coupon));
                        ss1.setSpan(new ErrorSpan(AppConfig.typeface), 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        inputLayout.setErrorEnabled(true);
                        inputLayout.setError(ss1);
                    } else {
                        inputLayout.setError("");
                        inputLayout.setErrorEnabled(false);
                        progressView.setVisibility(View.VISIBLE);
                        applyButton.setVisibility(View.GONE);
                        couponText.setEnabled(false);
                        Bundle request = new Bundle();
                        request.putSerializable("TAG", getString(R.string.tag_apply));
                        request.putString(getString(R.string.tag_code), coupon);
                        sendRequest(35, request);
                    }
                } catch (Exception e) {
                    new ErrorReportTask(PaymentOptionsActivity.this, e,
                            getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        });
        // Stored just before show, so the reply handlers can find this dialog's progress view,
        // button, input layout and text field.
        dialogProgressView = progressView;
        dialogActionButton = applyButton;
        offerInputLayout = inputLayout;
        offerEditText = couponText;
        offersDialog.show();
    }

    /**
     * Same layout and flow as the coupon dialog, but never prefilled, with gift card texts, and
     * sending mode 45, which handleGiftCardResponse answers.
     */
    private void showGiftCardDialog() {
        offersDialog = new android.app.Dialog(PaymentOptionsActivity.this);
        offersDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        offersDialog.setContentView(R.layout.dialog_offers);
        offersDialog.setCancelable(true);
        final RelativeLayout progressView = (RelativeLayout) offersDialog.findViewById(R.id.dialog_progressbar_view);
        TextView label = (TextView) offersDialog.findViewById(R.id.textview_offer);
        label.setText(getString(R.string.msg_offer_title_gift));

        final EditText couponText = (EditText) offersDialog.findViewById(R.id.editTxt_offer);
        final TextInputLayout inputLayout = (TextInputLayout) offersDialog.findViewById(R.id.offer_TextInputLayout);
        inputLayout.setHint(getString(R.string.add_gift_card_code));

        ImageView closeButton = (ImageView) offersDialog.findViewById(R.id.img_cancel);
        final TextView applyButton = (TextView) offersDialog.findViewById(R.id.btn_offer);
        applyButton.setText(getString(R.string.offer_button_gift));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offersDialog.dismiss();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String coupon = couponText.getText().toString().trim();
                if (coupon.isEmpty()) {
                    inputLayout.setErrorEnabled(true);
                    SpannableString ss1 = new SpannableString(getString(R.string.offer_empty_gift));
                    ss1.setSpan(new ErrorSpan(AppConfig.typeface), 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    inputLayout.setError(ss1);
                } else {
                    inputLayout.setErrorEnabled(false);
                    inputLayout.setError("");
                    progressView.setVisibility(View.VISIBLE);
                    applyButton.setVisibility(View.GONE);
                    couponText.setEnabled(false);
                    Bundle requestParams = new Bundle();
                    requestParams.putSerializable("TAG", getString(R.string.tag_apply));
                    requestParams.putString(getString(R.string.tag_code), coupon);
                    // The gift card code travels under the same tag_code key that coupons use; the
                    // mode number keeps the two kinds apart.
                    sendRequest(45, requestParams);
                }
            }
        });

        dialogProgressView = progressView;
        dialogActionButton = applyButton;
        offerInputLayout = inputLayout;
        offerEditText = couponText;
        offersDialog.show();
    }


    /**
     * Non-cancelable dialog with retry and back. When online, retry reloads only the payment list
     * behind a white overlay, not the config.
     */
    public void showErrorDialog(String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentOptionsActivity.this);

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(getString(R.string.btn_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (connectivityChecker.isConnected()) {
                                    transparentOverlay.setVisibility(View.VISIBLE);
                                    transparentOverlay.setBackgroundColor(Color.WHITE);
                                    scrollView.setVisibility(View.GONE);
                                    buttonLayout.setVisibility(View.GONE);
                                    Bundle paymentRequesrParams = new Bundle();
                                    paymentRequesrParams.putSerializable("TAG", getResources().getString(R.string.list));
                                    sendRequest(26, paymentRequesrParams);
                                    dialog.cancel();
                                } else {
                                    // Offline, retry opens another error dialog with the
                                    // no-internet message, so the user can keep retrying or leave.
                                    showErrorDialog(getResources().getString(R.string.internet_unavailble));
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.btn_back),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Back closes the payment screen altogether.
                                finish();
                            }
                        });


        alertDialogBuilder.create().show();

    }

    /**
     * Attached to the coupon icon. Offline it only shows a message; otherwise it asks to remove
     * the current appliedCouponCode.
     */
    private final View.OnClickListener couponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (connectionDetector.isConnected()) {
                confirmRemoveCoupon(appliedCouponCode);
            } else {
                showMessage(getString(R.string.check_internet));
            }
        }
    };

    /**
     * Sends one analytics event with the mode's name, the cart amount as text, and fixed platform
     * values, plus a feature and action pair in the elements JSON.
     */
    private void trackPaymentSelected(PaymentOptionsModel paymentOptionsModel) {
        try {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(PaymentOptionsActivity.this);
            HashMap<String, Object> macroParams = new HashMap<>();
            macroParams.put(getString(R.string.tag_analytics_macro_payment_mode), paymentOptionsModel.getName());
            // The amount is String.valueOf of the float: 49.5f is sent as "49.5", and a cart not
            // yet loaded as "0.0".
            macroParams.put(getString(R.string.tag_analytics_macro_cart_amount), String.valueOf(cartAmount));
            macroParams.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            macroParams.put(getString(R.string.tag_analytics_macro_ecom_platform), getString(R.string.tag_analytics_macro_value_ecom_platform));
            JSONObject elementsJson = new JSONObject();
            elementsJson.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_payment));
            elementsJson.put(getString(R.string.tag_analytics_action), getString(R.string.action_payment_option));
            tracker.trackEvent(macroParams, elementsJson);
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }


    /**
     * Non-cancelable dialog with a title and one OK button. Its listener is empty, and the
     * AlertDialog button dismisses the dialog by itself.
     */
    private void showInfoDialog(String message) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    PaymentOptionsActivity.this);

            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(getString(R.string.msg_information));
            alertDialogBuilder
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.Ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })

            ;
            alertDialogBuilder.create().show();
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }


    /**
     * Handles three sources: the card screen, Play services error resolution and the wallet
     * fragment. Results with null data always go to the else branch, whatever their request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only card results with data take this branch. If the failure extra is present, this
        // screen returns RESULT_OK with the same flag and closes, passing the failure on to its
        // caller; otherwise nothing more happens.
        if (null != data && requestCode == REQUEST_CODE_CREDIT_CARD) {
            if (data.hasExtra(getString(R.string.tag_checkout_failure))) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(getString(R.string.tag_checkout_failure), true);
                setResult(RESULT_OK, resultIntent);
                finish();
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        } else {
            try {
                // retrieve the error code, if available
                int errorCode = -1;
                if (data != null) {
                    // Without data or the extra, errorCode stays -1, which handleWalletError maps
                    // to the unexpected-error message.
                    errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
                }
                switch (requestCode) {
                    case REQUEST_CODE_RESOLVE_ERR:
                        handleWalletError(errorCode);
                        break;
                    // Matches the masked wallet request code from setupWalletFragment. RESULT_OK
                    // with data stores the masked wallet in SDKUtility and applies it; a cancel is
                    // silent; any other result code is handled as a wallet error.
                    case WALLET_FRAGMENT_ID:
                        switch (resultCode) {
                            case Activity.RESULT_OK:
                                if (data != null) {
                                    MaskedWallet wallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                                    SDKUtility.getInstance(PaymentOptionsActivity.this).setMaskedWallet(wallet);
                                    applyMaskedWallet(wallet);
                                }
                                break;
                            case Activity.RESULT_CANCELED:
                                break;
                            default:
                                handleWalletError(errorCode);
                                break;
                        }
                        break;
                    // Any other request code goes to the base class.
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
            } catch (Exception e) {
                new ErrorReportTask(this, e,
                        getResources().getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Request code for CardDetailsActivity. onActivityResult checks it only together with non-null
     * data.
     */
    private static final int REQUEST_CODE_CREDIT_CARD = 201;
    /**
     * Request code checked for Play services error-resolution results, which go straight to
     * handleWalletError.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 1;

    /**
     * Maps wallet error codes to user messages: 402 gives the service-unavailable text, 406
     * spending limit, 409 buyer account and 411 authentication. 404, 405, 412, 413 and every other
     * code, -1 included, give the unexpected-error text. The code is written to the debug log
     * first.
     */
    private void handleWalletError(int errorCode) {
        try {
            DebugLog.log(LOG_TAG, "Wallet error:" + errorCode);
            switch (errorCode) {
                case 402:
                    showMessage(getString(R.string.msg_android_pay_service_unavailable));
                    break;
                case 404:
                    showMessage(getString(R.string.unexpected_error));
                    break;
                case 405:
                case 412:
                case 413:
                    showMessage(getString(R.string.unexpected_error));
                    break;
                case 406:
                    showMessage(getString(R.string.msg_spending_limit_exceed));
                    break;
                case 409:
                    showMessage(getString(R.string.msg_buyer_account_fail));
                    break;
                case 411:
                    showMessage(getString(R.string.msg_android_pay_auth_failed));
                    break;
                default:
                    showMessage(getString(R.string.unexpected_error));
                    break;
            }
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

    }

    /**
     * Updates the SDK checkout with the masked wallet behind a white overlay. On success the
     * overlay hides and AndroidPayCheckoutActivity opens; this screen is not finished and stays
     * below it. On a failure callback, or an exception while starting the update, the overlay
     * hides and a generic error is shown.
     */
    private void applyMaskedWallet(MaskedWallet maskedWallet) {
        try {
            transparentOverlay.setVisibility(View.VISIBLE);
            transparentOverlay.setBackgroundColor(Color.WHITE);

            SDKUtility sdkUtility = SDKUtility.getInstance(PaymentOptionsActivity.this);
            Checkout checkout = sdkUtility.getCheckout();
            sdkUtility.updateCheckout(checkout, maskedWallet, new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    navigateToAndroidPay(checkout);
                }

                @Override
                public void failure(BuyClientError error) {
                    // Only the error body goes to the debug log; the user sees the generic
                    // message.
                    DebugLog.log(LOG_TAG, "Error updating checkout: " + error.getRetrofitErrorBody());
                    showMessage(getString(R.string.unexpected_error));
                    transparentOverlay.setVisibility(View.GONE);
                }

                private void navigateToAndroidPay(Checkout checkout) {
                    transparentOverlay.setVisibility(View.GONE);
                    Intent androidactivity = new Intent(PaymentOptionsActivity.this, AndroidPayCheckoutActivity.class);
                    if (null != shippingAddress) {
                        Gson gson = new Gson();
                        String addressJson = gson.toJson(shippingAddress);
                        androidactivity.putExtra(getString(R.string.address), addressJson);
                    }

                    androidactivity.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                    startActivity(androidactivity);
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            });
        } catch (Exception e) {
            // The exception path reports first, then clears the overlay as the failure callback
            // does, so the page does not stay blocked.
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
            showMessage(getString(R.string.unexpected_error));
            transparentOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the web checkout container with order id "0" and the cart amount.
     */
    private void openWebCheckout(PaymentOptionsModel paymentOptionsModel) {
        // The feature_details JSON names the checkout feature with container_id "1" and is passed
        // as a string extra, together with the cart amount, payment model and buy-now flag.
        try {
            JSONObject featureDetailsActivity = new JSONObject();
            featureDetailsActivity.put("feature_name", getString(R.string.title_checkout));
            featureDetailsActivity.put("container_id", "1");
            Intent webCheckoutActivity = new Intent(PaymentOptionsActivity.this, MainActivityContainer.class);
            webCheckoutActivity.putExtra("feature_details", featureDetailsActivity.toString());
            webCheckoutActivity.putExtra("payment_amount", cartAmount);
            webCheckoutActivity.putExtra(getString(R.string.tag_payment_model), paymentOptionsModel);
            webCheckoutActivity.putExtra("orderId", "0");
            webCheckoutActivity.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
            startActivity(webCheckoutActivity);
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
        } catch (Exception e) {
            new ErrorReportTask(PaymentOptionsActivity.this, e,
                    getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * First network step: once the base class reports the bound service, the page is hidden behind
     * a white overlay and config and list requests go out, both as mode 26. The toolbar title is
     * set here too.
     */
    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {

        transparentOverlay.setVisibility(View.VISIBLE);
        transparentOverlay.setBackgroundColor(Color.WHITE);
        scrollView.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        Bundle paymentRequesrParams = new Bundle();
        paymentRequesrParams.putSerializable("TAG", getResources().getString(R.string.config));
        sendRequest(26, paymentRequesrParams);
        paymentRequesrParams = new Bundle();
        paymentRequesrParams.putSerializable("TAG", getResources().getString(R.string.list));
        sendRequest(26, paymentRequesrParams);
        setToolbarTitle(Html.fromHtml(getString(R.string.title_payment_mode)));
    }


    /**
     * Plays the slide in the opposite direction from the one used when opening the next screens.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    /**
     * Logs a screen view on every resume, including returns from the card, web and Android Pay
     * screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        trackScreenView();
    }

    /**
     * Sends an event with the payment-option feature name, the screens action and the platform
     * macro. On failure it is reported with the app id from settings.
     */
    private void trackScreenView() {
        try {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(PaymentOptionsActivity.this);
            JSONObject elementsJson = new JSONObject();
            String feature_name = getString(R.string.tag_analytics_payment_option);
            elementsJson.put(getString(R.string.tag_analytics_feature_name), feature_name);
            elementsJson.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
            HashMap<String, Object> macroParam = new HashMap<>();
            macroParam.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            tracker.trackEvent(macroParam, elementsJson);

        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    AppConfig.settings.getApp_id(), "",
                    getClass().getSimpleName()).execute();
        }
    }



    //Payment Mode Adapter
    private class PaymentModeAdapter extends BaseAdapter {
        /**
         * Backs the payment mode list with single selection by index. The activity reference is
         * only used for its layout inflater.
         */
        PaymentOptionsActivity activity;
        ArrayList<PaymentOptionsModel> paymentModes;
        /**
         * -1 means nothing is selected, and Pay Now refuses to continue in that state.
         * setPaymentModes does not reset it, so after a reload the same index stays selected.
         */
        int selectedPosition = -1;

        public PaymentModeAdapter(PaymentOptionsActivity contex, ArrayList<PaymentOptionsModel> modes) {
            activity = contex;
            paymentModes = modes;
        }

        @Override
        public int getCount() {
            return paymentModes.size();
        }

        /**
         * Replaces the list reference and redraws; the selection index is left as it was.
         */
        public void setPaymentModes(ArrayList<PaymentOptionsModel> payModes) {
            paymentModes = payModes;
            notifyDataSetChanged();
        }

        /**
         * Rows are read elsewhere through paymentModes.get by index, not through getItem.
         */
        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Reuses row views through the ViewHolder kept in each view's tag. The selected row gets
         * the filled icon in the toolbar color; the others get a gray circle. Drawing the selected
         * row also chooses between Pay Now and the wallet container, so the swap follows any
         * selection that redraws the list. Errors are reported, and the incoming convertView is
         * returned.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                LayoutInflater inflater = activity.getLayoutInflater();
                final PaymentOptionsModel paymentmode = paymentModes.get(position);
                ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.activity_payment_option_item, null);

                    holder = new ViewHolder();
                    holder.label = (TextView) convertView
                            .findViewById(R.id.payment_mode_textview);
                    holder.icon = (ImageView) convertView
                            .findViewById(R.id.selected_paymentmode_imageview);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Every unselected row gets the plain circle, including rows in a reused view that
                // once showed the selected icon.
                if (selectedPosition == -1 || selectedPosition != position) {
                    holder.icon.setImageResource(R.drawable.circle_with_border_drawable);
                    holder.icon.setColorFilter(ContextCompat.getColor(PaymentOptionsActivity.this, R.color.grid_background_color));
                } else {
                    holder.icon.setImageResource(R.drawable.icon_address_selected);
                    holder.icon.setColorFilter(ContextCompat.getColor(PaymentOptionsActivity.this, R.color.toolbar_background_color));

                    // Both flags are set in handleConfigResponse and the availability callback. In
                    // preview, or when Android Pay is unavailable, Pay Now stays as it is.
                    if (androidPayAvailable && !isPreviewMode) {
                        if (paymentmode.getId().equalsIgnoreCase(getString(R.string.android_pay))) {
                            payNowButton.setVisibility(View.GONE);
                            walletFragmentContainer.setVisibility(View.VISIBLE);
                        } else {
                            payNowButton.setVisibility(View.VISIBLE);
                            walletFragmentContainer.setVisibility(View.GONE);
                        }
                    }
                }
                holder.label.setText(paymentmode.getName());
                return convertView;
            } catch (Exception e) {
                new ErrorReportTask(PaymentOptionsActivity.this.getApplicationContext(), e,
                        getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
            return convertView;
        }

        /**
         * Caches one row's label and icon, so getView skips findViewById when a view is reused.
         */
        private class ViewHolder {
            TextView label;
            ImageView icon;
        }
    }

    /**
     * Adds this activity's messenger, so each reply is delivered to ResponseHandler. Every request
     * on this screen goes through this overload.
     */
    @Override
    public void sendRequest(int mode, Bundle params) {
        sendRequest(mode, params, messenger);
    }


    /**
     * Sends replies on by message.what, using the same mode numbers as the sendRequest calls: 26,
     * 35 and 45. Any other value is ignored.
     */
    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 26:
                    handleConfigResponse(message);
                    break;
                case 35:
                    handleCouponResponse(message);
                    break;
                case 45:
                    handleGiftCardResponse(message);
                    break;
            }
        }
    }

    /**
     * Handles apply and remove replies for a coupon. A successful apply refreshes the list so the
     * summary shows the discount, then closes the dialog. A failed apply with an error message
     * shows it under the input; one without the message key closes the dialog. Remove replies
     * clear the coupon state on success, show a message on failure, and always reveal the page.
     */
    private void handleCouponResponse(Message message) {
        try {
            Bundle response = message.getData();
            if (response.containsKey("TAG")) {
                String requestType = response.getString("TAG");
                if (requestType.equalsIgnoreCase(getString(R.string.tag_apply))) {
                    if (response.getBoolean("REQUEST_STATUS")) {
                        // The code from the reply, not the typed text, becomes appliedCouponCode.
                        // updateOrderSummary replaces it with the stripped discount code when the
                        // reloaded list holds a discount row.
                        appliedCouponCode = response.getString(getString(R.string.tag_code));
                        Bundle requestConfig = new Bundle();
                        requestConfig.putSerializable("TAG", getString(R.string.list));
                        sendRequest(26, requestConfig);

                        offerInputLayout.setError("");
                        offerInputLayout.setErrorEnabled(false);
                        if (offersDialog != null) {
                            offersDialog.dismiss();
                        }
                    } else {
                        // A failure whose message is empty leaves the dialog open with no new
                        // error text.
                        if (response.containsKey(getString(R.string.tag_error_message))) {
                            String errorMessage = response.getString(getString(R.string.tag_error_message));
                            if (!TextUtils.isEmpty(errorMessage)) {
                                if (offerInputLayout != null) {
                                    SpannableString ss1 = new SpannableString(errorMessage);
                                    ss1.setSpan(new ErrorSpan(AppConfig.typeface), 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    offerInputLayout.setError(ss1);
                                    offerInputLayout.setErrorEnabled(true);
                                }
                            }
                        } else {
                            if (offersDialog != null) {
                                offersDialog.dismiss();
                            }
                        }
                    }
                    // Apply replies always restore the latest dialog's progress view, button and
                    // input, even after that dialog was dismissed.
                    dialogProgressView.setVisibility(View.GONE);
                    dialogActionButton.setVisibility(View.VISIBLE);
                    offerEditText.setEnabled(true);
                } else if (requestType.equalsIgnoreCase(getString(R.string.remove))) {
                    if (response.getBoolean("REQUEST_STATUS")) {
                        // Clearing the code lets the coupon row open the apply dialog again.
                        appliedCouponCode = "";
                        couponCodeHintView.setVisibility(View.VISIBLE);
                        appliedCouponLayout.setVisibility(View.GONE);
                        couponSelectImage.setVisibility(View.GONE);
                        Bundle couponConfig = new Bundle();
                        couponConfig.putSerializable("TAG", getString(R.string.list));
                        sendRequest(26, couponConfig);
                    } else {
                        if (response.containsKey(getString(R.string.tag_error_message))) {
                            showMessage(response.getString(getString(R.string.tag_error_message)));
                        }
                    }
                    transparentOverlay.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Follows the coupon handler, but no gift card state is stored here. Applied cards come back
     * only as order rows in the next list reply, which updateOrderSummary turns into chips.
     */
    private void handleGiftCardResponse(Message message) {
        try {
            Bundle response = message.getData();
            if (response.containsKey("TAG")) {
                String requestType = response.getString("TAG");
                if (requestType.equalsIgnoreCase(getString(R.string.tag_apply))) {  // Gift Apply
                    if (response.getBoolean("REQUEST_STATUS")) {
                        Bundle requestConfig = new Bundle();
                        requestConfig.putSerializable("TAG", getString(R.string.list));
                        sendRequest(26, requestConfig);
                        offerInputLayout.setError("");
                        offerInputLayout.setErrorEnabled(false);
                        if (offersDialog != null) {
                            offersDialog.dismiss();
                        }
                    } else {
                        if (response.containsKey(getString(R.string.tag_error_message))) {
                            String errorMessage = response.getString(getString(R.string.tag_error_message));
                            if (!TextUtils.isEmpty(errorMessage)) {
                                if (offerInputLayout != null) {
                                    SpannableString ss1 = new SpannableString(errorMessage);
                                    ss1.setSpan(new ErrorSpan(AppConfig.typeface), 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    offerInputLayout.setError(ss1);
                                    offerInputLayout.setErrorEnabled(true);
                                }
                            }
                        } else {
                            if (offersDialog != null) {
                                offersDialog.dismiss();
                            }
                        }
                    }
                    dialogProgressView.setVisibility(View.GONE);
                    dialogActionButton.setVisibility(View.VISIBLE);
                    offerEditText.setEnabled(true);
                } else if (requestType.equalsIgnoreCase(getString(R.string.remove))) { // Gift Remove
                    // The overlay from confirmRemoveGiftCard is hidden before the outcome is
                    // checked.
                    transparentOverlay.setVisibility(View.GONE);
                    if (response.getBoolean("REQUEST_STATUS")) {
                        Bundle requestConfig = new Bundle();
                        requestConfig.putSerializable("TAG", getString(R.string.list));
                        sendRequest(26, requestConfig);
                    } else {
                        if (response.containsKey(getString(R.string.tag_error_message))) {
                            String errorMessage = response.getString(getString(R.string.tag_error_message));
                            if (!TextUtils.isEmpty(errorMessage)) {
                                // The failure text appears only if an offer dialog was opened
                                // earlier on this screen, since both the field error and
                                // showMessage sit inside this null check.
                                if (offerInputLayout != null) {
                                    offerInputLayout.setError(errorMessage);
                                    offerInputLayout.setErrorEnabled(true);
                                    showMessage(errorMessage);
                                }
                            }
                        } else {
                            if (offersDialog != null) {
                                offersDialog.dismiss();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles the three kinds of mode 26 reply, told apart by TAG: list, config and get_view_type.
     * Every reply first hides the overlay and shows the page; the Android Pay check below then
     * turns the overlay back on.
     */
    private void handleConfigResponse(Message message) {
        transparentOverlay.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        try {
            Bundle response = message.getData();
            boolean status = response.getBoolean("REQUEST_STATUS");
            String requestType = response.getString("TAG");
            if (requestType.equalsIgnoreCase(getString(R.string.list))) {
                if (status) {
                    scrollView.setVisibility(View.VISIBLE);
                    ArrayList<PaymentOptionsModel> payModes = (ArrayList<PaymentOptionsModel>) response.getSerializable(getResources().getString(R.string.list));
                    androidPayAvailable = containsAndroidPay(payModes);
                    if (androidPayAvailable) {
                        PaymentOptionsModel androidPayModel = findAndroidPayModel(payModes);
                        // The Android Pay key for the wallet request is carried in that mode's
                        // label. It is copied into settings, where setupWalletFragment reads it.
                        AppConfig.settings.setAndroid_pay_key(androidPayModel.getLabel());
                    }

                    // A launcher activity whose name contains PreviewMainActivity keeps
                    // isPreviewMode true and skips the availability check. The modes then load as
                    // returned, with the Android Pay row still included.
                    if (getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()
                            .getClassName().contains("PreviewMainActivity")) {
                        // Preview build: Android Pay stays disabled

                    } else {
                        isPreviewMode = false;
                        if (androidPayAvailable) {
                            // The overlay stays up until the availability callback applies the
                            // list. Returning here also skips the default selection below.
                            transparentOverlay.setVisibility(View.VISIBLE);
                            loadPaymentModesWithAndroidPay(payModes, response);
                            return;
                        }

                    }

                    // The first row is selected by default only when nothing was selected before.
                    if (payModes.size() > 0) {
                        if (paymentModeAdapter.selectedPosition == -1) {
                            paymentModeAdapter.selectedPosition = 0;
                        }
                    }

                    applyPaymentModes(payModes, response);
                } else {
                    // A failed list reply hides the page and shows the error screen. Being offline
                    // takes priority over the server's message.
                    String errorMessage = response.getString(getString(R.string.message));
                    scrollView.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.GONE);
                    if (!connectivityChecker.isConnected()) {
                        showErrorScreen(getString(R.string.check_internet));
                    } else {
                        showErrorScreen(errorMessage);
                    }

                }
            } else if (requestType.equalsIgnoreCase(getString(R.string.config))) {
                // Both offers default to enabled, so a key missing from a successful reply leaves
                // that row as it is, and a failed config reply changes nothing. The offers section
                // hides only when both flags end up false. Example: has_gift_card false with no
                // coupon key keeps isCouponEnabled true, so only the gift card row hides.
                boolean isCouponEnabled = true;
                boolean isGiftCardEnabled = true;
                if (status) {
                    if (response.containsKey(getString(R.string.has_gift_card)) || response.containsKey(getString(R.string.has_discount_coupon))) {
                        if (response.containsKey(getString(R.string.has_gift_card))) {
                            isGiftCardEnabled = response.getBoolean(getString(R.string.has_gift_card));
                            if (isGiftCardEnabled) {
                                giftCardLayout.setVisibility(View.VISIBLE);
                            } else {
                                giftCardLayout.setVisibility(View.GONE);
                            }
                        }
                        if (response.containsKey(getString(R.string.has_discount_coupon))) {
                            isCouponEnabled = response.getBoolean(getString(R.string.has_discount_coupon));
                            if (isCouponEnabled) {
                                couponCodeLayout.setVisibility(View.VISIBLE);
                            } else {
                                couponCodeLayout.setVisibility(View.GONE);
                            }
                        }
                        if (isGiftCardEnabled == false && isCouponEnabled == false) {
                            offersTextLayout.setVisibility(View.GONE);
                            offersLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (requestType.equalsIgnoreCase(getString(R.string.get_view_type))) {
                // thank_you finishes this screen and opens ThankYouActivity. get_url opens the web
                // container with webview_url and an optional param. bank_deposit opens
                // BankDepositActivity with the param JSON. A failed reply opens the retry dialog,
                // which reloads the list.
                if (status) {
                    String viewType = response.getString(getString(R.string.get_view_type));
                    String orderId = response.getString("orderId");
                    if (viewType.equalsIgnoreCase(getString(R.string.title_thank_you))) {
                        Intent orderSuccessActivity = new Intent(PaymentOptionsActivity.this, ThankYouActivity.class);
                        orderSuccessActivity.putExtra("payment_amount", cartAmount);
                        orderSuccessActivity.putExtra("orderId", orderId);
                        orderSuccessActivity.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);

                        // Finishing here takes this screen off the back stack, so leaving the
                        // thank-you screen does not return to payment.
                        finish();
                        startActivity(orderSuccessActivity);
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    } else if (viewType.equalsIgnoreCase(getString(R.string.get_url))) {
                        try {
                            String url = response.getString(getString(R.string.get_url));
                            JSONObject featureDetailsActivity = new JSONObject();
                            featureDetailsActivity.put("feature_name", getString(R.string.title_checkout));
                            featureDetailsActivity.put("container_id", "1");
                            JSONObject elementaJson = new JSONObject();
                            elementaJson.put("webview_url", url);
                            // param is copied into the elements JSON only when the reply carries
                            // it.
                            if (response.containsKey(getString(R.string.param))) {
                                String param = response.getString(getString(R.string.param));
                                elementaJson.put(getString(R.string.param), param);
                            }
                            featureDetailsActivity.put("elements_json", elementaJson);
                            featureDetailsActivity.put("app_details", appDetails.getAppDetails());
                            Intent webCheckoutActivity = new Intent(PaymentOptionsActivity.this, MainActivityContainer.class);
                            webCheckoutActivity.putExtra("feature_details", featureDetailsActivity.toString());
                            webCheckoutActivity.putExtra("payment_amount", cartAmount);
                            webCheckoutActivity.putExtra("orderId", orderId);
                            startActivity(webCheckoutActivity);
                            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        } catch (Exception e) {
                            new ErrorReportTask(PaymentOptionsActivity.this, e,
                                    getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                        }
                    } else if (viewType.equalsIgnoreCase(getString(R.string.bank_deposit))) {
                        try {
                            // param must hold a JSON object string. If parsing fails, the
                            // exception is reported and no screen opens.
                            String jsonParams = response.getString(getResources().getString(R.string.param));
                            JSONObject paramsJsonObject = new JSONObject(jsonParams);
                            Intent bankDepositActivity = new Intent(PaymentOptionsActivity.this, BankDepositActivity.class);

                            bankDepositActivity.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow);
                            bankDepositActivity.putExtra("bank_deposit_detail", paramsJsonObject.toString());
                            bankDepositActivity.putExtra("payment_amount", cartAmount);
                            bankDepositActivity.putExtra("orderId", orderId);
                            startActivity(bankDepositActivity);
                            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

                        } catch (Exception e) {
                            e.printStackTrace();
                            new ErrorReportTask(PaymentOptionsActivity.this, e,
                                    getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                        }
                    }

                } else {
                    if (response.containsKey(getString(R.string.message))) {
                        String errorMessage = response.getString(getString(R.string.message));
                        showErrorDialog(errorMessage);
                    } else {
                        showErrorDialog(getResources().getString(R.string.api_failure));
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Applies a successful list reply to the screen: modes, shipping address, order rows,
     * cartAmount and the summary. A null or empty mode list leaves the adapter's earlier rows in
     * place.
     */
    private void applyPaymentModes(ArrayList<PaymentOptionsModel> payModes, Bundle response) {
        try {
            if (payModes != null && payModes.size() > 0) {
                paymentModeAdapter.setPaymentModes(payModes);
            }
            if (response.containsKey(getString(R.string.address_model))) {
                String addressJson = response.getString(getResources().getString(R.string.address_model));
                Gson gson = new Gson();
                Address address = gson.fromJson(addressJson, Address.class);
                showShippingAddress(address);
            }
            // orderItems is replaced outright, and updateOrderSummary reads it after this
            // assignment.
            orderItems = (ArrayList<OrderDetailsItemModel>) response.getSerializable(getResources().getString(R.string.cart_order_details));
            String itemCount = response.getString(getString(R.string.total_quantity));
            String paymentDue = response.getString(getString(R.string.total_price));
            // total_price must parse as a float. If it does not, the exception is reported and the
            // summary is not rebuilt, though the modes and address are already applied.
            cartAmount = Float.parseFloat(paymentDue);

            updateOrderSummary(itemCount, paymentDue);
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Runs the availability check before the modes are shown. When Android Pay is available, the
     * wallet fragment is set up and the full list applied; when it is not, its rows are filtered
     * out and the wallet container hidden. Applying the list and hiding the overlay both wait for
     * this callback.
     */
    private void loadPaymentModesWithAndroidPay(final ArrayList<PaymentOptionsModel> payModes, final Bundle response) {
        try {
            if (isWalletApiEnabled()) {
                AndroidPayHelper.androidPayIsAvailable(PaymentOptionsActivity.this, googleApiClient, new AndroidPayHelper.AndroidPayReadyCallback() {
                    @Override
                    public void onResult(boolean available) {
                        androidPayAvailable = available;
                        if (available) {
                            // initAndroidPay checks availability a second time before it builds
                            // the fragment.
                            initAndroidPay();
                            applyPaymentModes(payModes, response);
                        } else {
                            ArrayList<PaymentOptionsModel> models = withoutAndroidPay(payModes);
                            applyPaymentModes(models, response);
                            walletFragmentContainer.setVisibility(View.GONE);
                            DebugLog.log(LOG_TAG, "Android Pay was not available");
                        }
                        transparentOverlay.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                        buttonLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

    }

    /**
     * Returns a new list without any Android Pay row, keeping the order; the input list is not
     * changed. Example: card, android_pay, web gives card, web.
     */
    private ArrayList<PaymentOptionsModel> withoutAndroidPay(ArrayList<PaymentOptionsModel> paymentModelList) {
        ArrayList<PaymentOptionsModel> tempPaymentOption = new ArrayList<>();
        for (PaymentOptionsModel model : paymentModelList) {
            if (model.getId().equalsIgnoreCase(getString(R.string.android_pay))) {
                continue;
            }
            tempPaymentOption.add(model);
        }
        return tempPaymentOption;
    }

    /**
     * True if any mode's id matches the Android Pay string, ignoring case. An empty list gives
     * false.
     */
    private boolean containsAndroidPay(ArrayList<PaymentOptionsModel> paymentModelList) {
        for (PaymentOptionsModel model : paymentModelList) {
            if (model.getId().equalsIgnoreCase(getString(R.string.android_pay))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first matching mode, or null. It is called only after containsAndroidPay
     * returned true for the same list.
     */
    private PaymentOptionsModel findAndroidPayModel(ArrayList<PaymentOptionsModel> paymentModelList) {
        for (PaymentOptionsModel model : paymentModelList) {
            if (model.getId().equalsIgnoreCase(getString(R.string.android_pay))) {
                return model;
            }
        }
        return null;
    }


    /**
     * Stores the address for the card and Android Pay handoffs and fills the delivery block.
     * Country and zip share one line, separated by a space.
     */
    private void showShippingAddress(Address address) {
        shippingAddress = address;
        deliveryToView.setText(address.getFirstName() + " " + address.getLastName());
        deliveryAddressView.setText(address.getAddress1());
        cityView.setText(address.getCity());
        stateView.setText(address.getProvince());
        countryView.setText(address.getCountry() + " " + address.getZip());
        mobileNumberView.setText(address.getPhone());
    }

    /**
     * Shows the error block. An empty message keeps the description text already there. The page
     * views are not hidden here; callers do that before calling.
     */
    private void showErrorScreen(String message) {
        errorScreenView.setVisibility(View.VISIBLE);
        errorScreenImage.setVisibility(View.VISIBLE);
        errorScreenTitle.setVisibility(View.VISIBLE);
        errorScreenDescription.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(message)) {
            errorScreenDescription.setText(message);
        }

    }
}
