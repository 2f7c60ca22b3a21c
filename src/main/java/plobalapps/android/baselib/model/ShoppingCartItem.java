/*
 * Holds a cart line that points at a ProductModel and names its variant both by id and by index.
 * CategoryCache.getCartQuantity matches a line on the product's id and variantIndex only, never on
 * variant_id, so the two must name the same variant.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/** A line of the cart: the product, its variant and the quantity. */
public class ShoppingCartItem implements Serializable {
    private ProductModel product;
    private int quantity;
    private String variant_id;
    /**
     * Defaults to 0 when never set; getCartQuantity compares it with ==.
     */
    private int variantIndex;
    /**
     * Set-only here, and separate from the product's own isOutOfStock flag.
     */
    private boolean isOutOfStock;

    public ProductModel getProduct() {
        return product;
    }

    public void setProduct(ProductModel product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getVariant_id() {
        return variant_id;
    }

    public void setVariant_id(String variant_id) {
        this.variant_id = variant_id;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    public void setVariantIndex(int variantIndex) {
        this.variantIndex = variantIndex;
    }

    public void setIsOutOfStock(boolean isOutOfStock) {
        this.isOutOfStock = isOutOfStock;
    }
}
