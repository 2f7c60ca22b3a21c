/*
 * Reads the order id and amount back from the last_order preferences file into an OrderInfo.
 */
package ecommerce.plobalapps.shopify.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the last order placed, as CartTotals.onOrderPlaced kept it.
 */
public class OrderLoader {

    private Context context;

    public OrderLoader(Context context) {
        this.context = context;
    }

    public OrderInfo load() {
        SharedPreferences prefs = context.getSharedPreferences("last_order", Context.MODE_PRIVATE);
        // Missing values fall back to an empty id and 0.
        return new OrderInfo(prefs.getString("order_id", ""), prefs.getFloat("amount", 0));
    }
}
