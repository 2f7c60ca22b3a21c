// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

public class CreditCard {

    private String number;
    private String firstName;
    private String lastName;
    private String month;
    private String year;
    private String verificationValue;

    public void setNumber(String number) { this.number = number; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public void setMonth(String month) { this.month = month; }
    public void setYear(String year) { this.year = year; }
    public void setVerificationValue(String verificationValue) { this.verificationValue = verificationValue; }
}
