package ecommerce.plobalapps.shopify.checkout;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;

/**
 * The cart's prices: the subtotal at original prices, what the sale prices take off it, and the
 * total to pay.
 */
public class CartTotals {

    private Context context;
    private float subtotal;
    private float totalPrice;

    public CartTotals(Context context, ArrayList<ShoppingCartItem> items) {
        this.context = context;
        // A null list leaves the subtotal, the total and the discounts at 0.
        for (int i = 0; items != null && i < items.size(); i++) {
            Variant variant = items.get(i).getProduct().getVariantList().get(items.get(i).getVariantIndex());
            float price = variant.getPrice() * items.get(i).getQuantity();
            totalPrice += price;
            // Taking the larger value means a compare_at_price of 0, or one below the price, gives
            // no discount, so getTotalDiscounts is never negative. Example: price 8, original 10,
            // quantity 2 gives subtotal 20, total 16 and discounts 4.
            subtotal += Math.max(variant.getOriginal_price() * items.get(i).getQuantity(), price);
        }
    }

    public float getSubtotalPrice() {
        return subtotal;
    }

    public float getTotalDiscounts() {
        return subtotal - totalPrice;
    }

    public float getTotalPrice() {
        return totalPrice;
    }

    /**
     * Keeps the placed order for the payment capture that follows it.
     */
    public void onOrderPlaced(String orderId) {
        // commit writes before returning, so OrderLoader can read the order right after.
        context.getSharedPreferences("last_order", Context.MODE_PRIVATE).edit()
                .putString("order_id", orderId).putFloat("amount", totalPrice).commit();
    }
}
