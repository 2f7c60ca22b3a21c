package ecommerce.plobalapps.shopify.buy3.fetchers;

import com.shopify.a.q;

import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks.RequestHandle;

/**
 * Opaque handle returned by fetchProduct, holding only the request.
 */
final class ProductHandle implements RequestHandle {

    private final q request;

    static RequestHandle wrap(final q request) {
        return new ProductHandle(request);
    }


    private ProductHandle(final q request) {
        this.request = request;

    }

}
