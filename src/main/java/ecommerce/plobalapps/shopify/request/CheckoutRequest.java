/*
 * Creates a server checkout for the cart held in the static SDKUtility.cart, which CartValidator
 * stores after a successful validation, and answers with one Message through the reply Messenger.
 * A returned checkout produces a success reply that carries a shipping flag when shipping is
 * required. A null checkout or a request failure is routed to sendCheckoutError. That method turns
 * the error type and the raw error body into one readable message by walking the nested JSON error
 * structure.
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

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.AppResources.StringResources;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * This is to create a checkout instance on server for the current cart.
 *
 */
public class CheckoutRequest {

    private Messenger replyMessenger = null;
    private Context context = null;
    /**
     * Echoed as Message.what in every reply.
     */
    private int what;
    private SDKUtility sdkUtility;

    /**
     *
     * @param what - Unique identifier to identify the request
     * @param replyMessenger - Messenger object to communicate with service
     * @param context - Context object
     */
    public CheckoutRequest(int what, Messenger replyMessenger,
                           Context context) {

        this.what = what;
        this.replyMessenger = replyMessenger;
        this.context = context;
        sdkUtility = SDKUtility.getInstance(this.context);
    }

    public void createCheckout() {
        // Reads SDKUtility.cart at call time, so the cart used is whichever one CartValidator
        // stored last; the two null arguments go to SDKUtility.createCheckout as given.
        sdkUtility.createCheckout(SDKUtility.cart, null, null, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                handleCheckout(checkout);
            }

            public void handleCheckout(Checkout checkout) {
                if (checkout != null) {
                    sendCheckoutResult(checkout);
                } else {
                    // Code 0 with an empty body skips the JSON parsing and ends in the
                    // unexpected-error message.
                    sendCheckoutError(0, "");
                }
            }

            @Override
            public void failure(BuyClientError error) {
                // -1 marks a failure without an error object and selects the check-internet
                // message.
                int error_code = -1;
                try {

                    if (error != null) {
                        error_code = error.getType();
                        DebugLog.log("check out fail", error.getRetrofitErrorBody());
                    }
                    sendCheckoutError(error_code, error.getRetrofitErrorBody());
                } catch (Exception ex) {
                    new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                }
            }
        });
    }

    private void sendCheckoutResult(Checkout checkout) {
        try {
            Message message = Message.obtain(null, what);
            Bundle bundle = new Bundle();
            // The shipping key is set only when the checkout requires shipping, so it is absent
            // rather than false otherwise.
            if (checkout != null) {
                if( checkout.isRequiresShipping()){
                    bundle.putBoolean(context.getString(StringResources.shipping_charge_req),true);
                }
            }
            bundle.putBoolean("REQUEST_STATUS", true);
            message.setData(bundle);
            replyMessenger.send(message);
        } catch (Exception ex) {
            new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName ()).execute();
        }
    }

    /**
     * Builds the failure reply. Error -1 gives the check-internet text; any other code parses msg
     * as a JSON body with an "errors" member and picks one message from it, falling back to the
     * unexpected-error text on empty input, unknown shapes or any parse exception.
     */
    private void sendCheckoutError(int error, String msg) {
        try {


            DebugLog.log("appdebug", "Failed to checkout");
            // Only one reply is sent per call; if building it fails, the outer catch reports the
            // exception and nothing is sent.
            Message message = Message.obtain(null, what);
            Bundle bundle = new Bundle();
            String str = "";
            try {
                if (error == -1) {
                    str = context.getResources().getString(StringResources.check_internet);
                }else{
                    // Failure
                    if (!TextUtils.isEmpty(msg) || msg.length() > 0) {
                        // Failure-Errors
                        try {
                            // A body that is not JSON, or has no "errors" member, throws here and
                            // lands in the catch below with the unexpected-error text.
                            JSONObject errorJSON = new JSONObject(msg);
                            if (errorJSON.get("errors") instanceof JSONObject) {
                                JSONObject errorsTagJSON = errorJSON.getJSONObject("errors");
                                if (errorsTagJSON.length() > 0 && errorsTagJSON != null) {
                                    // Only the "checkout" object under "errors" is inspected;
                                    // within it email, billing_address, shipping_address and
                                    // line_items are tried in that order and the first present one
                                    // sets the message.
                                    if (errorsTagJSON.has("checkout")) {
                                        JSONObject checkoutTagJSON = errorsTagJSON.getJSONObject("checkout");
                                        // An empty checkout object sets no message; str stays
                                        // empty and the fallback at the end supplies the
                                        // unexpected-error text.
                                        if (checkoutTagJSON.length() > 0 && checkoutTagJSON != null) {
                                            // Uses the first email error, prefixed with the
                                            // localized email label.
                                            if (checkoutTagJSON.has("email") && checkoutTagJSON.getJSONArray("email") != null && checkoutTagJSON.getJSONArray("email").length() > 0) {
                                                JSONObject emailJSONObject = checkoutTagJSON.getJSONArray("email").getJSONObject(0);
                                                str = context.getString(StringResources.shopify_msg_email) + " " + emailJSONObject.getString("message");
                                            } else if (checkoutTagJSON.has("billing_address")) {
                                                JSONObject billingAddressJSON = checkoutTagJSON.getJSONObject("billing_address");
                                                if (billingAddressJSON.length() > 0 && billingAddressJSON != null) {
                                                    // Only the first field key of the address object is
                                                    // read; each of its messages overwrites str, so the
                                                    // last one wins. Example: {"zip":[{"message":"is
                                                    // invalid"}]} gives "zip is invalid".
                                                    Iterator<String> keys = billingAddressJSON.keys();
                                                    if (keys != null && keys.hasNext()) {
                                                        String key = keys.next();
                                                        JSONArray billingMessageJSONArray = billingAddressJSON.getJSONArray(key);
                                                        if (billingMessageJSONArray.length() > 0 && billingMessageJSONArray != null) {
                                                            for (int j = 0; j < billingMessageJSONArray.length(); j++) {
                                                                JSONObject billingMessageJSON = billingMessageJSONArray.getJSONObject(j);
                                                                str = key + " " + billingMessageJSON.getString("message");
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (checkoutTagJSON.has("shipping_address")) {
                                                JSONObject shippingAddressJSON = checkoutTagJSON.getJSONObject("shipping_address");
                                                if (shippingAddressJSON.length() > 0 && shippingAddressJSON != null) {
                                                    // Same as billing: first field key only, last
                                                    // message in its array kept.
                                                    Iterator<String> keys = shippingAddressJSON.keys();
                                                    if (keys != null && keys.hasNext()) {
                                                        String key = keys.next();
                                                        JSONArray shippingAddressMessageJSONArray = shippingAddressJSON.getJSONArray(key);
                                                        if (shippingAddressMessageJSONArray.length() > 0 && shippingAddressMessageJSONArray != null) {
                                                            for (int j = 0; j < shippingAddressMessageJSONArray.length(); j++) {
                                                                JSONObject shippingMessageJSON = shippingAddressMessageJSONArray.getJSONObject(j);
                                                                str = key + " " + shippingMessageJSON.getString("message");
                                                            }
                                                        }
                                                    }
                                                }

                                            } else if (checkoutTagJSON.has("line_items")) {
                                                // Reads the quantity error of the first line item
                                                // only and appends the try-again text; a first line
                                                // item without "quantity" leaves str empty for the
                                                // fallback below.
                                                JSONObject lineItemsTagJSON = checkoutTagJSON.getJSONArray("line_items").getJSONObject(0);
                                                if (lineItemsTagJSON.has("quantity")) {
                                                    str = lineItemsTagJSON.getJSONArray("quantity").getJSONObject(0).getString("message") + " " + context.getString(StringResources.please_try_again);
                                                }
                                            } else {
                                                str = context.getResources().getString(StringResources.unexpected_error);
                                            }

                                            // Independently of which message was chosen, any
                                            // non-empty line_items error also adds the
                                            // checkout-failure key carrying the
                                            // cart-validation-failed text.
                                            if (checkoutTagJSON.has("line_items") && checkoutTagJSON.getJSONArray("line_items").length() > 0) {
                                                bundle.putString(context.getString(StringResources.tag_checkout_failure), context.getString(StringResources.cart_validate_fail_message));
                                            }
                                        }
                                    } else {
                                        str = context.getResources().getString(StringResources.unexpected_error);
                                    }
                                } else {
                                    str = context.getResources().getString(StringResources.unexpected_error);
                                }
                            } else {
                                // "errors" holds a plain message
                                if (errorJSON.has("errors")) {
                                    // When "errors" is a plain value rather than an object, its
                                    // string form is shown as is. Example: {"errors":"Not Found"}
                                    // gives "Not Found".
                                    str = errorJSON.getString("errors");
                                    DebugLog.log("Error", str);
                                } else {
                                    str = context.getResources().getString(StringResources.unexpected_error);
                                }
                            }
                        }catch (Exception ex){
                            str = context.getResources().getString(StringResources.unexpected_error);
                        }

                    } else {
                        // Failure-Undefined
                        str = context.getResources().getString(StringResources.unexpected_error);
                    }
                }
            } catch (Exception ex) {
                str = context.getResources().getString(StringResources.unexpected_error);
            }

            // Any path that left str empty, such as an empty checkout object or a line item
            // without a quantity error, falls back here to the unexpected-error text.
            str = TextUtils.isEmpty(str) ? context.getResources().getString(StringResources.unexpected_error) : str;
            bundle.putString(context.getString(StringResources.message), str);
            bundle.putBoolean("REQUEST_STATUS", false);
            message.setData(bundle);
            replyMessenger.send(message);
        } catch (Exception ex) {
            new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName ()).execute();
        }
    }
}
