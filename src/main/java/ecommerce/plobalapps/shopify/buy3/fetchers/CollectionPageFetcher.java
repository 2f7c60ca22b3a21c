/*
 * Fetches one page of a collection's products from the Storefront API and returns mapped
 * ProductModel objects, the cursor of the page's last edge and whether more pages follow.
 * fetchCollectionPageSized sets pageSize and calls fetchCollectionPageFiltered, which sets
 * excludedIds and calls fetchCollectionPage. That method turns the collection id and the sort
 * string into a node query, enqueues it and returns a handle. CollectionPageListener receives the
 * response on the handler from MainThreadHandlerHolder, maps each edge through ProductMapper with
 * the exclusion list captured at send time, and reports through the triple callback.
 */
package ecommerce.plobalapps.shopify.buy3.fetchers;

import android.content.Context;
import android.text.TextUtils;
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

public final class CollectionPageFetcher {
    /**
     * Utilities for handling result dispatch
     */
    private final MainThreadHandlerHolder utils;

    /**
     * Shopify Storefront API client
     */
    private final GraphClient client;
    /**
     * Used to read the id prefix resource and passed to ProductMapper for each product.
     */
    private final Context context;
    /**
     * Shop domain handed to ProductMapper for every product in a page.
     */
    private final String shopDomain;

    /**
     * pageSize and excludedIds are instance state and persist between calls. Once set by the sized
     * or filtered variants, they apply to later plain fetchCollectionPage calls too. Each request
     * keeps the excludedIds it was sent with, so overlapping requests don't share them.
     */
    private int pageSize = 10;
    private ArrayList<String> excludedIds;

    /**
     * Create a new collection page fetcher with the {@link MainThreadHandlerHolder} utilities,
     * api client, context and shop domain.
     */
    public CollectionPageFetcher(final MainThreadHandlerHolder utils, final GraphClient client, Context context, String shopDomain) {
        this.utils = utils;
        this.client = client;
        this.context = context;
        this.shopDomain = shopDomain;
    }

    /**
     * Sets the page size for this request and for every later one on this instance, then continues
     * through the filtered variant; after a size of 20, later plain calls also ask for 20
     * products.
     */
    public RequestHandle fetchCollectionPageSized(
            String categoryId,
            String cursor,
            String sortBy,
            ArrayList<String> excludeList,
            int size, final Callbacks.TripleResponseCallback<ArrayList<ProductModel>, String, Boolean> callback) {
        pageSize = size;
        return fetchCollectionPageFiltered(categoryId, cursor, sortBy, excludeList, callback);
    }


    /**
     * Replaces the shared exclusion list and continues to fetchCollectionPage; passing null clears
     * it for later plain calls too.
     */
    public RequestHandle fetchCollectionPageFiltered(
            String categoryId,
            String cursor,
            String sortBy,
            ArrayList<String> excludeList,
            final Callbacks.TripleResponseCallback<ArrayList<ProductModel>, String, Boolean> callback) {
        // The list is stored by reference; the request sent now keeps it for mapping its response.
        excludedIds = excludeList;
        return fetchCollectionPage(categoryId, cursor, sortBy, callback);
    }


    /**
     * Fetch a page of products of the collection with the given id
     *
     * @param categoryId the id of the collection
     * @param cursor     cursor to continue after, empty for the first page
     * @param sortBy     sort key and direction in the form KEY-DIRECTION
     * @param callback   to be invoked with the products, the last cursor and whether a next page exists
     */
    public RequestHandle fetchCollectionPage(
            String categoryId,
            String cursor,
            String sortBy,
            final Callbacks.TripleResponseCallback<ArrayList<ProductModel>, String, Boolean> callback) {
        // The collection id gets a prefix string from resources before Base64 encoding, which
        // gives the global id that the node query looks up; trim removes the line break that
        // Base64.DEFAULT appends.
        String encodedCollectionId = Base64.encodeToString((context.getString(R.string.encode_collection_id) + categoryId).getBytes(), Base64.DEFAULT).trim();
        final ID id = new ID(encodedCollectionId);

        // Both stay null when sortBy is empty or has no dash, and those nulls are passed to
        // sortKey and reverse unchanged.
        Storefront.ProductCollectionSortKeys sortBy1 = null;
        Boolean sortReverse = null;
        if (!TextUtils.isEmpty(sortBy) && sortBy.contains("-")) {
            String[] sorts = sortBy.split("-");
            // The part before the dash is matched against five sort key names, and any other key
            // falls back to TITLE, so "PRICE-DESC" gives PRICE and "FOO-ASC" gives TITLE.
            sortBy1 = sorts[0].equals(Storefront.ProductCollectionSortKeys.TITLE.toString()) ? Storefront.ProductCollectionSortKeys.TITLE
                    : sorts[0].equals(Storefront.ProductCollectionSortKeys.PRICE.toString()) ? Storefront.ProductCollectionSortKeys.PRICE
                    : sorts[0].equals(Storefront.ProductCollectionSortKeys.CREATED.toString()) ? Storefront.ProductCollectionSortKeys.CREATED :
                    sorts[0].equals(Storefront.ProductCollectionSortKeys.BEST_SELLING.toString()) ? Storefront.ProductCollectionSortKeys.BEST_SELLING
                            : sorts[0].equals(Storefront.ProductCollectionSortKeys.MANUAL.toString()) ? Storefront.ProductCollectionSortKeys.MANUAL : Storefront.ProductCollectionSortKeys.TITLE;
            // Only the exact text DESC reverses the order, so "PRICE-ASC" and "PRICE-desc" both
            // give false.
            sortReverse = sorts[1].equals("DESC") ? true : false;
        }
        // sortBy1 and sortReverse are reassigned inside the if, so they are copied into final
        // locals that the query lambdas can capture.
        final Storefront.ProductCollectionSortKeys finalSortBy = sortBy1;
        final Boolean finalSortReverse = sortReverse;

        // Selects the collection's products on the node: pageSize items after the cursor (null for
        // the first page), hasNextPage, each edge's cursor and the product fields from
        // ProductQueryConfigurer, plus the collection's description, handle and title.
        final Storefront.QueryRootQuery query =
                Storefront.query(
                        q ->
                                q.node(id,

                                        c -> c.onCollection(
                                                collection ->
                                                        collection.products(
                                                                args -> args
                                                                        .first(pageSize)
                                                                        .after(TextUtils.isEmpty(cursor) ? null : cursor).sortKey(finalSortBy)
                                                                        .reverse(finalSortReverse)
                                                                ,
                                                                products ->
                                                                        products
                                                                                .pageInfo(pageInfo -> pageInfo.hasNextPage())
                                                                                .edges(edges ->
                                                                                        edges.cursor().node(new ProductQueryConfigurer())
                                                                                )
                                                        )
                                                                .description()
                                                                .handle()
                                                                .title()
                                        )
                                )
                );


        final QueryGraphCall request = client.queryGraph(query);
        // The response and any failure are delivered through the handler that utils supplies.
        request.enqueue(new CollectionPageListener(callback, excludedIds), utils.getHandler());
        // The handle only holds the call, and the fetcher keeps no reference to it.
        return CollectionPageHandle.wrap(request);
    }

    /**
     * Turns a collection query response into the triple callback: products, last cursor and
     * hasNextPage.
     */
    private class CollectionPageListener implements GraphCall.Callback<Storefront.QueryRoot> {
        private final Callbacks.TripleResponseCallback<ArrayList<ProductModel>, String, Boolean> callback;
        private final ArrayList<String> excludedIds;

        public CollectionPageListener(final Callbacks.TripleResponseCallback<ArrayList<ProductModel>, String, Boolean> callback, ArrayList<String> excludedIds) {

            this.callback = callback;
            this.excludedIds = excludedIds;
        }

        @Override
        public void onResponse(GraphResponse<Storefront.QueryRoot> response) {
            ArrayList<ProductModel> products = new ArrayList<>();
            // Defaults reported when the collection has no products connection: an empty cursor
            // and hasNextPage true.
            String lastElementCurser = "";
            Boolean hasNextPage = true;
            // A missing data or node is reported as an error with an empty message, not as an
            // empty page.
            if (response.data() != null && response.data().getNode() != null) {
                // The query selects onCollection, so the node is read as a Collection.
                Storefront.Collection page = (Storefront.Collection) response.data().getNode();


                if (page.getProducts() != null && page.getProducts().getEdges() != null) {
                    List<Storefront.ProductEdge> productsList = page.getProducts().getEdges();

                    // Example: three edges with cursors a, b and c, where ProductMapper returns
                    // null for c, give two models (a and b), but the reported cursor is still c.
                    for (int i = 0; i < productsList.size(); i++) {
                        if (productsList.get(i) != null) {
                            Storefront.Product product = productsList.get(i).getNode();
                            // The exclusion list captured when the request was sent goes to the
                            // mapper, and a null model leaves that product out of the page.
                            ProductModel model = ProductMapper.toProductModel(context, product, shopDomain, excludedIds);
                            if (model != null) {
                                // Each model carries its own edge cursor.
                                model.setCursor(productsList.get(i).getCursor());
                                products.add(model);
                            }
                        }
                        // The cursor comes from the last edge whether or not its product mapped,
                        // so paging resumes after everything this page returned.
                        lastElementCurser = i == productsList.size() - 1 ? productsList.get(i).getCursor() : lastElementCurser;
                    }
                    // Read only when the edges list exists; otherwise hasNextPage keeps its
                    // default of true.
                    hasNextPage = page.getProducts().getPageInfo().getHasNextPage();
                }
                // An empty edges list still reaches onResponse, with no products, an empty cursor
                // and the API's hasNextPage.
                callback.onResponse(products, lastElementCurser, hasNextPage);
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
