// Stand-in for the Shopify Buy SDK v2 model class of this name (not served); plain fields that Gson maps to the store server's snake_case JSON.
package com.shopify.buy.model;

public class AccountCredentials {

    private String email;
    private String password;
    private String firstName;
    private String lastName;

    public AccountCredentials(String email, String password) {
        this(email, password, null, null);
    }

    public AccountCredentials(String email, String password, String firstName, String lastName) {
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
