package ecommerce.plobalapps.shopify.buy3.fetchers;

import com.shopify.buy3.QueryGraphCall;

import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks.RequestHandle;

/**
 * Opaque handle returned by searchProducts; it only holds the request.
 */
final class ProductSearchHandle implements RequestHandle {
    private final QueryGraphCall request;

    /**
     * Wrap a request in a handle
     *
     * @param request to be wrapped
     * @return wrapped request handle
     */
    static RequestHandle wrap(final QueryGraphCall request) {
        // Each call creates a new handle, and the handle exposes no operations on the request.
        return new ProductSearchHandle(request);
    }

    private ProductSearchHandle(final QueryGraphCall request) {
        this.request = request;
    }

}
