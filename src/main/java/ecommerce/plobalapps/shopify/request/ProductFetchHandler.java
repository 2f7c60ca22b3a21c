/*
 * Loads one page of a collection's products through the GraphQL collection fetcher and reports it
 * to a Messenger under the what code given to the constructor. loadProducts needs SDKUtility's
 * graph client. Without it, or when the fetch errors, sendFailure runs in place of sendProducts.
 * The page string, parsed as an integer, drives the pagination flags in both replies. It decides
 * products_end and is_featured_product on success, and whether a failure on an early page for a
 * logged-in user is reported as an empty successful result.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks.TripleResponseCallback;
import ecommerce.plobalapps.shopify.buy3.fetchers.CollectionPageFetcher;
import ecommerce.plobalapps.shopify.buy3.util.MainThreadHandlerHolder;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.network.SessionManager;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class ProductFetchHandler extends ResponseHandler {

    private Messenger messenger = null;
    private Context context = null;
    private Utility utility;
    private int what;
    private SDKUtility sdkUtility;
    private Bundle extras;
    private String collectionId, page,query,sortOrder;
    private CategoryCache cache;

    /**
     * page must parse as an integer: if it does not, sendProducts reports the exception and sends
     * nothing, while sendFailure sends the product_fetch_fail text.
     */
    public ProductFetchHandler( int otherwhat,Messenger mes, Context ct, String query, String collectionId,
                               String page, Bundle extras,String order) {
        what = otherwhat;
        messenger = mes;
        context = ct;
        this.collectionId = collectionId;
        this.query = query;
        this.page = page;
        this.extras = extras;
        this.sortOrder = order;
        utility = Utility.getInstance(context);
        sdkUtility = SDKUtility.getInstance(context);
        cache = CategoryCache.getInstance(context);
}

    public void loadProducts() {
        if(SDKUtility.graphClient()!=null) {
            // Only the product list is used from the response; the raw response string and the
            // out-of-stock flag reach handleResponse but are ignored there.
            new CollectionPageFetcher(MainThreadHandlerHolder.create(), SDKUtility.graphClient(), context, context.getString(StringResources.source_screen_home)).fetchCollectionPage(query,collectionId,sortOrder, new TripleResponseCallback() {
                @Override
                public void onResponse(Object obj1, Object obj2,Object obj3) {
                    // The casts assume the fetcher passes a product list, a String and a Boolean
                    // in that order; any other types throw ClassCastException inside this
                    // callback.
                    handleResponse((ArrayList<ProductModel>) obj1, (String) obj2,(Boolean)obj3);
                }

                @Override
                public void onError(Throwable throwable) {
                    sendFailure();
                }

                public void handleResponse(final ArrayList<ProductModel> products,final String response,Boolean showOutOfStockProducts) {
                    sendProducts(products);
                }
            });
        }else{
            sendFailure();
        }
    }

    private void sendProducts(ArrayList<ProductModel> products) {
        try {
            Message message = Message.obtain(null, what);
            Bundle extras = new Bundle();
            int currentIndex = Integer.parseInt(page);
            // products_end is true only for an empty page after the first: page "3" with no
            // products sets it, while page "1" with none leaves it false.
            if(products.size()==0 && currentIndex>1){
                extras.putBoolean("products_end", true);
            }else {
                extras.putBoolean("products_end", false);
            }
            // is_featured_product is omitted only when page 1 or lower comes back empty; for
            // example, page "1" with 4 products sets it, but page "1" with 0 does not.
            if (products.size() > 0 || currentIndex > 1) {
                extras.putBoolean("is_featured_product", true);
            }
            extras.putSerializable(context.getResources().getString(StringResources.product_list), products);
            extras.putString("TAG", page);
            extras.putBoolean("REQUEST_STATUS", true);
            message.setData(extras);
            messenger.send(message);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
                    this.getClass().getSimpleName()).execute();
        }
    }

    private void sendFailure(){
        try {
            DebugLog.log("appdebug", "Failed to get customer details");
            Message message = Message.obtain(null, what);
            Bundle extras = new Bundle();
            String message1 = "";
            // result stays true only in the logged-in early-page branch below; every other outcome
            // sets it false.
            boolean result = true;
            try {
                int currentIndex = Integer.parseInt(page);
                SessionManager manager = SessionManager.getInstance(context);
                // On page 0 or 1 for a logged-in user, the failure becomes a success reply: status
                // is no_api_call, products_end is true, the list is empty and the message text is
                // "".
                if (currentIndex < 2 && manager.isLoggedIn()) {
                    this.extras.putString(context.getString(StringResources.tag_analytics_macro_source_screen),
                            context.getString(StringResources.source_screen_home));
                    extras.putString(context.getString(StringResources.status), "no_api_call");
                    extras.putBoolean("products_end", true);
                    extras.putSerializable(context.getString(StringResources.product_list), new ArrayList<ProductModel>());
                } else {
                    // Later pages and logged-out users get the product_fetch_fail text with
                    // REQUEST_STATUS false; a page that fails to parse gets the same through the
                    // catch.
                    message1 = context.getResources().getString(StringResources.product_fetch_fail);
                    result = false;
                }
            }catch (Exception e){
                message1 = context.getResources().getString(StringResources.product_fetch_fail);
                result = false;
            }
            extras.putString(context.getResources().getString(StringResources.message), message1);
            extras.putBoolean("REQUEST_STATUS", result);
            message.setData(extras);
            messenger.send(message);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
                    this.getClass().getSimpleName()).execute();
        }
    }
}
