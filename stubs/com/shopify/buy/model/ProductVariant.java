// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

public class ProductVariant {

    private Long id;
    private String productTitle;
    private String title;
    private String price;

    public Long getId() { return id; }
    String getProductTitle() { return productTitle; }
    String getTitle() { return title; }
    String getPrice() { return price; }
}
