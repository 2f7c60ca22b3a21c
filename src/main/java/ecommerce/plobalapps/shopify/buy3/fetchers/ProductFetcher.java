/*
 * Loads a single product by id. fetchProduct turns the id into a Base64 global id, queries that
 * node with the shared product fields from ProductQueryConfigurer and enqueues the call, and
 * ProductListener maps the returned node to a ProductModel. Results and errors reach the caller's
 * SingleResponseCallback through the handler from MainThreadHandlerHolder, and every failure found
 * while handling the response is reported as onError(null).
 */
package ecommerce.plobalapps.shopify.buy3.fetchers;

import android.content.Context;
import android.util.Base64;

import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.QueryGraphCall;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks;
import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks.RequestHandle;
import ecommerce.plobalapps.shopify.buy3.queries.ProductQueryConfigurer;
import ecommerce.plobalapps.shopify.buy3.util.MainThreadHandlerHolder;
import ecommerce.plobalapps.shopify.buy3.util.ProductMapper;
import plobalapps.android.baselib.model.ProductModel;

public final class ProductFetcher {
    /**
     * Utilities for handling result dispatch
     */
    private final MainThreadHandlerHolder utils;

    /**
     * Shopify Storefront API client
     */
    private final GraphClient client;
    private final Context context;

    /**
     * Create a new product fetcher with the {@link MainThreadHandlerHolder} utilities,
     * api client and context.
     */
    public ProductFetcher(final MainThreadHandlerHolder utils, final GraphClient client, Context context) {
        this.utils = utils;
        this.client = client;
        this.context = context;
    }

    /**
     * Fetch the product with the given id
     *
     * @param productId the id of the product
     * @param callback   to be invoked with the product
     */
    public RequestHandle fetchProduct(
            String productId,
            final Callbacks.SingleResponseCallback<ProductModel> callback) {

        // Uses the same scheme as collections but with the product prefix resource; trim drops the
        // trailing line break that Base64.DEFAULT adds.
        String encodedProductId = Base64.encodeToString((context.getString(R.string.encode_product_id) + productId).getBytes(), Base64.DEFAULT).trim();

        final ID id = new ID(encodedProductId);
        // onProduct selects the product fields only when the node is a product.
        final Storefront.QueryRootQuery query = Storefront.query(q -> q.node(id, node -> node.onProduct(new ProductQueryConfigurer())));

        final QueryGraphCall request = client.queryGraph(query);
        request.enqueue(new ProductListener(callback), utils.getHandler());
        // wrap keeps the call in a ProductHandle, which is returned to the caller.
        return ProductHandle.wrap(request);
    }

    private class ProductListener implements GraphCall.Callback<Storefront.QueryRoot> {
        private final Callbacks.SingleResponseCallback<ProductModel> callback;

        public ProductListener(final Callbacks.SingleResponseCallback<ProductModel> callback) {

            this.callback = callback;
        }

        @Override
        public void onResponse(GraphResponse<Storefront.QueryRoot> response) {

            // Any exception here, such as a null data() or a node that fails the cast to Product,
            // ends in onError(null) and does not escape to the handler.
            try {
                if (response.data().getNode() != null) {

                    Storefront.Product product = (Storefront.Product) response.data().getNode();
                    // An empty domain and no exclusion list are passed, while the list fetchers
                    // pass their shopDomain.
                    ProductModel model = ProductMapper.toProductModel(context, product, "", null);
                    // A null model and a missing node both report onError with a null error, so
                    // callers must accept a null Throwable.
                    if (model != null)
                        callback.onResponse(model);
                    else
                        callback.onError(null);
                } else
                    callback.onError(null);
            } catch (Exception ex) {
                callback.onError(null);
            }

        }

        @Override
        public void onFailure(GraphError exception) {
            // Network or query failures pass the GraphError on unchanged.
            callback.onError(exception);
        }

    }

}
