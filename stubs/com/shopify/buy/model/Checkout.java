// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A checkout on the store server. Sent whole on create and update; the server answers with the
 * computed totals, discount, gift cards and, once completed, the order.
 */
public class Checkout {

    private String token;
    private String email;
    private List<LineItem> lineItems;
    private Address shippingAddress;
    private Address billingAddress;
    private ShippingRate shippingRate;
    private String discountCode;
    private Discount discount;
    private List<GiftCard> giftCards;
    private boolean requiresShipping;
    private String currency;
    private String subtotalPrice;
    private String paymentDue;
    private Order order;
    private String webUrl;

    public Checkout(Cart cart) {
        lineItems = new ArrayList<>(cart.getLineItems());
    }

    public Checkout(String token) {
        this.token = token;
    }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public Address getShippingAddress() { return shippingAddress; }
    public void setShippingAddress(Address shippingAddress) { this.shippingAddress = shippingAddress; }
    public void setBillingAddress(Address billingAddress) { this.billingAddress = billingAddress; }
    public ShippingRate getShippingRate() { return shippingRate; }
    public void setShippingRate(ShippingRate shippingRate) { this.shippingRate = shippingRate; }
    public void setDiscountCode(String discountCode) { this.discountCode = discountCode; }
    public Discount getDiscount() { return discount; }
    public List<LineItem> getLineItems() { return lineItems; }
    public List<GiftCard> getGiftCards() { return giftCards; }
    public boolean isRequiresShipping() { return requiresShipping; }
    public String getCurrency() { return currency; }
    public String getSubtotalPrice() { return subtotalPrice; }
    public String getPaymentDue() { return paymentDue; }
    public Order getOrder() { return order; }
    public String getWebUrl() { return webUrl; }
}
