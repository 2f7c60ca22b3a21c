/*
 * Each instance fetches the shop's payment options once and turns the one response into a single
 * reply, chosen by the TAG kept at construction. The constructor keeps the TAG and the chosen
 * payment model. loadPaymentOptions starts the GET. onSuccess then branches three ways: a config
 * answer, an order summary built from SDKUtility's current checkout, or placeOrder, which
 * completes that checkout through the Buy client and replies from its callback. Each path ends in
 * reply, which stamps the TAG and REQUEST_STATUS on the Bundle. Errors are routed through
 * onFailure, so the caller still gets an answer.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Discount;
import com.shopify.buy.model.GiftCard;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.PaymentToken;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.LibConstants;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.model.OrderDetailsItemModel;
import plobalapps.android.baselib.model.PaymentOptionsModel;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Reads the shop's payment options and answers by the Bundle's TAG: config (whether gift cards and
 * discount coupons are offered), list (the payment modes with the current checkout's order
 * summary, delivery address, item count and payment due) or get_view_type (places the order with
 * the chosen manual payment mode and says which screen shows the outcome: bank_deposit with the
 * bank details under param, or title_thank_you).
 */
public class PaymentOptionsHandler extends ResponseHandler {
    /**
     * Used as the what of the reply Message, so the caller can match the answer to its request.
     */
    private int what;
    private Messenger replyTo;
    private Context context;
    private String tag;
    private PaymentOptionsModel paymentModel;
    private SDKUtility sdkUtility;

    public PaymentOptionsHandler(int what, Messenger replyTo, Context context, Bundle data) {
        this.what = what;
        this.replyTo = replyTo;
        this.context = context;
        sdkUtility = SDKUtility.getInstance(context);
        // Defaults to "", so tag is never null. An empty or unrecognised TAG falls through to the
        // payment-mode list branch in onSuccess.
        tag = data.getString("TAG", "");
        // May be null. Only placeOrder reads it, and it treats null the same as finding no
        // matching mode.
        paymentModel = (PaymentOptionsModel) data.getSerializable(context.getString(StringResources.tag_payment_model));
    }

    public void loadPaymentOptions() {
        new HttpRequest(this).get(Utility.getInstance(context).getURL(LibConstants.REQUEST_TYPE.PAYMENT_OPTIONS_REQUEST));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            JSONObject options = new JSONObject(new String(responseBody));
            Bundle data = new Bundle();
            // Tags are compared without case, so "Config" matches as well as "config".
            if (tag.equalsIgnoreCase(context.getString(StringResources.config))) {
                data.putBoolean(context.getString(StringResources.has_gift_card), options.optBoolean("has_gift_card"));
                data.putBoolean(context.getString(StringResources.has_discount_coupon), options.optBoolean("has_discount_coupon"));
                reply(true, data);
            } else if (tag.equalsIgnoreCase(context.getString(StringResources.get_view_type))) {
                placeOrder(options.getJSONArray("payment_options"));
            } else if (sdkUtility.getCheckout() == null) {
                onFailure(statusCode, headers, null, null);
            } else {
                // Gson maps each payment_options entry onto PaymentOptionsModel by field name.
                ArrayList<PaymentOptionsModel> modes = new Gson().fromJson(options.getJSONArray("payment_options").toString(),
                        new TypeToken<ArrayList<PaymentOptionsModel>>() {}.getType());
                data.putSerializable(context.getString(StringResources.list), modes);
                putOrderSummary(sdkUtility.getCheckout(), data);
                reply(true, data);
            }
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
            // JSON errors, a missing payment_options array, and an unparsable amount in row all
            // land here. Each is reported and then answered as a failure.
            onFailure(statusCode, headers, null, e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Bundle data = new Bundle();
        // Status 0 means no response reached the app, so the user is asked to check the
        // connection. Any other code, including the 200 and 422 this class passes in itself, shows
        // the generic error.
        data.putString(context.getString(StringResources.message), context.getString(statusCode == 0
                ? StringResources.check_internet : StringResources.unexpected_error));
        reply(false, data);
    }

    /**
     * The order summary rows: the subtotal, the shipping rate, and as deductions the discount and
     * each gift card, whose JSON model is kept in the row's name. CategoryCache keeps the rows for
     * the order result.
     */
    private void putOrderSummary(Checkout checkout, Bundle data) {
        Gson gson = new Gson();
        ArrayList<OrderDetailsItemModel> rows = CategoryCache.getInstance(context).getOrderDetailsItems();
        // The shared cached list is emptied first, so rows from an earlier checkout never linger
        // among the new ones.
        rows.clear();
        rows.add(row(null, context.getString(StringResources.sub_total_text), checkout.getSubtotalPrice(), true));
        if (checkout.getShippingRate() != null) {
            rows.add(row(context.getString(StringResources.tag_shipping_rate), context.getString(StringResources.title_shipping_charge),
                    checkout.getShippingRate().getPrice(), true));
        }
        Discount discount = checkout.getDiscount();
        // A discount that is present but not applicable adds no row.
        if (discount != null && discount.isApplicable()) {
            rows.add(row(context.getString(StringResources.tag_discount_coupon), gson.toJson(discount), discount.getAmount(), false));
        }
        for (GiftCard giftCard : checkout.getGiftCards()) {
            rows.add(row(context.getString(StringResources.tag_gift_card), gson.toJson(giftCard), giftCard.getAmountUsed(), false));
        }
        // Sums the quantities across line items, e.g. two lines of 2 and 3 give "5".
        long quantity = 0;
        for (LineItem item : checkout.getLineItems()) {
            quantity += item.getQuantity();
        }
        // A copy goes into the Bundle, so the next call's clear of the cached list does not empty
        // what was sent.
        data.putSerializable(context.getString(StringResources.cart_order_details), new ArrayList<>(rows));
        if (checkout.getShippingAddress() != null) {
            data.putString(context.getString(StringResources.address_model), gson.toJson(checkout.getShippingAddress()));
        }
        data.putString(context.getString(StringResources.total_quantity), String.valueOf(quantity));
        // The payment due is passed on as the checkout's string, without parsing.
        data.putString(context.getString(StringResources.total_price), checkout.getPaymentDue());
    }

    private OrderDetailsItemModel row(String id, String name, String amount, boolean add) {
        OrderDetailsItemModel row = new OrderDetailsItemModel();
        row.setId(id);
        row.setName(name);
        // For example, "12.50" becomes 12.5. A null or non-numeric amount throws, and onSuccess's
        // catch turns that into a failure reply.
        row.setAmount(Float.parseFloat(amount));
        // True marks a charge added to the total; false marks a deduction.
        row.setAdd(add);
        return row;
    }

    /** Completes the checkout with the chosen manual payment mode; the order waits for that payment. */
    private void placeOrder(JSONArray options) throws Exception {
        JSONObject option = null;
        // The loop does not stop at a match, so if ids repeat, the last matching entry wins.
        for (int i = 0; i < options.length(); i++) {
            if (paymentModel != null && options.getJSONObject(i).getString("id").equals(paymentModel.getId())) {
                option = options.getJSONObject(i);
            }
        }
        // No matching mode, a null paymentModel, or no checkout gives a failure with 200, i.e.
        // unexpected_error.
        if (option == null || sdkUtility.getCheckout() == null) {
            onFailure(200, null, null, null);
            return;
        }
        // A details object marks a mode whose bank details the bank_deposit screen shows.
        final JSONObject details = option.optJSONObject("details");
        // The callback runs later, so the reply arrives after onSuccess has returned. The payment
        // token carries only the chosen mode's id.
        SDKUtility.getBuyClient().completeCheckout(new PaymentToken(paymentModel.getId(), null), sdkUtility.getCheckout().getToken(),
                new Callback<Checkout>() {
                    @Override
                    public void success(Checkout checkout) {
                        // The completed checkout replaces the stored one, so later requests see
                        // the placed order.
                        sdkUtility.setCheckout(checkout);
                        Bundle data = new Bundle();
                        data.putString(context.getString(StringResources.get_view_type),
                                context.getString(details != null ? StringResources.bank_deposit : StringResources.title_thank_you));
                        data.putString("orderId", checkout.getOrder().getName());
                        if (details != null) {
                            data.putString(context.getString(StringResources.param), details.toString());
                        }
                        reply(true, data);
                    }

                    @Override
                    public void failure(BuyClientError error) {
                        // An error of type -1 becomes status 0 and so check_internet. Any other
                        // Buy client error becomes 422 and so unexpected_error.
                        onFailure(error.getType() == -1 ? 0 : 422, null, null, null);
                    }
                });
    }

    private void reply(boolean status, Bundle data) {
        try {
            Message msg = Message.obtain(null, what);
            // The TAG is echoed so the screen can tell which of its requests this answers.
            data.putString("TAG", tag);
            data.putBoolean("REQUEST_STATUS", status);
            msg.setData(data);
            replyTo.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }
}
