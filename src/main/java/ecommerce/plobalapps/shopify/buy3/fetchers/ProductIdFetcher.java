/*
 * Runs a product search and returns only the ids of the matches. fetchProductIds queries the
 * shop's first 10 products matching the search term, with the full product fields from
 * ProductQueryConfigurer. ProductIdsListener maps each product through ProductMapper and collects
 * getProduct_id from each non-null model. The callback gets either a non-empty id list or an
 * error, never an empty list.
 */
package ecommerce.plobalapps.shopify.buy3.fetchers;

import android.content.Context;

import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.QueryGraphCall;
import com.shopify.buy3.Storefront;

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks.RequestHandle;
import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks.SingleResponseCallback;
import ecommerce.plobalapps.shopify.buy3.queries.ProductQueryConfigurer;
import ecommerce.plobalapps.shopify.buy3.util.MainThreadHandlerHolder;
import ecommerce.plobalapps.shopify.buy3.util.ProductMapper;
import plobalapps.android.baselib.model.ProductModel;

public final class ProductIdFetcher {

    /**
     * Supplies the handler on which the response is delivered.
     */
    private final MainThreadHandlerHolder utils;

    private final GraphClient client;
    private final Context context;
    /**
     * Passed to ProductMapper for each product found.
     */
    private final String shopDomain;

    /**
     * Create a new product id fetcher with the {@link MainThreadHandlerHolder} utilities,
     * api client, context and shop domain.
     */
    public ProductIdFetcher(final MainThreadHandlerHolder utils, final GraphClient client, Context context, String shopDomain) {
        this.utils = utils;
        this.client = client;
        this.context = context;
        this.shopDomain = shopDomain;
    }

    /**
     * Search for products with the input {@code searchTerm} query parameter
     *
     * @param searchTerm the search query
     * @param callback   to be invoked with the ids of the found products
     */
    public RequestHandle fetchProductIds(
            String searchTerm,
            final SingleResponseCallback<List<String>> callback) {

        // The search term goes into the products query argument as given, and no cursor argument
        // is set, so only the first 10 matches are returned.
        final Storefront.QueryRootQuery query = Storefront.query(q -> q.shop(shop -> shop.products(args -> args.first(10)
                        .query(searchTerm)
                , p -> p.edges(edges -> edges.cursor().node(new ProductQueryConfigurer())))));

        final QueryGraphCall request = client.queryGraph(query);
        request.enqueue(new ProductIdsListener(callback), utils.getHandler());
        return ProductIdListHandle.wrap(request);
    }

    private class ProductIdsListener implements GraphCall.Callback<Storefront.QueryRoot> {
        private final SingleResponseCallback<List<String>> callback;

        public ProductIdsListener(final SingleResponseCallback<List<String>> callback) {

            this.callback = callback;
        }

        @Override
        public void onResponse(GraphResponse<Storefront.QueryRoot> response) {
            // Missing data or a missing shop gives an error with an empty message.
            if (response.data() != null && response.data().getShop() != null) {

                Storefront.Shop productResponse = response.data().getShop();
                // A missing or empty edges list is also an error, not an empty result.
                if (productResponse.getProducts() != null && productResponse.getProducts().getEdges() != null && productResponse.getProducts().getEdges().size() > 0) {

                    List<String> products = new ArrayList<>();
                    for (int i = 0; i < productResponse.getProducts().getEdges().size(); i++) {
                        if (productResponse.getProducts().getEdges().get(i) != null) {
                            Storefront.Product product = productResponse.getProducts().getEdges().get(i).getNode();
                            // Products that the mapper returns null for are skipped, and no
                            // exclusion list is passed here.
                            ProductModel model = ProductMapper.toProductModel(context, product, shopDomain, null);
                            if (model != null) {
                                products.add(model.getProduct_id());
                            }
                        }
                    }
                    // If no found product maps to a model, the empty list is reported as an error;
                    // with 3 edges and 1 mapped model, the callback gets a list with one id.
                    if (products.size() > 0)
                        callback.onResponse(products);
                    else
                        callback.onError(new Throwable(""));
                } else
                    callback.onError(new Throwable(""));
            } else
                callback.onError(new Throwable(""));
        }

        @Override
        public void onFailure(GraphError exception) {
            // Request failures pass the GraphError to onError unchanged.
            callback.onError(exception);
        }

    }

}
