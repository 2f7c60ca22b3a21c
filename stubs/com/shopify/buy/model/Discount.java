// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

public class Discount {

    private String code;
    private String amount;
    private boolean applicable;

    public String getCode() { return code; }
    public String getAmount() { return amount; }
    public boolean isApplicable() { return applicable; }
}
