/*
 * A serializable bean for a country whose provinces are CountryModel objects of the same shape, so
 * a country and its provinces serialize together as one tree. Most fields can only be written
 * here; only name and provinces can be read back.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A country or one of its provinces, with its tax. */
public class CountryModel implements Serializable {
    private long id;
    private String name;
    private String code;
    /**
     * tax and tax_percentage are separate doubles; nothing here derives one from the other.
     */
    private double tax;
    private String tax_name;
    private String tax_type;
    private long country_id;
    private long shipping_zone_id;
    private double tax_percentage;
    /**
     * Null until setProvinces is called.
     */
    private ArrayList<CountryModel> provinces;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setTax_name(String tax_name) {
        this.tax_name = tax_name;
    }

    public void setTax_type(String tax_type) {
        this.tax_type = tax_type;
    }

    public void setCountry_id(long country_id) {
        this.country_id = country_id;
    }

    public void setShipping_zone_id(long shipping_zone_id) {
        this.shipping_zone_id = shipping_zone_id;
    }

    public void setTax_percentage(double tax_percentage) {
        this.tax_percentage = tax_percentage;
    }

    public ArrayList<CountryModel> getProvinces() {
        return provinces;
    }

    public void setProvinces(ArrayList<CountryModel> provinces) {
        this.provinces = provinces;
    }
}
