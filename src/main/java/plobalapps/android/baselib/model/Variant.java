/*
 * Holds one purchasable variant of a product: ids, position, SKU and barcode, weight with its
 * unit, a stock quantity with a check flag, three price figures, and the options and images that
 * select it. Prices, stock, ids and options have getters and setters; product id, position, SKU,
 * title, weight and images are set-only in this class. Instances sit in ProductModel's variant
 * list.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/** One variant of a product, with its price, stock and option values. */
public class Variant implements Serializable {
    /**
     * Set-only; this class never returns it.
     */
    private ArrayList<ImageInfo> imageInfoArrayList;
    private ArrayList<ProductOptions> optionList;
    private String product_id;
    private int position;
    private String sku;
    private String title;
    private String weight_unit;
    private float weight;
    private String variants_Id;
    /**
     * Independent of quantity; neither setter reads or changes the other.
     */
    private boolean quantityCheck;
    /**
     * Stays 0 until set; nothing here keeps it non-negative.
     */
    private int quantity;
    /**
     * Each price figure holds only what its setter was given; price is not computed here from
     * original_price and total_discount.
     */
    private float original_price;
    /**
     * A float, so totals built from many prices can carry small binary rounding errors.
     */
    private float price;
    private float total_discount;
    private String barcode;

    public void setImageInfoArrayList(ArrayList<ImageInfo> imageInfoArrayList) {
        this.imageInfoArrayList = imageInfoArrayList;
    }

    public ArrayList<ProductOptions> getOptionList() {
        return optionList;
    }

    public void setOptionList(ArrayList<ProductOptions> optionList) {
        this.optionList = optionList;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWeight_unit(String weight_unit) {
        this.weight_unit = weight_unit;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getVariants_Id() {
        return variants_Id;
    }

    public void setVariants_Id(String variants_Id) {
        this.variants_Id = variants_Id;
    }

    public boolean isQuantityCheck() {
        return quantityCheck;
    }

    public void setQuantityCheck(boolean quantityCheck) {
        this.quantityCheck = quantityCheck;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public float getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(float original_price) {
        this.original_price = original_price;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getTotal_discount() {
        return total_discount;
    }

    public void setTotal_discount(float total_discount) {
        this.total_discount = total_discount;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}
