/*
 * Starts a checkout for the cart held in SDKUtility.cart and reports the outcome to a Messenger as
 * one Message carrying the what code given at construction. For the login tag it either updates
 * the checkout the SDK already holds, when that checkout has a token, or creates a new one; both
 * use the address saved in CategoryCache. For any other tag it creates a checkout from the
 * constructor's address and passes the tag on. Each callback ends in sendCheckoutResult or
 * sendErrorResult, which build the Bundle and send it. The error path turns a JSON error body into
 * display text and, for stock problems, a list of cart items.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;

import ecommerce.plobalapps.shopify.AppResources;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class CheckoutManager {

    /**
     * Stamped as Message.what on every reply, so the receiver can match the reply to its request.
     */
    private int what;
    /**
     * Must be non-null: both reply methods call send on it without a check.
     */
    private Messenger replyTo = null;
    private Context context = null;
    /**
     * Read only on the non-login path; the login path takes its address from cartStore instead.
     */
    private Address address;
    private SDKUtility sdkUtility;
    private CategoryCache cartStore;
    /**
     * Selects the flow in startCheckout by a case-insensitive match against the login string, so
     * it must not be null; it is also echoed back under "TAG" in error replies.
     */
    private String tag;

    public CheckoutManager(int what, Messenger replyTo, Context context, Address address, String tag) {
        this.what = what;
        this.replyTo = replyTo;
        this.context = context;
        this.address = address;
        this.tag = tag;
        // The SDK helper supplies the current checkout and the create and update calls; the cache
        // supplies the saved address and the cart items that are used when parsing errors.
        sdkUtility = SDKUtility.getInstance(context);
        cartStore = CategoryCache.getInstance(context);
    }

    /**
     * No reply is built here; it is sent later from whichever Callback the SDK invokes.
     */
    public void startCheckout() {
        if (tag.equalsIgnoreCase(context.getString(AppResources.StringResources.login))) {
            // An existing checkout is reused only when one exists and its token is non-empty;
            // otherwise a new checkout is created.
            if (sdkUtility.getCheckout() != null && !TextUtils.isEmpty(sdkUtility.getCheckout().getToken())) {
                // Builds a fresh Checkout from the shared cart but carries over the existing token
                // so the update targets that checkout; billing and shipping both get the same
                // saved address.
                Checkout currentCheckout = new Checkout(SDKUtility.cart);
                currentCheckout.setToken(sdkUtility.getCheckout().getToken());
                currentCheckout.setBillingAddress(cartStore.getAddress());
                currentCheckout.setShippingAddress(cartStore.getAddress());
                sdkUtility.updateCheckout(currentCheckout, new Callback<Checkout>() {
                    @Override
                    public void success(Checkout checkout) {
                        onCheckoutSuccess(checkout);
                    }

                    // A null checkout on success is sent as an error with the default type and an
                    // empty body; unless that type is -1, sendErrorResult turns it into the
                    // unexpected-error text.
                    public void onCheckoutSuccess(Checkout checkout) {
                        if (checkout != null) {
                            sendCheckoutResult(checkout);
                        } else {
                            sendErrorResult(SDKUtility.ERROR_TYPE_DEFAULT, "");
                        }
                    }

                    @Override
                    public void failure(BuyClientError error) {
                        // Exceptions raised while handling the failure are reported through
                        // ErrorReportTask instead of being thrown back into the SDK callback.
                        try {
                            if (error != null) {
                                error.getType();
                                DebugLog.log("Login fail", error.getRetrofitErrorBody());
                            }
                            sendErrorResult(SDKUtility.ERROR_TYPE_DEFAULT, error.getRetrofitErrorBody());
                        } catch (Exception e) {
                            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                        }
                    }
                });
            } else {
                // Creates a checkout from the shared cart and the saved address; the callbacks
                // behave exactly like those on the update path.
                sdkUtility.createCheckout(SDKUtility.cart, cartStore.getAddress(), new Callback<Checkout>() {
                    @Override
                    public void success(Checkout checkout) {
                        onCheckoutSuccess(checkout);
                    }

                    public void onCheckoutSuccess(Checkout checkout) {
                        if (checkout != null) {
                            sendCheckoutResult(checkout);
                        } else {
                            sendErrorResult(SDKUtility.ERROR_TYPE_DEFAULT, "");
                        }
                    }

                    @Override
                    public void failure(BuyClientError error) {
                        try {
                            if (error != null) {
                                error.getType();
                                DebugLog.log("Login fail", error.getRetrofitErrorBody());
                            }
                            sendErrorResult(SDKUtility.ERROR_TYPE_DEFAULT, error.getRetrofitErrorBody());
                        } catch (Exception e) {
                            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                        }
                    }
                });
            }
        } else {
            // Non-login flow: uses the constructor's address and passes the tag to the SDK along
            // with it.
            sdkUtility.createCheckout(SDKUtility.cart, address, tag, new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    onCheckoutSuccess(checkout);
                }

                public void onCheckoutSuccess(Checkout checkout) {
                    if (checkout != null) {
                        sendCheckoutResult(checkout);
                    } else {
                        // Here a null checkout is reported with code 0. Because 0 is not -1, the
                        // empty body is checked, and the reply ends with the unexpected-error
                        // text.
                        sendErrorResult(0, "");
                    }
                }

                @Override
                public void failure(BuyClientError error) {
                    try {
                        // Stays -1 when no error object was given; sendErrorResult maps -1 to the
                        // check-internet message and does not parse the body.
                        int error_code = -1;
                        if (error != null) {
                            error_code = error.getType();
                            DebugLog.log("check out fail", error.getRetrofitErrorBody());
                        }
                        sendErrorResult(error_code, error.getRetrofitErrorBody());
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }
            });
        }
    }

    /**
     * On success, REQUEST_STATUS is true. The shipping-charge flag is added only when the checkout
     * requires shipping; otherwise the key is absent rather than false.
     */
    private void sendCheckoutResult(Checkout checkout) {
        try {
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            if (checkout != null && checkout.isRequiresShipping()) {
                data.putBoolean(context.getString(AppResources.StringResources.shipping_charge_req), true);
            }
            data.putBoolean("REQUEST_STATUS", true);
            msg.setData(data);
            replyTo.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Builds the failure reply. The text is chosen from the error code and the JSON body, and
     * falls back to the unexpected-error string whenever parsing throws or yields nothing. The
     * reply carries REQUEST_STATUS false and the tag.
     */
    private void sendErrorResult(int error_code, String errorBody) {
        try {
            DebugLog.log("appdebug", "Failed to checkout");
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            String error_message = "";
            try {
                // Cart items are read before parsing so that a line_items error can be matched to
                // them by position.
                ArrayList<ShoppingCartItem> allItems = cartStore.getCartItems();
                ArrayList<ShoppingCartItem> outOfStock = new ArrayList<>();
                // -1 marks a failure that arrived without an error object, shown as a connectivity
                // message.
                if (error_code == -1) {
                    error_message = context.getResources().getString(AppResources.StringResources.check_internet);
                } else {
                    JSONObject result;
                    if (!(TextUtils.isEmpty(errorBody) && errorBody.length() <= 0)) {
                        try {
                            result = new JSONObject(errorBody);
                            // "errors" is either an object with per-field details or a plain
                            // value; a plain value is handled further down as a string.
                            if (result.get("errors") instanceof JSONObject) {
                                JSONObject error = result.getJSONObject("errors");
                                if (error != null && error.length() > 0) {
                                    // Within errors.checkout only one branch applies, in this
                                    // priority: email, billing_address, shipping_address,
                                    // line_items. For example,
                                    // {"errors":{"checkout":{"email":[{"message":"is invalid"}]}}}
                                    // yields the email prefix string, a space, then "is invalid".
                                    if (error.has("checkout")) {
                                        JSONObject checkout = error.getJSONObject("checkout");
                                        if (checkout != null && checkout.length() > 0) {
                                            if (checkout.has("email") && checkout.getJSONArray("email") != null && checkout.getJSONArray("email").length() > 0) {
                                                JSONObject email = checkout.getJSONArray("email").getJSONObject(0);
                                                error_message = context.getString(AppResources.StringResources.shopify_msg_email) + " " + email.getString("message");
                                            } else if (checkout.has("billing_address")) {
                                                JSONObject billing_address = checkout.getJSONObject("billing_address");
                                                if (billing_address != null && billing_address.length() > 0) {
                                                    // The break after the inner loop means only the
                                                    // first key is read. If that key holds several
                                                    // entries, each one overwrites error_message, so the
                                                    // last message wins. For {"zip":[{"message":"is
                                                    // blank"}]} the text is "zip is blank".
                                                    Iterator it = billing_address.keys();
                                                    if (it != null) {
                                                        while (it.hasNext()) {
                                                            String key = (String) it.next();
                                                            JSONArray address = billing_address.getJSONArray(key);
                                                            if (address != null && address.length() > 0) {
                                                                for (int i = 0; i < address.length(); i++) {
                                                                    JSONObject obj = address.getJSONObject(i);
                                                                    error_message = key + " " + obj.getString("message");
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else if (checkout.has("shipping_address")) {
                                                JSONObject shipping_address = checkout.getJSONObject("shipping_address");
                                                if (shipping_address != null && shipping_address.length() > 0) {
                                                    // Same rule as for billing: only the first key is
                                                    // read, and the last message under it wins.
                                                    Iterator it = shipping_address.keys();
                                                    if (it != null) {
                                                        while (it.hasNext()) {
                                                            String key = (String) it.next();
                                                            JSONArray address = shipping_address.getJSONArray(key);
                                                            if (address != null && address.length() > 0) {
                                                                for (int i = 0; i < address.length(); i++) {
                                                                    JSONObject obj = address.getJSONObject(i);
                                                                    error_message = key + " " + obj.getString("message");
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else if (checkout.has("line_items")) {
                                                JSONArray line_items = checkout.getJSONArray("line_items");
                                                // Entry i is paired with cart item i, so the cart
                                                // must hold at least as many items as line_items has
                                                // entries, and in the same order. A null entry still
                                                // adds an item, with only product and variant data
                                                // copied, not flagged out of stock.
                                                for (int i = 0; i < line_items.length(); i++) {
                                                    ShoppingCartItem item = new ShoppingCartItem();
                                                    item.setProduct(allItems.get(i).getProduct());
                                                    item.setVariant_id(allItems.get(i).getVariant_id());
                                                    item.setVariantIndex(allItems.get(i).getVariantIndex());
                                                    if (!JSONObject.NULL.equals(line_items.get(i))) {
                                                        JSONObject each_item = line_items.getJSONObject(i);
                                                        if (each_item.has("quantity")) {
                                                            JSONArray qty_array = each_item.getJSONArray("quantity");
                                                            JSONObject option = qty_array.getJSONObject(0);
                                                            // When the quantity error carries options, the
                                                            // remaining stock becomes the item's quantity and
                                                            // the item is flagged out of stock. For example,
                                                            // options {"remaining":2} sets quantity 2.
                                                            if (option.has("options")) {
                                                                JSONObject temp = option.getJSONObject("options");
                                                                item.setQuantity(temp.getInt("remaining"));
                                                                item.setIsOutOfStock(true);
                                                            }
                                                        }
                                                    }
                                                    outOfStock.add(item);
                                                }
                                            } else {
                                                error_message = context.getResources().getString(AppResources.StringResources.unexpected_error);
                                            }
                                            // A non-empty line_items array also adds the rebuilt
                                            // item list and the cart-validation failure text.
                                            // error_message is still empty on this path, so the
                                            // generic text is filled in below as well.
                                            if (checkout.has("line_items") && checkout.getJSONArray("line_items").length() > 0) {
                                                data.putSerializable(context.getString(AppResources.StringResources.validate_list), outOfStock);
                                                data.putString(context.getString(AppResources.StringResources.tag_checkout_failure), context.getString(AppResources.StringResources.cart_product_validate_fail_message));
                                            }
                                        }
                                    } else {
                                        error_message = context.getResources().getString(AppResources.StringResources.unexpected_error);
                                    }
                                } else {
                                    error_message = context.getResources().getString(AppResources.StringResources.unexpected_error);
                                }
                            } else if (result.has("errors")) {
                                // A non-object "errors" value is read as a string and passed
                                // through unchanged as the message.
                                error_message = result.getString("errors");
                                DebugLog.log("Error", error_message);
                            } else {
                                error_message = context.getResources().getString(AppResources.StringResources.unexpected_error);
                            }
                        } catch (Exception e) {
                            // Malformed JSON, or a missing or mistyped key anywhere in the tree,
                            // falls back to the generic text. In that case the item list is not
                            // added, because it is only added after the loop finishes.
                            error_message = context.getResources().getString(AppResources.StringResources.unexpected_error);
                        }
                    } else {
                        error_message = context.getResources().getString(AppResources.StringResources.unexpected_error);
                    }
                }
            } catch (Exception e) {
                error_message = context.getResources().getString(AppResources.StringResources.unexpected_error);
            }

            // Ensures the message is never empty. This applies, for example, on the line_items
            // path or when the first address key holds an empty array.
            if (TextUtils.isEmpty(error_message)) {
                error_message = context.getResources().getString(AppResources.StringResources.unexpected_error);
            }
            data.putString(context.getString(AppResources.StringResources.message), error_message);
            data.putBoolean("REQUEST_STATUS", false);
            // The tag is echoed back so the receiver can tell which flow failed.
            data.putString("TAG", tag);
            msg.setData(data);
            replyTo.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }
}
