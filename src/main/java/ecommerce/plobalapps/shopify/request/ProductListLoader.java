/*
 * Fetches a set of products by id from the app's API and returns them to a ResponseListener in the
 * order the ids were given. fetchProducts starts an HttpRequest that calls back into this
 * ResponseHandler. onSuccess parses the body with CategoryStore and reorders the result with
 * Utility.sortProductsByIds.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;

import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.data.CategoryStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.Header;

import plobalapps.android.baselib.listeners.ResponseListener;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;

public class ProductListLoader extends ResponseHandler {

    private static final String TAG = ProductListLoader.class.getSimpleName();
    private Context context = null;
    public ResponseListener listener;
    private String ids;
    public final String source;
    private Utility utility;

    public ProductListLoader(Context context, String productIds, String source, ResponseListener listener) {
        this.listener = listener;
        this.context = context;
        this.ids = productIds;
        this.source = source;
        utility = Utility.getInstance(context);
    }

    // request the products with the given ids
    public void fetchProducts() {
        HttpRequest request = new HttpRequest(this);
        request.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        // ids is appended unchanged as the ids query parameter, so the caller must pass it in the
        // form the endpoint expects; the credentials come from the Utility singleton.
        request.get(utility.getURL(18) + "?ids=" + ids);

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (listener != null)
            listener.onFailure(null);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            if (listener != null) {
                // Decoded with the platform default charset.
                String response = new String(responseBody);
                ArrayList<ProductModel> products = new CategoryStore(context).getProducts(source, null, response);
                ArrayList<ProductModel> sortedProducts = Utility.sortProductsByIds(ids, products);
                // LinkedHashMap keeps list before response; the raw body is passed on together
                // with the sorted products.
                LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                map.put("list", sortedProducts);
                map.put("response", response);
                listener.onSuccess(map);
            }
        } catch (Exception e) {
            // Any parse or sort exception reaches the listener as a plain failure with no details.
            listener.onFailure(null);
        }
    }
}
