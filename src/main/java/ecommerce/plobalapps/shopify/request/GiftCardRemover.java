/*
 * Removes a gift card from the SDK's current checkout and reports the outcome to a Messenger using
 * the caller's message type. The constructor decodes the card from JSON in the incoming bundle.
 * removeGiftCard passes the card's id and the checkout to the SDK, whose callback leads to
 * sendSuccess or sendFailure. Both replies carry TAG set to the remove string and differ by
 * REQUEST_STATUS. An analytics event is logged only on success, after the reply.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.GiftCard;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class GiftCardRemover {

    private int messageType;
    private Messenger messenger = null;
    private Context context = null;
    private SDKUtility sdk;
    /**
     * Decoded once in the constructor. removeGiftCard reuses it for the id, and logAnalytics for
     * the masked code, amount used and balance.
     */
    private GiftCard giftCard;

    public GiftCardRemover(int messageType,
                           Messenger messenger,
                           Context context,
                           Bundle data) {

        this.messageType = messageType;
        this.messenger = messenger;
        this.context = context;
        sdk = SDKUtility.getInstance(this.context);
        // The card JSON is read under the tag_model_json key. Gson returns null for a null string,
        // so a missing entry leaves giftCard null.
        String gifCardString = data.getString(this.context.getString(R.string.tag_model_json));
        Gson gson = new Gson();
        giftCard = gson.fromJson(gifCardString, GiftCard.class);
    }

    public void removeGiftCard() {
        // The checkout is read when removal starts, not at construction, so the removal applies to
        // whatever checkout the SDK holds at that moment.
        Checkout checkout = sdk.getCheckout();
        sdk.removeGiftCard(giftCard.getId(), checkout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                sendSuccess(checkout);
            }

            @Override
            public void failure(BuyClientError error) {
                sendFailure(error);
            }
        });
    }


    private void sendSuccess(Checkout checkout) {
        try {
            // messageType comes from the caller, so the reply arrives under the same type the
            // caller chose.
            Message message = Message.obtain(null, messageType);
            Bundle data = new Bundle();

            data.putString("TAG", context.getString(R.string.remove));
            data.putBoolean("REQUEST_STATUS", true);

            message.setData(data);
            messenger.send(message);

            // Analytics run only after the reply is sent. They share the outer catch, so a failed
            // send skips analytics.
            logAnalytics(giftCard);

        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }

    private void logAnalytics(GiftCard giftCard) {
        try {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
            HashMap<String, String> params = new HashMap<String,String>();
            // Only the card's last characters are logged, behind four asterisks: last characters
            // 1234 become ****1234.
            params.put(context.getString(R.string.tag_analytics_macro_gift_card_code), "****"+ giftCard.getLastCharacters());
            params.put(context.getString(R.string.tag_analytics_macro_amount_used), giftCard.getAmountUsed());
            params.put(context.getString(R.string.tag_analytics_macro_balance), giftCard.getBalance());
            params.put(context.getString(R.string.tag_analytics_macro_action), context.getString(R.string.tag_clever_tap_favourite_removed));

            JSONObject macros = new JSONObject();
            macros.put(context.getString(R.string.tag_analytics_feature_name), context.getString(R.string.tag_analytics_payment));
            macros.put(context.getString(R.string.tag_analytics_action),
                    context.getString(R.string.action_gift_card));

            tracker.trackEvent(params, macros);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }


    private void sendFailure(BuyClientError error) {
        try {
            Message message = Message.obtain(null, messageType);
            Bundle data = new Bundle();

            // The nested try lets an error body that is malformed or shaped differently drop only
            // the message text; the failure reply still goes out.
            try {
                // error text sits at errors.gift_card.code[0].message
                String errorBody = error.getRetrofitErrorBody();
                JSONObject errorJson = new JSONObject(errorBody);
                JSONObject errors = errorJson.getJSONObject("errors");
                JSONObject giftCard = errors.getJSONObject("gift_card");
                JSONArray codeArray = giftCard.getJSONArray("code");
                // Only the first entry of the code array is read; an empty array throws here and
                // the reply carries no error message.
                JSONObject codeValue = codeArray.getJSONObject(0);
                String message_s = codeValue.getString("message");

                data.putString(context.getString(R.string.tag_error_message),message_s);
            }catch (Exception e){
                new ErrorReportTask(context, e, AppConfig.settings.getApp_id(),
                        "", this.getClass().getSimpleName()).execute();
            }

            // The failure reply uses the same TAG as success, so the receiver routes both the same
            // way and checks REQUEST_STATUS.
            data.putString("TAG", context.getString(R.string.remove));
            data.putBoolean("REQUEST_STATUS", false);
            message.setData(data);
            messenger.send(message);

        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(),
                    "", this.getClass().getSimpleName()).execute();
        }
    }
}
