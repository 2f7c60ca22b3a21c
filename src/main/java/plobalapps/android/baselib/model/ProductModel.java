/*
 * Bundles what a screen needs about one product: text fields, ids and timestamps kept as strings,
 * a list of images plus one separate image, the option list and the variant list. Vendor, handle,
 * update and publish times, tags and cursor have setters but no getters in this class. The list
 * getters return the stored lists themselves, so a caller that edits one changes this product.
 * Being Serializable, an instance can be passed wherever a Serializable is expected.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A product as the screens show it. It also travels as Gson JSON. */
public class ProductModel implements Serializable {
    private String description;
    private String title;
    private String vendor;
    /**
     * CategoryCache finds cart and wishlist entries by calling equals on this id of the stored
     * product, so stored products need it non-null.
     */
    private String product_id;
    private String productHandle;
    private String productURL;
    /**
     * Timestamps are kept as the strings given; nothing here parses or checks them.
     */
    private String created_at;
    private String updated_at;
    private String published_at;
    private String tags;
    private ArrayList<ImageInfo> imageInfoList;
    /**
     * Held apart from imageInfoList; nothing here ties it to any entry of that list.
     */
    private ImageInfo imageInfo;
    private ArrayList<ProductOptions> optionList;
    /**
     * Defaults to false, so a product reads as in stock until setIsOutOfStock(true).
     */
    private boolean isOutOfStock;
    private ArrayList<Variant> variantList;
    /**
     * A String despite its name, stored and returned unchanged.
     */
    private String jsonObject;
    private String cursor;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setProductHandle(String productHandle) {
        this.productHandle = productHandle;
    }

    public String getProductURL() {
        return productURL;
    }

    public void setProductURL(String productURL) {
        this.productURL = productURL;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setPublished_at(String published_at) {
        this.published_at = published_at;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public ArrayList<ImageInfo> getImageInfoList() {
        return imageInfoList;
    }

    public void setImageInfoList(ArrayList<ImageInfo> imageInfoList) {
        this.imageInfoList = imageInfoList;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public ArrayList<ProductOptions> getOptionList() {
        return optionList;
    }

    public void setOptionList(ArrayList<ProductOptions> optionList) {
        this.optionList = optionList;
    }

    public boolean isOutOfStock() {
        return isOutOfStock;
    }

    public void setIsOutOfStock(boolean isOutOfStock) {
        this.isOutOfStock = isOutOfStock;
    }

    public ArrayList<Variant> getVariantList() {
        return variantList;
    }

    public void setVariantList(ArrayList<Variant> variantList) {
        this.variantList = variantList;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }
}
