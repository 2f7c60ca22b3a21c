/*
 * Builds a product-listing URL for a keyword search, tag-based category browsing or a collection,
 * fetches it over HTTP and delivers the parsed products. loadProducts picks the URL from isSearch,
 * category and collectionId, and the HTTP layer then calls onSuccess or onFailure on this object.
 * Replies go to the Messenger under the constructor's what code and, when a ResultCallback is set,
 * also through that callback. On the home screen, a failed or empty first page of a collection
 * clears collectionId and calls loadProducts again, so one handler can issue two requests.
 * onSuccess rewrites page and can replace collectionId, so any later call sees that changed state.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.RequestHandler;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.data.CategoryStore;
import ecommerce.plobalapps.shopify.store.AddressStore;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.callbacks.ResultCallback;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.network.SessionManager;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class ProductListHandler extends ResponseHandler {

    private Messenger messenger = null;
    private Context context = null;
    private Utility utility;
    private String collectionId = null, page, sortOrder = null, sortOption = null;
    private int what;
    private boolean isSearch = false;
    private String keywords;
    private Bundle extras;
    private CategoryModel category;
    /**
     * When set, onSuccess also hands it the list and the raw body as a map, and onFailure sends
     * its message through it as well as through the Messenger.
     */
    private ResultCallback callback;
    /**
     * Used only on failure when a callback is set: its id keys the saved response used as offline
     * data, and its limit is capped to the number of products found.
     */
    private LayoutModel layoutModel;
    AddressStore addressStore;
    private ArrayList<String> filters;
    private int productCount;
    private CategoryCache cache;
    /**
     * Filled from extras by loadProducts; while it is empty, no out-of-stock preference applies
     * and no home-screen retry happens.
     */
    private String sourceScreen ="";

    /**
     * extras must not be null, because keywords is read from it here.
     */
    public ProductListHandler(Messenger mes, Context ct, String collectionId, String page, int otherwhat, boolean search,
                              Bundle extras) {
        messenger = mes;
        context = ct;
        this.collectionId = collectionId;
        what = otherwhat;
        this.page = page;
        this.isSearch = search;
        utility = Utility.getInstance(context);
        this.extras = extras;
        keywords = extras.getString(context.getString(StringResources.keywords));
        addressStore = new AddressStore(context);
        cache = CategoryCache.getInstance(context);
    }

    /**
     * Category variant: never a search, and the category's tags then decide the URL in
     * loadProducts.
     */
    public ProductListHandler(Messenger mes, Context ct, String collectionId, String page, int otherwhat,
                              CategoryModel category, Bundle extras) {
        this(mes, ct, collectionId, page, otherwhat, false, extras);
        this.category = category;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void setLayoutModel(LayoutModel layoutModel) {
        this.layoutModel = layoutModel;
    }

    public void loadProducts() {

        HttpRequest httpRequest = new HttpRequest(this);
        // sourceScreen is read again on every call, including the retries that onFailure and
        // onSuccess start.
        if (extras.containsKey(context.getString(StringResources.tag_analytics_macro_source_screen))) {
            sourceScreen = extras.getString(context.getString(StringResources.tag_analytics_macro_source_screen));
        }
        String url = null;
        httpRequest.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        // sortOrder, sortOption and filters are never assigned in this class, so the branches
        // guarded by them stay inactive; callback and layoutModel come from the setters.
        if (isSearch) {
            // Search example: keywords "red shoe" with page "2" append ?title=red+shoe&page=2 to
            // URL 11.
            url = utility.getURL(11);
            if (!TextUtils.isEmpty(keywords)) {
                try {
                    url += "?title=" + URLEncoder.encode(keywords, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    url += "?title=" + keywords;
                }
            }
            if (!TextUtils.isEmpty(page)) {
                // Joined with "?" when no title was added, else with "&".
                url += (TextUtils.isEmpty(keywords) ? "?page=" : "&page=") + page;
            }
        } else if(category!=null){
            String tags = category.getTags();
            if(tags!=null) {
                // With tags, page holds a product-id cursor rather than a page number: it is sent
                // as product_id, and onSuccess returns the last product's id as TAG.
                url = utility.getURL(16);
                if (TextUtils.isEmpty(page)) {
                    url += tags;
                } else {
                    url += tags + "&product_id=" + page;
                }
            }
            DebugLog.log("Url",url);
        }else {
            if (!TextUtils.isEmpty(collectionId)) {
                // Collection example: collectionId "123" with page "2" gives URL 3 followed by
                // 123&page=2; the id is appended without encoding.
                url = utility.getURL(3);
                url += collectionId;
                if (!TextUtils.isEmpty(page)) {
                    url += "&page=" + page;
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    url += "&order=" + sortOrder;
                }
            } else {
                // With no collection id, URL 11 lists all products; the home-screen retry lands
                // here after clearing collectionId.
                url = utility.getURL(11);
                if (!TextUtils.isEmpty(page)) {
                    url += "?page=" + page;
                }
            }
        }
        httpRequest.get(url);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
        DebugLog.log("shopify", "Failed to get the products");
        Message message = Message.obtain(null, this.what);
        Bundle extras = new Bundle();
        // Every failure reply starts with status no_api_call, REQUEST_STATUS false and the
        // product_fetch_fail text; keywords are echoed so a search screen can match the reply to
        // its query.
        extras.putString(context.getString(StringResources.status), "no_api_call");
        extras.putBoolean("REQUEST_STATUS", false);
        String message1 = context.getResources().getString(StringResources.product_fetch_fail);
        extras.putString(context.getResources().getString(StringResources.message), message1);
        if (!TextUtils.isEmpty(keywords))
            extras.putString(context.getString(StringResources.keywords), keywords);

        try {

            CategoryStore store = new CategoryStore(context);
            if(callback!=null){
                if(layoutModel!=null) {
                    String savedResponse = addressStore.getSaved(layoutModel.getId());
                    if (!TextUtils.isEmpty(savedResponse)) {
                        // Offline fallback: products of the response kept under the layout's id
                        // replace the network result.
                        ArrayList<ProductModel> products = store.getProducts(sourceScreen, filters, savedResponse);
                        layoutModel.setProductModel(products);
                        if (products == null) {
                            layoutModel.setLimit(0);
                        } else {
                            productCount = products.size();
                            // Example: a limit of 10 with 6 saved products becomes 6, while a
                            // limit of 4 stays 4; a null list sets the limit to 0.
                            if (layoutModel.getLimit() > productCount) {
                                layoutModel.setLimit(productCount);
                            }
                        }
                        // Saved data turns the reply into a success, although the no_api_call
                        // status and the failure text stay in the bundle.
                        extras.putBoolean("REQUEST_STATUS", true);
                    }
                    // The layout model is attached whether or not saved data was found.
                    extras.putSerializable("layout_model", layoutModel);
                }
                message.setData(extras);
                // The same Message is also sent through the Messenger below when one is set.
                callback.sendMessage(message);
            } else {
                // On home, a failed first page of a featured collection for a logged-in user
                // retries once with all products. Clearing collectionId stops a second retry. An
                // empty page is the first.
                if (sourceScreen.equalsIgnoreCase(context.getString(StringResources.source_screen_home)) && !TextUtils.isEmpty(collectionId) && (TextUtils.isEmpty(page) || Integer.parseInt(page) < 2)) {
                    if (SessionManager.getInstance(context).isLoggedIn()) {
                        collectionId = "";
                        cache.setEmpty(true);
                        loadProducts();
                        // Returning here sends no failure reply; the retried request answers
                        // instead.
                        return;
                    }
                }
                message.setData(extras);
            }
            if (messenger != null)
                messenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
                    this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        try {
            CategoryStore store = new CategoryStore(context);
            String responseBody = new String(response);
            String preferenceKey = "";
            // Each of the three known screens has its own out-of-stock preference; any other
            // screen, or none, leaves the flag true.
            if (!TextUtils.isEmpty(sourceScreen)) {
                if (sourceScreen.equalsIgnoreCase(context.getString(StringResources.source_screen_home))) {
                    preferenceKey = context.getString(StringResources.show_out_of_stock_products_home);
                } else if (sourceScreen.equalsIgnoreCase(context.getString(StringResources.source_screen_search))) {
                    preferenceKey = context.getString(StringResources.show_out_of_stock_products_search);
                } else if (sourceScreen.equalsIgnoreCase(context.getString(StringResources.source_screen_plp))) {
                    preferenceKey = context.getString(StringResources.show_out_of_stock_products_plp);
                }
            }
            boolean shouldShowOutOfStockProducts = true;
            if (!TextUtils.isEmpty(preferenceKey)) {
                shouldShowOutOfStockProducts = utility.showOutOfStockProducts(preferenceKey);
            }
            Message message = Message.obtain(null, what);
            Bundle extras = new Bundle();
            extras.putBoolean("REQUEST_STATUS", true);
            extras.putBoolean(context.getString(StringResources.json_key_show_out_of_stock_products), shouldShowOutOfStockProducts);
            if (category != null) {
                if (category.getTags()!=null) {
                    // Category responses go through the one-argument getProducts, which is given
                    // neither sourceScreen nor filters.
                    ArrayList<ProductModel> productList = store.getProducts(responseBody);
                    productCount = productList.size();
                    if (productCount > 0) {
                        // The last product's id becomes the cursor sent as TAG; for example, ids
                        // 11, 12 and 15 give TAG "15". An empty result keeps the previous
                        // collectionId, which can be null.
                        collectionId = productList.get(productCount - 1).getProduct_id();
                    }
                    extras.putString("TAG", collectionId);
                    if (productCount > 0) {
                        extras.putBoolean("products_end", false);
                    } else {
                        extras.putBoolean("products_end", true);
                    }
                    extras.putSerializable(context.getResources().getString(StringResources.product_list), productList);
                }
            }else {
                JSONObject jObject = new JSONObject(responseBody);
                // A null or missing products key still sends a reply, carrying only REQUEST_STATUS
                // and the out-of-stock flag, with no list and no TAG.
                if (!jObject.isNull("products")) {
                    JSONArray jArray = jObject.optJSONArray("products");
                    int length = jArray.length();
                    if (!TextUtils.isEmpty(keywords))
                        extras.putString(context.getString(StringResources.keywords), keywords);
                    // Home-screen collection requests without a callback retry with all products
                    // when the first page is empty; a page that is empty is treated as page 1.
                    if (callback == null && sourceScreen.equalsIgnoreCase(context.getString(StringResources.source_screen_home)) && !TextUtils.isEmpty(collectionId)) {
                        int currentIndex = TextUtils.isEmpty(page) ? 1 : Integer.parseInt(page);
                        if (length <= 0 && currentIndex <= 1) {
                            collectionId = "";
                            cache.setEmpty(true);
                            loadProducts();
                            return;
                        }
                        // Reached only when the result is non-empty or the page is after the
                        // first.
                        extras.putBoolean("is_featured_product", true);
                    }
                    ArrayList<ProductModel> productList = new ArrayList<>();
                    if (length > 0) {
                        extras.putBoolean("products_end", false);
                        productList = store.getProducts(sourceScreen,filters,responseBody);
                    } else {
                        extras.putBoolean("products_end", true);
                        // On an empty page, page is decremented so the next request repeats it.
                        // Example: "3" becomes "2". An empty page, the first, stays empty.
                        if (!TextUtils.isEmpty(page)) {
                            page = (Integer.parseInt(page) - 1) + "";
                        }
                    }
                    // TAG carries the page, already decremented if this page was empty.
                    extras.putString("TAG", page);
                    if (!TextUtils.isEmpty(sortOption)) {
                        // Sort products based on selection
                        productList = sortProducts(productList);
                    }
                    // The callback receives the list and the raw body, and the Messenger still
                    // gets the full message below.
                    if(callback!=null){
                        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                        map.put("list",productList);
                        map.put("response",responseBody);
                        callback.sendMap(map);
                    }
                    extras.putSerializable(context.getResources().getString(StringResources.product_list), productList);
                }

            }
            message.setData(extras);
            if (messenger != null)
                messenger.send(message);
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or send error becomes a failure reply, and that reply can itself start the
            // home-screen retry or the offline fallback.
            onFailure(0, null, "".getBytes(), null);
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
                    this.getClass().getSimpleName()).execute();
        }

    }

    /**
     * Only called when sortOption is non-empty. The checks run in order, so an option containing
     * both the high_to_low and low_to_high texts is sorted high to low.
     */
    private ArrayList<ProductModel> sortProducts(ArrayList<ProductModel> productList) {

        RequestHandler requestHandler = new RequestHandler(context);
        if (sortOption.contains(context.getString(StringResources.high_to_low))) {
            productList = requestHandler.sortOnPrice(productList, true);
        } else if ((sortOption.contains(context.getString(StringResources.low_to_high)))) {
            productList = requestHandler.sortOnPrice(productList, false);
        } else if (sortOption.contains(context.getString(StringResources.Discount))) {
            productList = requestHandler.sortOnDiscount(productList);
        } else if (sortOption.contains(context.getString(StringResources.What_New)) && TextUtils.isEmpty(sortOrder)) {
            productList = requestHandler.sortOnCreatedDate(productList);
        }
        return productList;
    }
}
