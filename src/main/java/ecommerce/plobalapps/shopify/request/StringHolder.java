/*
 * Holds one string, set only through the constructor; the class offers no way to read it.
 */
package ecommerce.plobalapps.shopify.request;

public class StringHolder {
    private String value = null;

    public StringHolder(String newValue) {
        value = newValue;
    }
}
