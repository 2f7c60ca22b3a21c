/*
 * Fetches several products in one request from a comma-separated id string. fetchProductList
 * encodes each id into a global id, asks the nodes field for all of them with the product fields
 * from ProductQueryConfigurer, and enqueues the call. ProductsListener reads each returned node as
 * a Product, maps it with shopDomain and no exclusion list, and delivers the list through the
 * handler from MainThreadHandlerHolder.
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

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks;
import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks.RequestHandle;
import ecommerce.plobalapps.shopify.buy3.queries.ProductQueryConfigurer;
import ecommerce.plobalapps.shopify.buy3.util.MainThreadHandlerHolder;
import ecommerce.plobalapps.shopify.buy3.util.ProductMapper;
import plobalapps.android.baselib.model.ProductModel;

public final class ProductListFetcher {
    /**
     * Utilities for handling result dispatch
     */
    private final MainThreadHandlerHolder utils;

    /**
     * Shopify Storefront API client
     */
    private final GraphClient client;
    private final Context context;
    private final String shopDomain;

    /**
     * Create a new product list fetcher with the {@link MainThreadHandlerHolder} utilities,
     * api client, context and shop domain.
     */
    public ProductListFetcher(final MainThreadHandlerHolder utils, final GraphClient client, Context context, String shopDomain) {
        this.utils = utils;
        this.client = client;
        this.context = context;
        this.shopDomain = shopDomain;
    }

    /**
     * Fetch the products with the given ids
     *
     * @param productIdsStr      the ids of the products, comma delimited
     * @param callback   to be invoked with the fetched products
     */
    public RequestHandle fetchProductList(
            String productIdsStr,
            final Callbacks.SingleResponseCallback<ArrayList<ProductModel>> callback) {

        // Ids are split on commas with no trimming, so "11, 22" gives "11" and " 22", and the
        // space becomes part of the encoded id; a null string throws here, before any request is
        // made.
        String[] productIds = productIdsStr.split(",");
        List<ID> ids = new ArrayList<>();

        for (int i = 0; i < productIds.length; i++) {
            // Each id gets the product prefix resource before Base64 encoding, and trim drops the
            // line break that Base64.DEFAULT appends; "11,22" gives two IDs in that order.
            String encodedProductId = Base64.encodeToString((context.getString(R.string.encode_product_id) + productIds[i]).getBytes(), Base64.DEFAULT).trim();
            ids.add(new ID(encodedProductId));
        }
        // A single nodes query covers every id.
        final Storefront.QueryRootQuery query = Storefront.query(q -> q.nodes(ids, node -> node.onProduct(new ProductQueryConfigurer())));
        final QueryGraphCall request = client.queryGraph(query);
        request.enqueue(new ProductsListener(callback), utils.getHandler());
        return ProductListHandle.wrap(request);
    }

    private class ProductsListener implements GraphCall.Callback<Storefront.QueryRoot> {
        private final Callbacks.SingleResponseCallback<ArrayList<ProductModel>> callback;

        public ProductsListener(final Callbacks.SingleResponseCallback<ArrayList<ProductModel>> callback) {

            this.callback = callback;
        }

        @Override
        public void onResponse(GraphResponse<Storefront.QueryRoot> response) {
            try {
                ArrayList<ProductModel> products = new ArrayList<>();
                // Nodes returned as null are skipped, so the list can be shorter than the ids
                // given or even empty, and an empty list still goes to onResponse.
                if (response.data() != null && response.data().getNodes() != null) {
                    List<Storefront.Node> productList = response.data().getNodes();

                    for (int i = 0; i < productList.size(); i++) {
                        if (productList.get(i) != null) {
                            // Each non-null node is read as a Product, matching the onProduct
                            // selection; an exception from the cast or from the mapper is caught
                            // below.
                            Storefront.Product product = (Storefront.Product) productList.get(i);
                            ProductModel model = ProductMapper.toProductModel(context, product, shopDomain, null);
                            if (model != null)
                                products.add(model);
                        }
                    }
                    callback.onResponse(products);
                } else
                    callback.onError(null);
            } catch (Exception ex) {
                // Any exception during mapping ends in onError(null), so no partial list is
                // delivered.
                callback.onError(null);
            }
        }

        @Override
        public void onFailure(GraphError exception) {
            // Request failures pass the GraphError to onError unchanged.
            callback.onError(exception);
        }

    }

}
