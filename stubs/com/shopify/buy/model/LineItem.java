// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

import java.io.Serializable;

public class LineItem implements Serializable {

    private Long variantId;
    long quantity;
    private String title;
    private String variantTitle;
    private String price;

    LineItem(ProductVariant variant, long quantity) {
        this.variantId = variant.getId();
        this.title = variant.getProductTitle();
        this.variantTitle = variant.getTitle();
        this.price = variant.getPrice();
        this.quantity = quantity;
    }

    public Long getVariantId() { return variantId; }
    public long getQuantity() { return quantity; }
    public String getTitle() { return title; }
    public String getVariantTitle() { return variantTitle; }
    public String getPrice() { return price; }
}
