// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

import java.util.Date;

public class Customer {

    private Long id;
    private String email;
    private String firstName;
    private String lastName;
    private Date createdAt;

    public Long getId() { return id; }
    public String getEmail() { return email; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public Date getCreatedAtDate() { return createdAt; }
}
