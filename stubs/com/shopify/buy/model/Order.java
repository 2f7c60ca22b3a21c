// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Order implements Serializable {

    private String name;
    private Date processedAt;
    private String totalPrice;
    private String orderStatusUrl;
    private List<LineItem> fulfilledLineItems;
    private List<LineItem> unfulfilledLineItems;

    public String getName() { return name; }
    public Date getProcessedAt() { return processedAt; }
    public String getTotalPrice() { return totalPrice; }
    public String getOrderStatusUrl() { return orderStatusUrl; }
    public List<LineItem> getFulfilledLineItems() { return fulfilledLineItems; }
    public List<LineItem> getUnfulfilledLineItems() { return unfulfilledLineItems; }
}
