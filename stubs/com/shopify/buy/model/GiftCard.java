// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

public class GiftCard {

    private Long id;
    private String lastCharacters;
    private String amountUsed;
    private String balance;

    public Long getId() { return id; }
    public String getLastCharacters() { return lastCharacters; }
    public String getAmountUsed() { return amountUsed; }
    public String getBalance() { return balance; }
}
