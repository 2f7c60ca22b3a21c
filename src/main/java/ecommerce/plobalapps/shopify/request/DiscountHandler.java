/*
 * Applies a discount code to the current checkout and replies to a Messenger with success or
 * failure. The code comes from the incoming Bundle. applyToCheckout sends it through
 * SDKUtility.setDiscountCode, and the returned checkout is checked for an applicable discount
 * before the success reply and an analytics event. Failures go to sendDiscountError, which can
 * instead re-run applyToCheckout: once with a stored mobile discount appended to the code, and up
 * to three times when the server rejects the shipping rate. The code field and retryCount persist
 * across these re-runs, so each re-run sees the changed code and the count from earlier attempts.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Discount;
import com.shopify.buy.model.ShippingRate;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class DiscountHandler {

    private Messenger messenger = null;
    private Context context = null;
    private int what;
    private String code;
    private SDKUtility sdkUtility;

    /**
     * Counts re-runs caused by shipping-rate errors. It is never reset, so one instance retries at
     * most three times in total.
     */
    private int retryCount = 0;

    public DiscountHandler(int what, Messenger messenger, Context context, Bundle data) {
        this.what = what;
        this.messenger = messenger;
        this.context = context;
        sdkUtility = SDKUtility.getInstance(this.context);
        // The key is a resource string; the same key is used to echo the code back in every reply.
        this.code = data.getString(this.context.getString(StringResources.tag_code));
    }

    // add discount to checkout
    public void applyToCheckout() {
        // With no checkout, the caller gets the failure reply.
        Checkout checkout = sdkUtility.getCheckout();
        if (checkout != null) {
            ShippingRate rate = checkout.getShippingRate();
            applyDiscountCode(rate);
        } else {
            sendDiscountError(null);
        }
    }

    private void handleCheckoutResult(Checkout checkout) {
        try {
            Discount discount = checkout.getDiscount();
            // A checkout with no discount gets the failure reply.
            if (discount != null && discount.isApplicable()) {
                // Success reply: TAG is the apply tag, the code is the one finally applied
                // (possibly with the mobile discount appended), and REQUEST_STATUS is true.
                Message msg = Message.obtain(null, what);
                Bundle data = new Bundle();
                data.putString("TAG", context.getString(StringResources.tag_apply));
                data.putString(context.getString(StringResources.tag_code), code);
                data.putBoolean("REQUEST_STATUS", true);
                msg.setData(data);
                messenger.send(msg);

                // call clever tap for success event track
                trackDiscount(discount);
            } else {
                sendDiscountError(null);
            }
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Sends the applied code and amount to AnalyticsTracker under the payment feature; any failure
     * here is only reported and does not change the reply already sent.
     */
    private void trackDiscount(Discount discount) {
        try {

            AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);

            // prepare for clever tap event track
            HashMap<String, Object> prop = new HashMap<String, Object>();
            prop.put(context.getString(StringResources.tag_analytics_macro_discount_code), discount.getCode());
            prop.put(context.getString(StringResources.tag_analytics_macro_coupon_discount_price), discount.getAmount());
            prop.put(context.getString(StringResources.tag_analytics_macro_action), context.getString(StringResources.tag_clever_tap_favourite_added));

            JSONObject eventProp = new JSONObject();
            eventProp.put(context.getString(StringResources.tag_analytics_feature_name), context.getString(StringResources.tag_analytics_payment));
            eventProp.put(context.getString(StringResources.tag_analytics_action), context.getString(StringResources.action_discount));

            tracker.trackEvent(prop, eventProp);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    private void clearDiscountCode() {
        // An empty code removes the rejected code from the checkout. Both outcomes are ignored and
        // no reply is sent.
        sdkUtility.setDiscountCode("", new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                handleSuccess(checkout);
            }

            @Override
            public void failure(BuyClientError error) {

            }

            public void handleSuccess(Checkout responseParams) {
            }
        });
    }

    private void applyDiscountCode(ShippingRate rate) {
        // Checked again at call time; a missing checkout gives the generic failure reply.
        if (sdkUtility.getCheckout() != null) {
            sdkUtility.setDiscountCode(code, new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    handleSuccess(checkout);
                }

                @Override
                public void failure(BuyClientError error) {
                    boolean isError = true;
                    // A mobile discount stored in the app's private SharedPreferences is tried
                    // once as a suffix of the user's code. Example: code SAVE10 with stored MOB is
                    // retried as SAVE10MOB; if that fails too, the code already contains MOB, so
                    // the error is reported.
                    String mobileDiscount = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(context.getString(StringResources.tag_mobile_discount), "");
                    if (!TextUtils.isEmpty(mobileDiscount) && !code.contains(mobileDiscount)) { //in case mobile discount is exist in prefs
                        isError = false;
                        code = code + mobileDiscount;
                        // No reply is sent on this path; the callback of the re-run sends it.
                        applyToCheckout();
                    }
                    if (isError) {
                        sendDiscountError(error);
                    }
                }

                public void handleSuccess(Checkout responseParams) {
                    handleCheckoutResult(responseParams);
                }
            });
        } else {
            sendDiscountError(null);
        }
    }

    private void sendDiscountError(BuyClientError error) {
        try {
            String errorMessage = null;
            boolean isError = true;
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            // parse error message.
            if (error != null) {
                // Type -1 is shown as a connectivity problem without parsing the body.
                if (error.getType() == -1) {
                    errorMessage = context.getResources().getString(StringResources.check_internet);
                } else {
                    try {
                        String errorString = error.getRetrofitErrorBody();
                        JSONObject obj = new JSONObject(errorString);
                        JSONObject errors = obj.getJSONObject("errors");
                        JSONObject checkOut = errors.getJSONObject("checkout");
                        // A discount-level error carries the server's first message for the code,
                        // and that message is shown to the user.
                        if (checkOut.has("discount")) { // in case error is detected in coupon
                            isError = true;
                            JSONObject discount = checkOut.getJSONObject("discount");
                            JSONArray codeError = discount.getJSONArray("code");
                            errorMessage = codeError.getJSONObject(0).getString("message");
                        } else if (checkOut.has("shipping_rate_id") || checkOut.has("shipping_rate")) { // retry in case shipping rate is not applicable
                            // Retries with the same code. retryCount goes from 0 to 3 across three
                            // shipping-rate errors, and a fourth such error is reported with the
                            // generic coupon-failure text.
                            if (retryCount < 3) {
                                retryCount++;
                                applyToCheckout();
                                isError = false;
                            } else {
                                isError = true;
                            }
                        } else {
                            isError = true;
                        }
                    } catch (Exception e) {
                        // A body that cannot be parsed leaves isError true and errorMessage null,
                        // so the generic failure text is used.
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }
            }
            if (isError) {
                // A null error, other checkout errors and parse failures all arrive here with no
                // text and get msg_apply_coupon_failure.
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = context.getString(StringResources.msg_apply_coupon_failure);
                }
                data.putString(context.getString(StringResources.tag_error_message), errorMessage);
                data.putString(context.getString(StringResources.tag_code), code);
                data.putString("TAG", context.getString(StringResources.tag_apply));
                data.putBoolean("REQUEST_STATUS", false);
                msg.setData(data);
                messenger.send(msg);
                // Only a reported failure clears the code, so no clear races a retried apply.
                clearDiscountCode();
            }
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }
}
