package ecommerce.plobalapps.shopify.checkout;

import com.shopify.buy.model.Address;

/**
 * The address an order is shipped to.
 */
public class ShippingAddressInfo extends Address {
}
