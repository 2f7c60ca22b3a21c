// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

/** What pays a checkout: a stored card's session id ("credit_card") or a wallet token ("android_pay"). */
public class PaymentToken {

    private String type;
    private String token;

    public PaymentToken(String type, String token) {
        this.type = type;
        this.token = token;
    }
}
