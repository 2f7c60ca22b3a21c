/*
 * Describes one product option: its name, its position, its own id, the product and variant ids it
 * belongs to, and the values it can take. The values list is stored and returned as the same
 * ArrayList, so the caller and this object share it.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/** One option of a product (such as Size) with its values. */
public class ProductOptions implements Serializable {
    private String name;
    /**
     * Stays 0 until setPosition is called; nothing here checks its range or that it is unique.
     */
    private int position;
    private String options_id;
    private ArrayList<String> values;
    private String product_id;
    /**
     * Variant also keeps a list of this type, so an entry may carry a variant id as well as a
     * product id.
     */
    private String variant_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getOptions_id() {
        return options_id;
    }

    public void setOptions_id(String options_id) {
        this.options_id = options_id;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getVariant_id() {
        return variant_id;
    }

    public void setVariant_id(String variant_id) {
        this.variant_id = variant_id;
    }
}
