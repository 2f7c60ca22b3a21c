// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

import java.util.List;

public class Product {

    private Long productId;
    private List<ProductVariant> variants;

    public Long getProductId() { return productId; }
    public List<ProductVariant> getVariants() { return variants; }
}
