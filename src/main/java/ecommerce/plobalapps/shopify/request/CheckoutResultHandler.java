/*
 * Refreshes the stored checkout after a payment, copies the order name and analytics figures
 * (coupon amount, gift card amounts used, payment due) into the caller's JSON, and answers the
 * caller through a Messenger. start leads to fetchCheckout, whose SDK callback runs
 * handleCheckout, then addAnalyticsData, and ends in sendSuccess or sendFailure. The JSON object
 * is shared by every step and changed in place. The discount flag is read from the old checkout
 * before it is replaced. A missing checkout or a failed fetch still gets a thank-you success
 * reply.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Discount;
import com.shopify.buy.model.GiftCard;

import ecommerce.plobalapps.shopify.AppResources;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.model.OrderDetailsItemModel;

public class CheckoutResultHandler {

    /**
     * The what code stamped on each reply Message, so the receiver can match it to its request.
     */
    private int messageWhat;
    private Messenger replyMessenger = null;
    private Context context = null;
    private SDKUtility sdkUtility;
    /**
     * Set only when the stored checkout, before the refresh, carries an applicable discount;
     * handleCheckout uses it to choose which checkout supplies the analytics figures.
     */
    private boolean discountApplicable;
    /**
     * The caller's JSON, filled step by step with order id, analytics figures, message and title,
     * then sent as a string in the reply.
     */
    private JSONObject responseJson;

    public CheckoutResultHandler(int what, Messenger messenger, Context context, JSONObject jsonObject) {
        messageWhat = what;
        replyMessenger = messenger;
        this.context = context;
        sdkUtility = SDKUtility.getInstance(this.context);
        responseJson = jsonObject;
    }

    /**
     * Every path through fetchCheckout ends in one call to sendSuccess or sendFailure, which is
     * the only way the caller hears back.
     */
    public void start() {
        fetchCheckout();
    }

    private void fetchCheckout() {
        // With no stored checkout there is nothing to refresh, so the thank-you reply goes out
        // with no order id.
        if (sdkUtility.getCheckout() != null) {
            // Kept before the refresh, because handleCheckout replaces the stored checkout with
            // the fetched one and may still need the old discount.
            final Checkout oldCheckout = sdkUtility.getCheckout();
            if (oldCheckout.getDiscount() != null && oldCheckout.getDiscount().isApplicable()) {
                discountApplicable = true;
            }
            // Re-fetches the checkout by its token; a failed fetch still answers with success,
            // just without order or analytics fields.
            sdkUtility.getBuyCheckout(sdkUtility.getCheckout().getToken(), new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    handleCheckout(checkout);
                }

                @Override
                public void failure(BuyClientError error) {
                    sendSuccess();
                }

                public void handleCheckout(Checkout checkout) {
                    // Stored first so the reads below see the refreshed checkout.
                    sdkUtility.setCheckout(checkout);
                    // A refreshed checkout with no order is answered with sendFailure(-4000); that
                    // code matches none of -1, -2 or 0, so the reply uses the payment_fail
                    // message.
                    if (sdkUtility.getCheckout() != null && sdkUtility.getCheckout().getOrder() != null) {
                        if (!TextUtils.isEmpty(sdkUtility.getCheckout().getOrder().getName())) {
                            try {
                                // order_id is added only for a non-empty order name; an empty name
                                // still leads to a success reply.
                                responseJson.put(context.getString(AppResources.StringResources.order_id), sdkUtility.getCheckout().getOrder().getName());
                                // When both the old and the refreshed checkout carry an applicable
                                // discount, the analytics come from the old checkout, including
                                // its discount amount and payment due; otherwise they come from
                                // the refreshed one.
                                if (discountApplicable && sdkUtility.getCheckout().getDiscount() != null && sdkUtility.getCheckout().getDiscount().isApplicable()) {
                                    addAnalyticsData(oldCheckout);
                                } else {
                                    addAnalyticsData(sdkUtility.getCheckout());
                                }
                            } catch (Exception exception) {
                                // A JSON error here is reported but does not stop the success
                                // reply below.
                                new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                            }

                        }
                        sendSuccess();
                    } else {
                        sendFailure(-4000);
                    }
                }
            });
        } else {
            sendSuccess();
        }
    }

    /**
     * Adds up to three analytics values: the coupon amount when the discount applies, the gift
     * cards used, and the payment due. Gift cards come from cached order items whose id equals the
     * tag_gift_card string, each item's name holding a GiftCard as JSON. Their used amounts are
     * joined with "+", the last "+" is dropped and the result is wrapped in parentheses, so
     * amounts 10 and 5 give "(10+5)". An exception stops the remaining puts but keeps those
     * already made.
     */
    private void addAnalyticsData(Checkout checkout) {
        try {
            ArrayList<OrderDetailsItemModel> orderDetailsItemModels = CategoryCache.getInstance(context).getOrderDetailsItems();
            Discount discount = checkout.getDiscount();
            if (discount != null && discount.isApplicable()) {
                responseJson.put(context.getString(AppResources.StringResources.tag_analytics_macro_coupon_code_price), discount.getAmount());
            }
            StringBuilder giftCardString = null;
            Gson gson = new Gson();
            if (orderDetailsItemModels != null) {
                OrderDetailsItemModel itemModel;
                for (int index = 0; index < orderDetailsItemModels.size(); index++) {
                    itemModel = orderDetailsItemModels.get(index);
                    if (itemModel.getId() != null && itemModel.getId().equalsIgnoreCase(context.getString(AppResources.StringResources.tag_gift_card))) {
                        if (giftCardString == null)
                            giftCardString = new StringBuilder();
                        GiftCard giftCard = gson.fromJson(itemModel.getName(), GiftCard.class);
                        giftCardString.append(giftCard.getAmountUsed());
                        giftCardString.append("+");
                    }
                }
                // The builder stays null when no gift card item matches, and TextUtils.isEmpty
                // treats null as empty, so the key is left out.
                if (!TextUtils.isEmpty(giftCardString)) {
                    responseJson.put(context.getString(AppResources.StringResources.tag_analytics_macro_gift_card_price), "(" + trimTrailingSeparator(giftCardString.toString()) + ")");
                }
            }
            responseJson.put(context.getString(AppResources.StringResources.tag_analytics_macro_cart_amount), checkout.getPaymentDue());

        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }


    }

    // drops the last character (the trailing separator)
    public String trimTrailingSeparator(String s) {
        // Null and "" come back unchanged.
        return (s == null || s.length() == 0) ? s : s.substring(0, s.length() - 1);
    }

    /**
     * Replies with REQUEST_STATUS true, the payment_success message and the thank-you title, with
     * the whole responseJson as a string under the config key.
     */
    private void sendSuccess() {
        try {
            Message message = Message.obtain(null, messageWhat);
            Bundle bundle = new Bundle();
            bundle.putBoolean("REQUEST_STATUS", true);
            responseJson.put(context.getString(AppResources.StringResources.message), context.getString(AppResources.StringResources.payment_success));
            responseJson.put(context.getString(AppResources.StringResources.title), context.getString(AppResources.StringResources.title_thank_you));
            bundle.putString(context.getString(AppResources.StringResources.config), responseJson.toString());
            message.setData(bundle);
            try {
                // A failed send is only logged and reported; it is not retried.
                replyMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
            }
        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Builds the same reply shape as sendSuccess, also with REQUEST_STATUS true, so a receiver
     * tells this reply apart by the payment_fail title and its message.
     */
    private void sendFailure(int resultCode) {
        try {
            DebugLog.log("appdebug", "Failed to login");
            Message message = Message.obtain(null, messageWhat);
            Bundle bundle = new Bundle();

            String message1;
            try {
                // -1 picks the check_internet text; every other code, and any lookup error, falls
                // back to payment_fail.
                if (resultCode == -1) {
                    message1 = context.getResources().getString(AppResources.StringResources.check_internet);
                } else if (resultCode == -2) {
                    message1 = context.getResources().getString(AppResources.StringResources.payment_fail);
                } else if (resultCode == 0) {
                    message1 = context.getResources().getString(AppResources.StringResources.payment_fail);
                } else {
                    message1 = context.getResources().getString(AppResources.StringResources.payment_fail);
                }
            } catch (Exception e) {
                message1 = context.getResources().getString(AppResources.StringResources.payment_fail);
            }
            responseJson.put(context.getString(AppResources.StringResources.message), message1);
            responseJson.put(context.getString(AppResources.StringResources.title), context.getString(AppResources.StringResources.title_payment_fail));
            bundle.putString(context.getString(AppResources.StringResources.config), responseJson.toString());
            bundle.putBoolean("REQUEST_STATUS", true);
            message.setData(bundle);
            replyMessenger.send(message);
        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

}
