// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

import java.io.Serializable;

public class ShippingRate implements Serializable {

    private String id;
    private String title;
    private String price;

    public String getTitle() { return title; }
    public String getPrice() { return price; }
}
