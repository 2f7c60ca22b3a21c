package ecommerce.plobalapps.shopify.checkout;

import android.content.Context;

import com.google.gson.Gson;

import ecommerce.plobalapps.shopify.common.SDKUtility;

import plobalapps.android.baselib.utils.CategoryCache;

/**
 * What an Admin API order is made of: the cart's totals, the logged-in customer and the address
 * chosen for shipping.
 */
public class CheckoutHelper {

    /**
     * The static getShippingAddress uses the context given to the most recent constructor.
     */
    private static Context context;

    public CheckoutHelper(Context context) {
        CheckoutHelper.context = context;
    }

    public CartTotals getCartTotals() {
        return new CartTotals(context, CategoryCache.getInstance(context).getCartItems());
    }

    public static CustomerInfo getCustomerInfo() {
        Gson gson = new Gson();
        // The round trip through JSON copies the SDK customer's fields into the CustomerInfo
        // subclass.
        return gson.fromJson(gson.toJson(SDKUtility.getCustomer()), CustomerInfo.class);
    }

    public static ShippingAddressInfo getShippingAddress() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(CategoryCache.getInstance(context).getAddress()), ShippingAddressInfo.class);
    }
}
