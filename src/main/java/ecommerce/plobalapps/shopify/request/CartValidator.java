/*
 * Checks the cart items against the store's current product data and answers through a Messenger
 * with one Message whose what is the request id. validateCart collects the numeric product ids,
 * asks SDKUtility for those products, and in the callback matches each item's variant id against
 * the returned variants while building an SDK Cart. A full match stores that Cart in the shared
 * static SDKUtility.cart, which CheckoutRequest later reads, and replies with a valid result. Any
 * unmatched item, an empty Cart or a request failure replies with an error message instead.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Cart;
import com.shopify.buy.model.ProductVariant;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.AppResources.StringResources;

import java.util.ArrayList;
import java.util.List;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * This class contains logic of cart validation. Requests the product information of the cart items from the server,
 * checks the requested variants against it and reports the validation result back.
 *
 */
public class CartValidator {

    /**
     * Target for the reply Message; a failed send is passed to ErrorReportTask rather than thrown.
     */
    private Messenger replyMessenger = null;
    private Context context = null;
    /**
     * Read only by validateCart; the list itself is not modified here.
     */
    private ArrayList<ShoppingCartItem> cartItems;
    /**
     * Echoed as Message.what on every reply so the receiver can match it to the request.
     */
    private int what;
    private SDKUtility sdkUtility;

    /**
     *
     * @param what - Unique identifier to identify the request
     * @param replyMessenger - Messenger object to communicate with service
     * @param context - Context object
     * @param cartItems - Array list of ShoppingCartItem object
     */
    public CartValidator(int what, Messenger replyMessenger, Context context, ArrayList<ShoppingCartItem> cartItems) {
        this.what = what;
        this.replyMessenger = replyMessenger;
        this.context = context;
        this.cartItems = cartItems;
        sdkUtility = SDKUtility.getInstance(this.context);
    }

    /**
     * This method performs cart validation on server
     */
    public void validateCart() {
        Utility utility = Utility.getInstance(context);
        // Both SDK credentials must be non-empty to contact the server; otherwise the else branch
        // replies valid without any lookup.
        if (!TextUtils.isEmpty(utility.get_Sdk_api_key()) && !TextUtils.isEmpty(utility.get_Sdk_App_ID())) {
            List<Long> ids = new ArrayList<>();
            final ArrayList<ShoppingCartItem> validItems = new ArrayList<>();
            for (int i = 0; i < cartItems.size(); i++) {
                ShoppingCartItem item = cartItems.get(i);
                final ProductModel product = item.getProduct();
                // Items without a product id are left out of both the request and validItems, so
                // they are neither checked nor added to the Cart. Example: items A with id "12"
                // and B with id "" give ids [12] and validItems [A].
                if (!TextUtils.isEmpty(product.getProduct_id())) {
                    ids.add(Long.parseLong(product.getProduct_id()));
                    validItems.add(item);
                }
            }
            // The callback closes over validItems, so the matching runs against exactly the items
            // whose ids were requested.
            sdkUtility.getProducts(ids, new Callback<List<com.shopify.buy.model.Product>>() {
                @Override
                public void success(final List<com.shopify.buy.model.Product> productList) {
                    handleProducts(productList);
                }

                public void handleProducts(List<com.shopify.buy.model.Product> productList) {
                    try {
                        boolean isValidate = true;
                        Cart cart = new Cart();
                        // For each item the product with the same id is searched, then its
                        // variants; findIndex stays -1 unless a variant with the item's variant id
                        // was found and added with the item's quantity. Example: an item with
                        // variant id 11 and quantity 2, against a product with variants 10 and 11,
                        // adds variant 11 with quantity 2 and sets findIndex to that product's
                        // position.
                        for (int i = 0; i < validItems.size(); i++) {
                            int findIndex = -1;
                            for (int j = 0; j < productList.size(); j++) {
                                com.shopify.buy.model.Product product = productList.get(j);
                                ShoppingCartItem item = validItems.get(i);
                                ProductModel productModel = item.getProduct();
                                if (product.getProductId().equals(Long.parseLong(productModel.getProduct_id()))) {
                                    int quantity = item.getQuantity();
                                    long variant_id = Long.parseLong(item.getVariant_id());

                                    for (int k = 0; k < product.getVariants().size(); k++) {
                                        ProductVariant variant = product.getVariants().get(k);
                                        if (variant_id == variant.getId()) {
                                            cart.addVariant(variant);
                                            cart.setVariantQuantity(variant, quantity);
                                            findIndex = j;
                                            break;
                                        }
                                    }
                                }
                            }

                            // The first item without a matching product and variant stops the scan
                            // and fails the whole cart, even if earlier items matched.
                            if (findIndex == -1) {
                                isValidate = false;
                                break;
                            }

                        }

                        // An empty Cart is also rejected, which covers the case where no item had
                        // a product id and the loop never ran.
                        if (!isValidate || cart.getSize() <= 0) {
                            // Error code for an invalid cart item
                            sendErrorResult(SDKUtility.ERROR_TYPE_DEFAULT);
                        } else {
                            sendCartResult(cart);
                        }
                    } catch (Exception e) {
                        // Any exception while matching is reported and answered as an invalid cart.
                        sendErrorResult(SDKUtility.ERROR_TYPE_DEFAULT);
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName ()).execute();
                    }
                }

                @Override
                public void failure(BuyClientError error) {
                    // -1 stands for a failure with no error object and selects the connectivity
                    // message in sendErrorResult.
                    int error_code = -1;
                    try {
                        if (error != null) {
                            error_code = error.getType();
                            DebugLog.log("Login fail", error.getRetrofitErrorBody());
                        }
                        sendErrorResult(error_code);
                    } catch (Exception ex) {
                        new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }
            });
        } else {
            // Without SDK credentials the cart is reported as valid and the SDK cart is left unchanged
            sendCartResult(null);
        }

    }

    /**
     * Replaces the shared SDKUtility.cart only when a Cart is given, then replies with
     * REQUEST_STATUS true, the validate tag and the cartValid key set to the string "true".
     */
    private void sendCartResult(Cart cart) {
        try {
            Message message = Message.obtain(null, what);
            Bundle bundle = new Bundle();
            if (cart != null){
                SDKUtility.cart = cart;
            }

            try {
                bundle.putBoolean("REQUEST_STATUS", true);
                bundle.putString("TAG", context.getResources().getString(StringResources.validate));
                bundle.putString(context.getResources().getString(StringResources.cartValid), "true");
                message.setData(bundle);
                replyMessenger.send(message);
            } catch (Exception ex) {
                new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName ()).execute();
            }
        } catch (Exception ex) {
            new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName ()).execute();
        }
    }

    /**
     * Replies with REQUEST_STATUS false and a user-facing message: -1 selects the check-internet
     * text and every other code the cart-validation-failed text.
     */
    private void sendErrorResult(int error) {
        try {
            DebugLog.log("appdebug", "Failed to login");
            Message message = Message.obtain(null, what);
            Bundle bundle = new Bundle();
            String msg = "";
            try {
                if (error == -1) {
                    msg = context.getResources().getString(StringResources.check_internet);
                } else {
                    msg = context.getResources().getString(StringResources.cart_valiaton_failed);
                }
            } catch (Exception ex) {
                // If reading the first string throws, the generic validation text is used; if that
                // throws too, the outer catch reports it and no reply is sent.
                msg = context.getResources().getString(StringResources.cart_valiaton_failed);
            }

            bundle.putString("TAG", context.getResources().getString(StringResources.validate));
            bundle.putString(context.getResources().getString(StringResources.message), msg);
            bundle.putBoolean("REQUEST_STATUS", false);
            message.setData(bundle);
            replyMessenger.send(message);
        } catch (Exception ex) {
            new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass().getSimpleName ()).execute();
        }
    }
}
