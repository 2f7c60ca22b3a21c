package plobalapps.android.baselib.model;

import java.io.Serializable;

/** A product in the wishlist and whether the store still sells it. */
public class WishListItem implements Serializable {
    private ProductModel product;
    /**
     * CategoryCache.saveWishList stores this as Gson JSON, so the field name is its key in the
     * saved wishlist.
     */
    private boolean isAvailable_onStore;

    public ProductModel getProduct() {
        return product;
    }

    public void setProduct(ProductModel product) {
        this.product = product;
    }

    public boolean isAvailable_onStore() {
        return isAvailable_onStore;
    }

    public void setIsAvailable_onStore(boolean isAvailable_onStore) {
        this.isAvailable_onStore = isAvailable_onStore;
    }
}
