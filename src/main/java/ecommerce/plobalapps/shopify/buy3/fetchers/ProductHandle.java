/*
 * Wraps a product query call as the RequestHandle that fetchProduct returns.
 */
package ecommerce.plobalapps.shopify.buy3.fetchers;

import com.shopify.buy3.QueryGraphCall;

import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks.RequestHandle;

final class ProductHandle implements RequestHandle {

    private final QueryGraphCall request;

    /**
     * The only way to build a handle, since the constructor is private.
     */
    static RequestHandle wrap(final QueryGraphCall request) {
        return new ProductHandle(request);
    }


    private ProductHandle(final QueryGraphCall request) {
        this.request = request;

    }

}
