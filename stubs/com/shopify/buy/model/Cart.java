// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

/** The line items a checkout is made from, one per variant. */
public class Cart {

    private final List<LineItem> lineItems = new ArrayList<>();

    public void addVariant(ProductVariant variant) {
        LineItem item = find(variant);
        if (item == null) {
            lineItems.add(new LineItem(variant, 1));
        } else {
            item.quantity++;
        }
    }

    public void setVariantQuantity(ProductVariant variant, int quantity) {
        LineItem item = find(variant);
        if (item == null) {
            lineItems.add(item = new LineItem(variant, 0));
        }
        item.quantity = quantity;
        if (quantity <= 0) {
            lineItems.remove(item);
        }
    }

    /** The number of items in the cart, all quantities added up. */
    public int getSize() {
        int size = 0;
        for (LineItem item : lineItems) {
            size += item.quantity;
        }
        return size;
    }

    List<LineItem> getLineItems() {
        return lineItems;
    }

    private LineItem find(ProductVariant variant) {
        for (LineItem item : lineItems) {
            if (item.getVariantId().equals(variant.getId())) {
                return item;
            }
        }
        return null;
    }
}
