/*
 * Removes the discount code from the current checkout and reports the outcome to the caller's
 * Messenger. removeDiscount records the applied amount, then asks SDKUtility to set an empty code.
 * The callback leads either to onRemoved, which logs an analytics event and replies with success,
 * or to onFailure, which builds an error message and replies with failure. For a shipping-rate
 * error, onFailure can call removeDiscount again, and the attempts share retryCount and the
 * recorded amount.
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

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class DiscountRemoveTask {
    private int what;
    private Messenger replyTo = null;
    private Context context = null;
    /**
     * Counts shipping-rate retries for this instance. It is never reset, so one task retries at
     * most three times in total.
     */
    private int retryCount = 0;
    /**
     * code comes from the request bundle. appliedAmount is the discount amount before removal and
     * stays null if the checkout had no amount.
     */
    private String code, appliedAmount;
    private SDKUtility sdkUtility;

    public DiscountRemoveTask(int what, Messenger replyTo, Context context, Bundle data) {
        this.what = what;
        this.replyTo = replyTo;
        this.context = context;
        sdkUtility = SDKUtility.getInstance(this.context);
        this.code = data.getString(this.context.getString(StringResources.tag_code));
    }

    public void removeDiscount() {
        Checkout checkout = sdkUtility.getCheckout();
        // With no checkout there is nothing to remove, and the caller gets the failure reply.
        if (checkout == null) {
            onFailure(null);
            return;
        }
        Discount discount = checkout.getDiscount();
        if (discount != null && discount.getAmount() != null) {
            appliedAmount = discount.getAmount();
        }
        Callback<Checkout> callback = new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                onRemoved(checkout);
            }

            @Override
            public void failure(BuyClientError error) {
                onFailure(error);
            }
        };
        // An empty code clears the discount. The result arrives later through the callback, not as
        // a return value.
        sdkUtility.setDiscountCode("", callback);
    }

    /**
     * The checkout returned by the removal is not read; the reply carries only the remove tag and
     * a true status.
     */
    private void onRemoved(Checkout checkout) {
        try {
            trackRemoval();
            Message msg = Message.obtain(null, this.what);
            final Bundle bundle = new Bundle();
            bundle.putString("TAG", context.getString(StringResources.remove));
            bundle.putBoolean("REQUEST_STATUS", true);
            msg.setData(bundle);
            replyTo.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }

    }

    /**
     * Logs the removed code and the amount it had taken off. A tracking failure is reported but
     * does not stop the success reply.
     */
    private void trackRemoval() {
        try {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);

            HashMap<String, Object> eventLog = new HashMap<>();
            eventLog.put(context.getString(StringResources.tag_analytics_macro_discount_code), code);
            eventLog.put(context.getString(StringResources.tag_analytics_macro_coupon_discount_price),appliedAmount);
            eventLog.put(context.getString(StringResources.tag_analytics_macro_action), context.getString(StringResources.tag_clever_tap_favourite_removed));

            JSONObject analayticsObj = new JSONObject();
            analayticsObj.put(context.getString(StringResources.tag_analytics_feature_name), context.getString(StringResources.tag_analytics_payment));
            analayticsObj.put(context.getString(StringResources.tag_analytics_action), context.getString(StringResources.action_discount));

            tracker.trackEvent(eventLog, analayticsObj);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * With a null error, as when no checkout exists, the reply carries no error message, only the
     * code, the tag and a false status.
     */
    private void onFailure(BuyClientError error) {
        try {
            final Message msg = Message.obtain(null, this.what);
            boolean shouldDeliver = true;
            final Bundle bundle = new Bundle();
            if (error != null) {
                String errorMessage = null;
                // An error of type -1 is reported to the user as a connection problem.
                if (error.getType() == -1) {
                    errorMessage = context.getResources().getString(StringResources.check_internet);
                } else {
                    try {
                        String retrofitErrorBody = error.getRetrofitErrorBody();
                        // Expects a body with an errors.checkout object. A missing key or an
                        // unparsable body throws, is reported, and falls through to the generic
                        // message.
                        JSONObject messageObj = new JSONObject(retrofitErrorBody)
                                .getJSONObject("errors")
                                .getJSONObject("checkout");

                        // A discount error supplies the first code message. A shipping_rate_id
                        // error triggers a retry while fewer than three retries have been made.
                        if (messageObj.has("discount")) {

                            errorMessage = messageObj.getJSONObject("discount")
                                    .getJSONArray("code")
                                    .getJSONObject(0)
                                    .getString("message");

                        } else if (messageObj.has("shipping_rate_id") && retryCount < 3) {
                            // Retry the removal; the retry reports the result itself
                            retryCount = retryCount + 1;
                            removeDiscount();
                            // After three retries the shipping-rate error is no longer retried and
                            // is delivered with the generic failure message.
                            shouldDeliver = false;
                        }
                    } catch (Exception ex) {
                        new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }

                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = context.getString(StringResources.msg_remove_coupon_failure);
                }

                bundle.putString(context.getString(StringResources.tag_error_message), errorMessage);
            }

            // Skipped only when a retry took over, so each final outcome produces exactly one
            // reply.
            if (shouldDeliver) {
                bundle.putString(context.getString(StringResources.tag_code), code);
                bundle.putString("TAG", context.getString(StringResources.remove));
                bundle.putBoolean("REQUEST_STATUS", false);
                msg.setData(bundle);
                replyTo.send(msg);
            }
        } catch (Exception ex) {
            new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

}
