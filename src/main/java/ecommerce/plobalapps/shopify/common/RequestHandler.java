/*
 * Reorders a list of product models in place with Collections.sort and hands the same list back,
 * so callers see the new order whether or not they use the return value. Price and discount are
 * read through two private helpers that tolerate products without variants.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import plobalapps.android.baselib.model.ProductModel;

/**
 * Sorts one page of products on the device: by the first variant's price, by the best discount
 * of any variant, or newest first.
 */
public class RequestHandler {

    public RequestHandler(Context context) {
    }

    /**
     * Compares only the first variant's price, so prices 5, 2, 9 sort as 2, 5, 9 or, with
     * descending, 9, 5, 2. A product without variants counts as 0 and lands first when ascending.
     */
    public ArrayList<ProductModel> sortOnPrice(ArrayList<ProductModel> products, final boolean descending) {
        Collections.sort(products, new Comparator<ProductModel>() {
            @Override
            public int compare(ProductModel first, ProductModel second) {
                int order = Float.compare(price(first), price(second));
                return descending ? -order : order;
            }
        });
        return products;
    }

    public ArrayList<ProductModel> sortOnDiscount(ArrayList<ProductModel> products) {
        Collections.sort(products, new Comparator<ProductModel>() {
            @Override
            public int compare(ProductModel first, ProductModel second) {
                // The arguments are swapped so that the largest discount comes first.
                return Float.compare(discount(second), discount(first));
            }
        });
        return products;
    }

    /**
     * created_at is an ISO 8601 date in the shop's zone, so the text sorts as the date does.
     */
    public ArrayList<ProductModel> sortOnCreatedDate(ArrayList<ProductModel> products) {
        Collections.sort(products, new Comparator<ProductModel>() {
            @Override
            public int compare(ProductModel first, ProductModel second) {
                // Sorts newest first by swapping the arguments. A null date becomes the text
                // "null" through String.valueOf instead of throwing.
                return String.valueOf(second.getCreated_at()).compareTo(String.valueOf(first.getCreated_at()));
            }
        });
        return products;
    }

    private float price(ProductModel product) {
        if (product.getVariantList() == null || product.getVariantList().isEmpty()) {
            return 0;
        }
        return product.getVariantList().get(0).getPrice();
    }

    private float discount(ProductModel product) {
        float best = 0;
        if (product.getVariantList() != null) {
            for (int i = 0; i < product.getVariantList().size(); i++) {
                best = Math.max(best, product.getVariantList().get(i).getTotal_discount());
            }
        }
        return best;
    }
}
