package ecommerce.plobalapps.shopify.checkout;

import com.shopify.buy.model.Customer;

/**
 * The customer an order is placed for.
 */
public class CustomerInfo extends Customer {
}
