/*
 * A plain serializable bean of contact and postal fields for one address, with no validation, so
 * any field may be null. With no serialVersionUID declared, Java derives one from the class shape,
 * so adding or removing fields makes earlier serialized copies unreadable.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/** An address saved on the device for a guest. */
public class AddressModel implements Serializable {
    /**
     * All text fields, ids included, are stored as strings and start null.
     */
    private String id;
    private String user_id;
    private String email;
    private String first_name;
    private String last_name;
    private String company;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String country;
    private String pincode;
    private String mobile;
    /**
     * Starts false as a Java boolean; this class exposes only its getter, so nothing here changes
     * it.
     */
    private boolean isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Kept as text rather than a number, so any leading zeros survive.
     */
    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Named with is rather than get, as the JavaBeans rule for boolean properties allows.
     */
    public boolean isDefault() {
        return isDefault;
    }
}
