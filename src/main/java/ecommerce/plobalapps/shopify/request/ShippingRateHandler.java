/*
 * Fetches shipping rates for the SDK's current checkout, or applies a chosen rate to it, and
 * reports to a Messenger using the caller's message type. execute picks the mode from the tag: the
 * list string fetches rates, and any other tag sets the rate given to the second constructor. Each
 * SDK callback ends in sendShippingRates, sendShippingSuccess or sendShippingError. Errors map the
 * SDK error type to a user message and flag line-item failures found in the error body. The first
 * constructor supplies the order-details bundle that comes back with rate lists and errors.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.ShippingRate;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class ShippingRateHandler {
    private Messenger messenger = null;
    private Context context = null;
    private int messageType;
    /**
     * Chooses the mode in execute and is echoed as TAG in error replies, so an error reply shows
     * which operation failed.
     */
    private String tag;
    private ShippingRate shippingRate;
    /**
     * Set only by the first constructor; with the second constructor it stays null and replies
     * carry null under cart_order_details.
     */
    private Bundle orderDetails;
    private SDKUtility sdk;

    public ShippingRateHandler(int messageType,
                               Messenger messenger,
                               Context context,
                               String tag,
                               Bundle extras) {
        this.messageType = messageType;
        this.messenger = messenger;
        this.context = context;
        sdk = SDKUtility.getInstance(this.context);
        this.tag = tag;
        this.orderDetails = extras;
    }

    /**
     * Constructor for applying a rate; orderDetails is left unset here.
     */
    public ShippingRateHandler(int messageType,
                               Messenger messenger,
                               Context context,
                               String tag, ShippingRate shippingRate) {
        this.messageType = messageType;
        this.messenger = messenger;
        this.context = context;
        sdk = SDKUtility.getInstance(this.context);
        this.tag = tag;
        this.shippingRate = shippingRate;
    }

    public void execute(){
        // The match ignores case. Any other tag goes to setShippingRate with the shippingRate
        // field, which only the second constructor sets.
        if(tag.equalsIgnoreCase(context.getString(R.string.list))){
            fetchShippingRates();
        }else{
            setShippingRate(shippingRate);
        }
    }

    private void fetchShippingRates() {

        // Without a checkout there is nothing to price, so the error reply is sent without calling
        // the SDK.
        if (sdk.getCheckout() != null) {
            sdk.getShippingRates(new Callback<List<ShippingRate>>() {
                @Override
                public void success(List<ShippingRate> shippingRates) {
                    // An empty rate list is reported as an error with no error object, so the
                    // default error type decides the message.
                    if (shippingRates.size() > 0) {
                        sendShippingRates(shippingRates);
                    } else {
                        sendShippingError(null);
                    }
                }

                @Override
                public void failure(BuyClientError error) {
                    sendShippingError(error);
                }
            });
        } else {
            sendShippingError(null);
        }

    }

    private void setShippingRate(ShippingRate rate) {

        if (sdk.getCheckout() != null) {
            sdk.setShippingRate(rate, new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    // A success callback with a null checkout is still reported as an error.
                    if (checkout != null) {
                        sendShippingSuccess();
                    } else {
                        sendShippingError(null);
                    }
                }

                @Override
                public void failure(BuyClientError error) {
                    sendShippingError(error);
                }
            });
        } else {
            sendShippingError(null);
        }
    }

    private void sendShippingSuccess() {

        try {
            Message msg = Message.obtain(null, messageType);
            Bundle dataBundle = new Bundle();

            // Success uses the set_shipping_charge TAG rather than the handler's tag, while error
            // replies echo the tag.
            dataBundle.putString("TAG", context.getString(R.string.set_shipping_charge));
            dataBundle.putBoolean("REQUEST_STATUS", true);

            msg.setData(dataBundle);
            messenger.send(msg);
        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }

    }

    private void sendShippingRates(List<ShippingRate> shippingRates) {

        try {
            Message msg = Message.obtain(null, messageType);
            Bundle dataBundle = new Bundle();

            dataBundle.putString("TAG", context.getString(R.string.list));
            // This cast assumes the SDK's list is Serializable; if it is not, the exception is
            // reported and the failure reply is sent.
            dataBundle.putSerializable(context.getString(R.string.list), (Serializable) shippingRates);
            // The order-details bundle from the request goes back unchanged next to the rates.
            dataBundle.putBundle(context.getString(R.string.cart_order_details), orderDetails);
            dataBundle.putBoolean("REQUEST_STATUS", true);

            msg.setData(dataBundle);
            messenger.send(msg);
        } catch (Exception exception) {
            // The error reply goes out before the exception is reported, so the receiver still
            // gets an answer.
            sendShippingError(null);
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }

    }

    private void sendShippingError(BuyClientError error) {

        try {
            // used when there is no error object to read a type from
            int errorCode = SDKUtility.ERROR_TYPE_DEFAULT;
            if (error != null) {
                // The SDK's error type replaces the default and drives the message choice below.
                errorCode = error.getType();
            }

            DebugLog.log("appdebug", "Failed to get shipping charge");
            Message msg = Message.obtain(null, messageType);
            Bundle dataBundle = new Bundle();

            String errorMessage = "";
            try {
                // -1 selects the check_internet text, -2 selects the shipping_invalid_msg text,
                // and every other type selects unexpected_error.
                if(errorCode == -1){
                    errorMessage = context.getResources().getString(R.string.check_internet);
                }else if(errorCode == -2){
                    errorMessage = context.getResources().getString(R.string.shipping_invalid_msg);
                }else{
                    errorMessage = context.getResources().getString(R.string.unexpected_error);
                }

                // Inner try: if the body is missing or shaped differently, only the line-item flag
                // is skipped and the chosen errorMessage stays. With a null error this lookup
                // throws and the exception is reported.
                try {
                    String errorBody = error.getRetrofitErrorBody();
                    JSONObject errorJson = new JSONObject(errorBody);
                    if(errorJson.has("errors")){
                        JSONObject errorObject = errorJson.getJSONObject("errors");
                        if(errorObject.has("checkout")){
                            JSONObject checkoutError = errorObject.getJSONObject("checkout");
                            if(checkoutError.has("line_items")){
                                JSONArray errorArray = checkoutError.getJSONArray("line_items");
                                // Any non-empty errors.checkout.line_items array adds the
                                // cart_validate_fail_message text under tag_checkout_failure; the
                                // entries themselves are not read.
                                if(errorArray.length() > 0){
                                    dataBundle.putString(context.getString(R.string.tag_checkout_failure),
                                            context.getString(R.string.cart_validate_fail_message));
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
                }
            } catch (Exception e) {
                // Reached only if a resource lookup above throws, and falls back to the
                // unexpected_error text.
                errorMessage = context.getResources().getString(R.string.unexpected_error);
            }

            dataBundle.putBundle(context.getString(R.string.cart_order_details), orderDetails);
            dataBundle.putString(context.getResources().getString(R.string.message), errorMessage);
            dataBundle.putBoolean("REQUEST_STATUS", false);
            // Echoes the handler's tag so the receiver knows whether the list or the set request
            // failed.
            dataBundle.putString("TAG", tag);

            msg.setData(dataBundle);
            messenger.send(msg);
        }catch (Exception exception){
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }

}
