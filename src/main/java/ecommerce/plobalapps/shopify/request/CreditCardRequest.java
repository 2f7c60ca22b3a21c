/*
 * Turns a credit card given as JSON into a payment token and then completes the checkout through
 * SDKUtility, reporting the outcome to a Messenger. The two SDK calls are chained:
 * completeCheckout starts only from the token success callback, and every failure path ends in
 * sendError. Each reply uses the constructor's requestCode as Message.what and puts the add string
 * under TAG. Success adds REQUEST_STATUS true. Errors add REQUEST_STATUS false, an error message
 * and, when the server body can be read, checkout, payment and per-field errors. The per-field
 * errors are collected by the mutually recursive collectObjectErrors and collectArrayErrors.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.PaymentToken;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.model.FormModel;

public class CreditCardRequest {
    private Messenger messenger = null;
    private Context context = null;
    private SDKUtility sdkUtility;
    /**
     * Read once in the constructor and parsed only when storeCreditCard runs.
     */
    private String modelJson;
    /**
     * Rebuilt on each sendError call. collectObjectErrors appends to it, so it must exist before
     * that walk starts.
     */
    private ArrayList<FormModel> formErrors;

    private int requestCode;

    /* Bundle will have the following keys
    TAG - this will have one and only key i.e., from StringResources.add
    Error Message - this will have the error message if any error occurs.
    REQUEST_STATUS - this will have the boolean value indicate the order completion. */

    public CreditCardRequest(int id, Messenger messenger, Context context, Bundle dataBundle) {
        this.requestCode = id;
        this.messenger = messenger;
        this.context = context;
        sdkUtility = SDKUtility.getInstance(context);
        // The card JSON is looked up under the tag_model_json string key of the caller's bundle.
        modelJson = dataBundle.getString(context.getString(StringResources.tag_model_json));
    }

    public void storeCreditCard() {
        try {
            // Malformed JSON makes Gson throw here, which leads to sendError(null) and so to the
            // generic unexpected_error message.
            CreditCard creditCard = new Gson().fromJson(modelJson, CreditCard.class);
            sdkUtility.storeCreditCard(creditCard, new Callback<PaymentToken>() {
                @Override
                public void success(PaymentToken paymentToken) {
                    // The checkout is completed only after a token has arrived.
                    handleToken(paymentToken);
                }

                public void handleToken(PaymentToken paymentToken) {
                    completeCheckout(paymentToken);
                }

                @Override
                public void failure(BuyClientError error) {
                    sendError(error);
                }
            });
        } catch (Exception e) {
            sendError(null);
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    private void completeCheckout(PaymentToken paymentToken) {
        try {
            sdkUtility.completeCheckout(new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    handleCheckout(checkout);
                }

                public void handleCheckout(Checkout checkout) {
                    try {
                        Message message = Message.obtain(null, requestCode);
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG", context.getString(StringResources.add));
                        bundle.putBoolean("REQUEST_STATUS", true);
                        message.setData(bundle);
                        messenger.send(message);
                    } catch (Exception e) {
                        sendError(null);
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }

                @Override
                public void failure(BuyClientError error) {
                    sendError(error);
                }
            });
        } catch (Exception e) {
            sendError(null);
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }


    private void sendError(BuyClientError error) {
        try {
            Message message = Message.obtain(null, requestCode);
            Bundle bundle = new Bundle();
            bundle.putBoolean("REQUEST_STATUS", false);
            bundle.putString("TAG", context.getString(StringResources.add));
            String checkOutMessage = null;
            // A null error comes from local exceptions, and then the server body is not inspected
            // at all.
            if (error != null) {
                // Type -1 is the only case that gets a specific message, check_internet; every
                // other case falls back to unexpected_error further down.
                if (error.getType() == -1) {
                    checkOutMessage = context.getResources().getString(StringResources.check_internet);
                } else {
                    try {
                        // If the body is not JSON, this constructor throws, the catch reports it,
                        // and no checkout, payment or field errors are added.
                        String errorBody = error.getRetrofitErrorBody();
                        JSONObject object = new JSONObject(errorBody);
                        if (object.has("errors")) {
                            JSONObject errorObject = object.getJSONObject("errors");
                            if (errorObject.has("checkout")) {
                                JSONObject checkoutObj = errorObject.getJSONObject("checkout");
                                // line_items takes precedence: when that key is present,
                                // payment_gateway is not examined.
                                if (checkoutObj.has("line_items")) {
                                    JSONArray line_items = checkoutObj.getJSONArray("line_items");
                                    if (line_items.length() > 0) {
                                        bundle.putString(context.getString(StringResources.tag_checkout_failure), context.getString(StringResources.cart_product_validate_fail_message));
                                    }
                                } else if (checkoutObj.has("payment_gateway")) {

                                    JSONArray paymentsArr = checkoutObj.getJSONArray("payment_gateway");
                                    if (paymentsArr.length() > 0) {
                                        // Every entry writes the same fixed payment_fail text
                                        // under the same key, so any non-empty array yields one
                                        // payment failure entry. An entry without a message field
                                        // throws here, which also skips the field-error walk
                                        // below.
                                        for (int i = 0; i < paymentsArr.length(); i++) {
                                            JSONObject singleObj = paymentsArr.getJSONObject(i);
                                            String message1 = singleObj.getString("message");
                                            bundle.putString(context.getString(StringResources.tag_payment_failure), context.getResources().getString(StringResources.payment_fail));
                                        }
                                    }
                                }
                            }
                        }
                        // The walk starts at the whole body under the key "errors", so the
                        // top-level errors object is reached as a child of the root.
                        formErrors = new ArrayList<FormModel>();
                        collectObjectErrors("errors", object, null);
                        if (formErrors.size() > 0) {
                            bundle.putSerializable(context.getString(StringResources.tag_credit_card_error), formErrors);
                        }
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }
            }
            // This covers the null error case and every non -1 type, because checkOutMessage is
            // set only in the check_internet branch.
            if (TextUtils.isEmpty(checkOutMessage)) {
                checkOutMessage = context.getResources().getString(StringResources.unexpected_error);

            }

            bundle.putString(context.getString(StringResources.tag_error_message), checkOutMessage);
            message.setData(bundle);
            messenger.send(message);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }

    }

    /**
     * Walks an error tree and records each object that has a message. For example,
     * {"errors":{"checkout":{"email":[{"message":"is invalid"}]}}} goes root → errors → checkout,
     * then the email array goes to collectArrayErrors. That produces one FormModel with label
     * "checkout", id "email" and value "is invalid".
     */
    private void collectObjectErrors(String key, JSONObject objectError, FormModel formModel) {
        try {
            String errorMessage;
            if (objectError.has("message")) {
                try {
                    errorMessage = objectError.getString("message");
                    // Array elements arrive with a FormModel already labelled by
                    // collectArrayErrors; objects reached directly get a new one.
                    if (formModel == null)
                        formModel = new FormModel();
                    formModel.setId(key);
                    // A shipping_rate_id error shows a fixed localized message instead of the
                    // server's text.
                    if (key.equals("shipping_rate_id"))
                        formModel.setValue(context.getString(StringResources.msg_dont_offer_shipping_to_selected_address));
                    else
                        formModel.setValue(errorMessage);
                    formErrors.add(formModel);
                } catch (Exception e) {
                    new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                }
            }
            // Every key is visited next, even in an object that had a message. Values that are
            // neither objects nor arrays, such as the message string itself, are ignored.
            if (objectError.length() > 0) {
                Iterator s = objectError.keys();
                while (s.hasNext()) {
                    String innerKey = (String) s.next();
                    try {
                        if (objectError.get(innerKey) instanceof JSONObject) {
                            JSONObject object1 = objectError.getJSONObject(innerKey);
                            collectObjectErrors(innerKey, object1, null);
                        } else if (objectError.get(innerKey) instanceof JSONArray) {
                            JSONArray objects = objectError.getJSONArray(innerKey);
                            // The array's own key becomes the FormModel id, and the key of the
                            // object that holds the array becomes its label.
                            collectArrayErrors(innerKey, objects, key);
                        }
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }
            }

        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    private void collectArrayErrors(String innerKey, JSONArray objects, String key) {
        if (objects.length() != 0) {
            for (int i = 0; i < objects.length(); i++) {
                try {
                    // An element that is not an object throws JSONException; it is reported and
                    // skipped while the other elements are still processed.
                    JSONObject parent = objects.getJSONObject(i);
                    FormModel formModel = new FormModel();
                    formModel.setLabel(key);
                    collectObjectErrors(innerKey, parent, formModel);
                } catch (JSONException e) {
                    new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                }
            }
        }
    }

}
