/*
 * Searches the shop's products page by page and returns mapped ProductModel objects.
 * searchProducts asks for 10 products matching the search term after an optional cursor, with the
 * product fields from ProductQueryConfigurer, and enqueues the call. SearchListener maps each
 * edge's product, stamps it with that edge's cursor and delivers the list on the handler from
 * MainThreadHandlerHolder. No next-page flag is returned; passing the last model's cursor back in
 * fetches the following 10.
 */
package ecommerce.plobalapps.shopify.buy3.fetchers;

import android.content.Context;
import android.text.TextUtils;

import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.QueryGraphCall;
import com.shopify.buy3.Storefront;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks;
import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks.RequestHandle;
import ecommerce.plobalapps.shopify.buy3.queries.ProductQueryConfigurer;
import ecommerce.plobalapps.shopify.buy3.util.MainThreadHandlerHolder;
import ecommerce.plobalapps.shopify.buy3.util.ProductMapper;
import plobalapps.android.baselib.model.ProductModel;

public final class ProductSearcher {

    private final MainThreadHandlerHolder utils;

    private final GraphClient client;
    /**
     * Reads the source-screen string and is passed to ProductMapper.
     */
    private final Context context;
    private final String shopDomain;

    /**
     * Create a new product searcher with the {@link MainThreadHandlerHolder} utilities,
     * api client, context and shop domain.
     */
    public ProductSearcher(final MainThreadHandlerHolder utils, final GraphClient client, Context context, String shopDomain) {
        this.utils = utils;
        this.client = client;
        this.context = context;
        this.shopDomain = shopDomain;
    }

    /**
     * Search for products with the input {@code searchTerm} query parameter
     *
     * @param searchTerm the search query
     * @param cursor     cursor to continue after, empty for the first page
     * @param callback   to be invoked with the found products
     */
    public RequestHandle searchProducts(
            String searchTerm,
            String cursor,
            final Callbacks.SingleResponseCallback<ArrayList<ProductModel>> callback) {

        // An empty or null cursor becomes null, so the first page is requested; the page size is
        // fixed at 10.
        final Storefront.QueryRootQuery query = Storefront.query(q -> q.shop(shop -> shop.products(args -> args.first(10)
                        .query(searchTerm)
                        .after(TextUtils.isEmpty(cursor) ? null : cursor)
                , p -> p.edges(edges -> edges.cursor().node(new ProductQueryConfigurer())))));

        final QueryGraphCall request = client.queryGraph(query);
        request.enqueue(new SearchListener(callback), utils.getHandler());
        return ProductSearchHandle.wrap(request);
    }

    private class SearchListener implements GraphCall.Callback<Storefront.QueryRoot> {
        private final Callbacks.SingleResponseCallback<ArrayList<ProductModel>> callback;

        public SearchListener(final Callbacks.SingleResponseCallback<ArrayList<ProductModel>> callback) {

            this.callback = callback;
        }

        @Override
        public void onResponse(GraphResponse<Storefront.QueryRoot> response) {
            ArrayList<ProductModel> products = new ArrayList<>();
            // Only missing data or a missing shop is an error, reported with an empty message.
            if (response.data() != null && response.data().getShop() != null) {

                Storefront.Shop productResponse = response.data().getShop();
                // Missing products or edges leave the list empty, and the empty list still goes to
                // onResponse.
                if (productResponse.getProducts() != null && productResponse.getProducts().getEdges() != null) {


                    for (int i = 0; i < productResponse.getProducts().getEdges().size(); i++) {
                        if (productResponse.getProducts().getEdges().get(i) != null) {
                            Storefront.Product product = productResponse.getProducts().getEdges().get(i).getNode();
                            // The third mapper argument here is the search source-screen string
                            // from resources, and no exclusion list is passed.
                            ProductModel model = ProductMapper.toProductModel(context, product, context.getString(R.string.source_screen_search), null);
                            if (model != null) {
                                // A product that maps to null is dropped along with its cursor; if
                                // the tenth product maps to null, the ninth model's cursor is the
                                // last one returned, so a search continued from it starts at that
                                // tenth product again.
                                model.setCursor(productResponse.getProducts().getEdges().get(i).getCursor());
                                products.add(model);
                            }
                        }
                    }
                }
                callback.onResponse(products);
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
