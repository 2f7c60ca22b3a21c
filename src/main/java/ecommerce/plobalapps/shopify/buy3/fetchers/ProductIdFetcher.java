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

/**
 * Searches products and reports only their ids.
 */
public final class ProductIdFetcher {

    private final MainThreadHandlerHolder utils;

    private final GraphClient client;
    private final Context context;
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

        // Asks for at most 10 results with no cursor, so only the first page of matches is ever
        // seen.
        final Storefront.cj query = Storefront.a(q -> q.a(products -> products.a(args -> args.a(10)
                        .b(searchTerm)
                , p -> p.a((Storefront.bq) edges -> edges.a().a(new ProductQueryConfigurer())))));

        final QueryGraphCall request = client.a(query);
        request.a(new ProductIdsListener(callback), utils.getHandler());
        return ProductIdListHandle.wrap(request);
    }

    private class ProductIdsListener implements GraphCall.a_2<Storefront.ci> {
        private final SingleResponseCallback<List<String>> callback;

        public ProductIdsListener(final SingleResponseCallback<List<String>> callback) {

            this.callback = callback;
        }

        @Override
        public void a(GraphResponse<Storefront.ci> response) {
            // Every failure reports a Throwable with an empty message, never null.
            if (response.a() != null && response.a().c() != null) {

                Storefront.cp productResponse = response.a().c();
                // An empty result list is treated as an error, not an empty success.
                if (productResponse.a() != null && productResponse.a().a() != null && productResponse.a().a().size() > 0) {

                    List<String> products = new ArrayList<>();
                    for (int i = 0; i < productResponse.a().a().size(); i++) {
                        if (productResponse.a().a().get(i) != null) {
                            Storefront.bj product = ((Storefront.bo) productResponse.a().a().get(i)).b();
                            ProductModel model = ProductMapper.toProductModel(context, product, shopDomain, null);
                            if (model != null) {
                                // Collects the mapper's product id, not the encoded global id from
                                // the response.
                                products.add(model.getProduct_id());
                            }
                        }
                    }
                    // If every product is dropped by the mapper, that is reported as an error too.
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
        public void a(GraphError exception) {
            callback.onError(exception);
        }

    }

}
