// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

import java.util.Date;

/** The access token the store server gives a customer who logs in; sent with each customer call. */
public class CustomerToken {

    private String accessToken;
    private Long customerId;
    private Date expiresAt;

    public String getAccessToken() { return accessToken; }
    public Long getCustomerId() { return customerId; }
    public Date getExpiresAt() { return expiresAt; }
}
