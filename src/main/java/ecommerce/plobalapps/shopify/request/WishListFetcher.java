/*
 * Refreshes a cached wishlist from the store. The constructor joins the distinct product ids of
 * the given items into one comma-separated string, fetchWishList loads those products through
 * ProductListFetcher, and onProductsLoaded passes them to syncWishList. The sync saves each loaded
 * product's JSON in AddressStore, updates the cached items in place, marks items missing from the
 * response as unavailable, saves the cached list to CategoryCache and sends the loaded list
 * through the Messenger; a second message then carries the out-of-stock display flag. A fetch
 * error or a sync failure sends a reply with REQUEST_STATUS false.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks;
import ecommerce.plobalapps.shopify.buy3.fetchers.ProductListFetcher;
import ecommerce.plobalapps.shopify.buy3.util.MainThreadHandlerHolder;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.data.CategoryStore;
import ecommerce.plobalapps.shopify.store.AddressStore;
import ecommerce.plobalapps.shopify.AppResources.StringResources;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * This class contains logic of wishlist fetching
 *
 */
public class WishListFetcher extends ResponseHandler {
    private Messenger replyMessenger = null;
    private Context context = null;
    private Utility utility;
    /**
     * Comma-separated ids built once in the constructor; duplicates are dropped by the HashSet, so
     * the order follows the set, not the wishlist.
     */
    private String productIds = "";
    private int what;
    /**
     * The cached items; syncWishList mutates these objects and saves this list, not the freshly
     * built one.
     */
    private ArrayList<WishListItem> wishListItems;


    /**
     *
     * @param what - Unique identifier to identify the request
     * @param replyMessenger - Messenger object to communicate with service
     * @param context - Context object
     * @param wishListItems - ArrayList of WishListItem objects
     */
    public WishListFetcher(int what, Messenger replyMessenger, Context context, ArrayList<WishListItem> wishListItems) {
        this.what = what;
        this.replyMessenger = replyMessenger;
        this.context = context;
        this.utility = Utility.getInstance(this.context);
        // Example: items with ids "5", "7", "5" give two ids, joined as "5,7" or "7,5".
        HashSet<String> productIds = new HashSet<String>();
        for (int j = 0; j < wishListItems.size(); j++) {
            WishListItem item = wishListItems.get(j);
            ProductModel product = item.getProduct();
            productIds.add(product.getProduct_id());
        }
        this.productIds = TextUtils.join(",", productIds);
        this.wishListItems = wishListItems;
    }

    public void fetchWishList(){
        // A new fetcher is made per call with a main-thread handler and the shared graph client;
        // its callbacks lead either to the sync or to the error reply.
        ProductListFetcher productListFetcher =
                new ProductListFetcher(MainThreadHandlerHolder.create(),
                        SDKUtility.graphClient(), context, "");
        productListFetcher.fetchProductList(productIds, new Callbacks.SingleResponseCallback() {
            @Override
            public void onResponse(Object response) {
                // The response is cast unchecked to a list of ProductModel before syncing.
                final ArrayList<ProductModel> productList = (ArrayList<ProductModel>) response;
                handleProducts(productList);
            }

            public void handleProducts(ArrayList<ProductModel> productList) {
                onProductsLoaded(productList);
            }

            @Override
            public void onError(Throwable error) {
                sendWishListError();
            }
        });
    }

    /**
     * This method sends error to the reply messenger
     */

    public void sendWishListError() {
        DebugLog.log("shopify", "Failed to get the wishlist response");
        Message message = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        // The failure reply carries no message text, only REQUEST_STATUS false under the request's
        // what.
        bundle.putBoolean("REQUEST_STATUS", false);
        message.setData(bundle);
        try {
            replyMessenger.send(message);
        } catch (RemoteException e1) {
            e1.printStackTrace();
            new ErrorReportTask(context, e1, AppConfig.settings.getApp_id(), "", getClass ().getSimpleName()).execute();

        }

    }



    /**
     * This method syncs the wishlist with the loaded products and sends the result to the reply messenger
     */
    public void onProductsLoaded(ArrayList<ProductModel> productList) {
        try {
            // The flag is read before syncing and sent in a second message after the one
            // syncWishList sends; a failed sync sends the failure instead.
            boolean outofStockProductAccount = utility.showOutOfStockProducts(context.getString(StringResources.show_out_of_stock_products_account));
            if (!syncWishList(productList)) {
                return;
            }
            Message message = Message.obtain(null, what);
            Bundle bundle = new Bundle();
            bundle.putBoolean(context.getString(StringResources.json_key_show_out_of_stock_products), outofStockProductAccount);
            bundle.putBoolean("REQUEST_STATUS", true);
            message.setData(bundle);

            replyMessenger.send(message);

        } catch (Exception ex) {
            ex.printStackTrace();
            new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass ().getSimpleName()).execute();

        }
    }

    private boolean syncWishList(ArrayList<ProductModel> tempList) {
        try {
            // Every loaded product becomes an item marked available; a null or empty response
            // gives an empty list, so every cached item below is treated as missing.
            ArrayList<WishListItem> list = toWishListItems(tempList);
            CategoryCache cache = CategoryCache.getInstance(context);
            AddressStore addressStore = new AddressStore(context);
            // Stores each loaded product's JSON under its product id before matching, so the
            // stored data reflects the latest response.
            for (int k = list.size() - 1; k >= 0; k--) {
                addressStore.save(list.get(k).getProduct().getProduct_id(), list.get(k).getProduct().getJsonObject());
            }

            // iterate cache wishlist to sync with new one
            for (int i = 0; i < wishListItems.size(); i++) {
                WishListItem oldItem = wishListItems.get(i);
                boolean flag = false;
                for (int j = 0; j < list.size(); j++) {
                    WishListItem newItem = list.get(j);
                    // Ids are matched ignoring case; a cached item with a null id throws, and the
                    // outer catch stops the sync and sends the failure instead of the list.
                    if (oldItem.getProduct().getProduct_id().equalsIgnoreCase(newItem.getProduct().getProduct_id())) {
                        flag = true;
                        // A match copies availability and the fresh product into the cached item,
                        // so the cache saved below holds the updated data.
                        oldItem.setIsAvailable_onStore(newItem.isAvailable_onStore());
                        oldItem.setProduct(newItem.getProduct());
                        break;
                    }
                }
                // A cached item absent from the response is kept but flagged unavailable, and its
                // stored JSON is rewritten with published_at set to the string "null"; if that
                // JSON cannot be parsed, the item stays flagged but the store is left as before.
                if (!flag) {
                    oldItem.setIsAvailable_onStore(false);
                    try {
                        ProductModel product = oldItem.getProduct();
                        JSONObject jsonObj = new JSONObject(product.getJsonObject());
                        jsonObj.put("published_at", "null");
                        String productJson = jsonObj.toString();
                        addressStore.save(product.getProduct_id(), productJson);
                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }
                }
            }
            // The saved list keeps every cached item, including unavailable ones, while the
            // message below carries only the loaded products.
            cache.saveWishList(wishListItems);

            Message message = Message.obtain(null, what);
            Bundle bundle = new Bundle();
            bundle.putSerializable("list", list);
            bundle.putBoolean("REQUEST_STATUS", true);
            // Sent as the first of two replies on success; wishlistUpdated and the "list" tag set
            // it apart from the flag-only message that onProductsLoaded sends afterwards.
            bundle.putBoolean("wishlistUpdated", true);
            bundle.putString("TAG", "list");
            message.setData(bundle);
            replyMessenger.send(message);
            return true;
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass ().getSimpleName()).execute();
            sendWishListError();
            return false;
        }
    }

    /**
     * Wraps each product in a new item marked available; an exception is reported and the items
     * built so far are returned.
     */
    private ArrayList<WishListItem> toWishListItems(ArrayList<ProductModel> productJsonArr ) {
        ArrayList<WishListItem> list = new ArrayList<WishListItem>();

        try {
            CategoryStore categoryStore = new CategoryStore(context);
            if (productJsonArr != null && productJsonArr.size() > 0) {
                int length = productJsonArr.size();
                for (int i = 0; i < length; i++) {
                    ProductModel product = productJsonArr.get(i);
                    WishListItem item =new WishListItem();
                    item.setIsAvailable_onStore(true);
                    item.setProduct(product);
                    if(item!=null){
                        list.add(item);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            new ErrorReportTask(context, ex, AppConfig.settings.getApp_id(), "", getClass ().getSimpleName()).execute();

        }
        return list;
    }
}
