/*
 * Adds a gift card code to the current checkout through SDKUtility and reports the outcome to a
 * Messenger. On success, the gift cards on the returned checkout are matched against the entered
 * code, the matching card goes to analytics, and a success reply follows. On failure,
 * sendGiftCardError turns the server's error body into a message. Both replies carry the apply
 * tag, the entered code and REQUEST_STATUS, the same keys DiscountHandler uses.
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
import com.shopify.buy.model.GiftCard;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class GiftCardHandler {

    private Messenger messenger = null;
    private Context context = null;
    private int what;
    private String code;
    private SDKUtility sdkUtility;


    public GiftCardHandler(int what, Messenger messenger, Context context, Bundle data) {
        this.what = what;
        this.messenger = messenger;
        this.context = context;
        sdkUtility = SDKUtility.getInstance(this.context);
        // The code is kept as entered and echoed unchanged in both kinds of reply.
        this.code = data.getString(this.context.getString(StringResources.tag_code));
    }

    // add gift card to checkout
    public void addGiftCard() {
        sdkUtility.addGiftCard(code, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                handleSuccess(checkout);
            }

            @Override
            public void failure(BuyClientError error) {
                sendGiftCardError(error);
            }

            public void handleSuccess(Checkout responseParams) {
                // The card tracked is the one whose last characters end the code, wherever the
                // list puts it.
                for (GiftCard card : responseParams.getGiftCards()) {
                    // The code is trimmed and compared case-insensitively, since the server
                    // returns only the card's last characters. Example: " abcd-1234 " becomes
                    // "ABCD-1234", which ends with "1234". Only the first match is tracked.
                    if (code.trim().toUpperCase().endsWith(card.getLastCharacters().toUpperCase())) {
                        trackGiftCard(card);
                        break;
                    }
                }
                // Sent whether or not a card matched, so analytics never decides the reply.
                sendSuccess(responseParams);
            }
        });
    }

    private void sendSuccess(Checkout checkout) {
        try {
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putString("TAG", context.getString(StringResources.tag_apply));
            data.putString(context.getString(StringResources.tag_code), code);
            data.putBoolean("REQUEST_STATUS", true);
            msg.setData(data);
            messenger.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    private void trackGiftCard(GiftCard card) {
        try {

            AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);

            // prepare for clever tap event track
            HashMap<String, Object> prop = new HashMap<String, Object>();
            // Only the last characters go to analytics, prefixed with asterisks, so the full code
            // is not recorded.
            prop.put(context.getString(StringResources.tag_analytics_macro_gift_card_code), "****" + card.getLastCharacters());
            prop.put(context.getString(StringResources.tag_analytics_macro_amount_used), card.getAmountUsed());
            prop.put(context.getString(StringResources.tag_analytics_macro_balance), card.getBalance());
            prop.put(context.getString(StringResources.tag_analytics_macro_action), context.getString(StringResources.tag_clever_tap_favourite_added));

            JSONObject eventProp = new JSONObject();
            eventProp.put(context.getString(StringResources.tag_analytics_feature_name), context.getString(StringResources.tag_analytics_payment));
            eventProp.put(context.getString(StringResources.tag_analytics_action), context.getString(StringResources.action_gift_card));

            tracker.trackEvent(prop, eventProp);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    private void sendGiftCardError(BuyClientError error) {
        try {
            String errorMessage = null;
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            // parse error message.
            if (error != null) {
                // Type -1 is reported as a connectivity problem without reading the body.
                if (error.getType() == -1) {
                    errorMessage = context.getResources().getString(StringResources.check_internet);
                } else {
                    // {"errors":{"gift_card":{"code":[{"message":"..."}]}}}
                    try {
                        String errorString = error.getRetrofitErrorBody();
                        JSONObject obj = new JSONObject(errorString);
                        JSONObject errors = obj.getJSONObject("errors");
                        JSONObject giftCard = errors.getJSONObject("gift_card");
                        JSONArray codeError = giftCard.getJSONArray("code");
                        // Only the first message in the code array is used.
                        errorMessage = codeError.getJSONObject(0).getString("message");
                    } catch (Exception e) {
                        // A body of any other shape leaves errorMessage null, and the reply then
                        // lacks the error-message key.
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }
            }
            // The error-message key is added only when a message was found, so receivers must
            // handle its absence, which also happens for a null error.
            if (!TextUtils.isEmpty(errorMessage)) {
                data.putString(context.getString(StringResources.tag_error_message), errorMessage);
            }
            data.putString(context.getString(StringResources.tag_code), code);
            data.putString("TAG", context.getString(StringResources.tag_apply));
            data.putBoolean("REQUEST_STATUS", false);
            msg.setData(data);
            messenger.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

}
