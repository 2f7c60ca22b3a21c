/*
 * Looks up a product by a scanned barcode and replies to a Messenger with message type 57.
 * searchProducts asks ProductIdFetcher for product ids matching the barcode. lookupProducts then
 * loads those products through ProductListLoader in one request. The loader's success callback
 * picks the first product that has a variant with exactly that barcode. Paths that cannot reach or
 * finish the product load go through sendNotFound, which uses the same message type with
 * REQUEST_STATUS false. The receiver therefore tells outcomes apart by that flag and by whether a
 * status string is present.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.buy3.callbacks.Callbacks;
import ecommerce.plobalapps.shopify.buy3.fetchers.ProductIdFetcher;
import ecommerce.plobalapps.shopify.buy3.util.MainThreadHandlerHolder;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import plobalapps.android.baselib.listener.ResultListener;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class BarcodeSearchHandler extends ResponseHandler {
    private int requestCode;
    private Messenger messenger = null;
    private Context context = null;
    /**
     * The scanned value is compared with equals against each variant barcode, so a match must be
     * exact and is case-sensitive. It is echoed back under the keywords key in every reply.
     */
    private String barcode;
    private Utility utility;
    private SDKUtility sdk;
    private Bundle extras;
    private CategoryCache cache;

    /**
     * Only stores the arguments and fetches the singletons; no request starts until searchProducts
     * is called.
     */
    public BarcodeSearchHandler(int requestCode,
                                Messenger messenger,
                                Context context,
                                String barcode,
                                Bundle extras) {
        this.requestCode = requestCode;
        this.messenger = messenger;
        this.context = context;
        this.barcode = barcode;
        this.extras = extras;
        this.utility = Utility.getInstance(context);
        this.sdk = SDKUtility.getInstance(context);
        cache = CategoryCache.getInstance(context);
    }

    public void searchProducts() {

        // graphClient is a static accessor; when it returns null no lookup can run, so the
        // not-found reply is sent at once.
        if (SDKUtility.graphClient() != null) {
            ProductIdFetcher fetcher = new ProductIdFetcher(MainThreadHandlerHolder.create(), SDKUtility.graphClient(), context, context.getString(R.string.source_screen_search));
            fetcher.fetchProductIds(this.barcode, new Callbacks.SingleResponseCallback() {
                @Override
                public void onResponse(Object response) {
                    // The response is cast unchecked to a list of id strings, which lookupProducts
                    // joins into the loader request.
                    List<String> gids = (List<String>) response;
                    lookupProducts(gids);
                }


                @Override
                public void onError(Throwable error) {
                    // An id-fetch error gets the same not-found reply as a missing client, so the
                    // receiver cannot tell these two cases apart.
                    sendNotFound();
                }
            });
        } else {
            sendNotFound();
        }

    }

    /**
     * Joins the ids into one comma-separated string, so ids A and B become "A,B", and sends them
     * to ProductListLoader as a single request.
     */
    private void lookupProducts(List<String> gids){

        try {
            ProductListLoader listLoader = new ProductListLoader(context,
                    TextUtils.join(",", gids),
                    context.getString(R.string.source_screen_search),
                    new ResultListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(Object model) {

                            try {
                                ProductModel resultedProduct = null;
                                // The loader's model is a map whose "list" entry holds the loaded
                                // products.
                                LinkedHashMap<String, Object> m = (LinkedHashMap<String, Object>) model;
                                // 57 is also the type sendNotFound uses, so found, unmatched and
                                // not-found results all arrive on one handler case.
                                Message msg = Message.obtain(null, 57);
                                ArrayList<ProductModel> productList = (ArrayList<ProductModel>) m.get("list");
                                Bundle dataBundle = new Bundle();
                                // first product having a variant with the scanned barcode
                                for (int i = 0; i < productList.size(); i++) {
                                    ProductModel product = productList.get(i);
                                    ArrayList<Variant> variants = product.getVariantList();
                                    for (int j = 0; j < variants.size(); j++) {
                                        // Variants with an empty barcode are skipped so they never
                                        // match. This break leaves only the variant loop, and the
                                        // null check below then ends the product loop.
                                        if (!TextUtils.isEmpty(variants.get(j).getBarcode()) &&
                                                barcode.equals(variants.get(j).getBarcode())) {
                                            resultedProduct = product;
                                            break;
                                        }
                                    }
                                    if(resultedProduct != null){
                                        break;
                                    }
                                }

                                // The keyword is added whether or not a match was found.
                                dataBundle.putString(context.getString(R.string.keywords), barcode);
                                if(resultedProduct != null){
                                    // A match is stored under the list key as one serialized
                                    // ProductModel, not a list. No status string is set on this
                                    // path.
                                    dataBundle.putSerializable(context.getResources().getString(R.string.list), resultedProduct);
                                    dataBundle.putBoolean("REQUEST_STATUS", true);
                                }else{
                                    // Products loaded but none carries the exact barcode. The
                                    // reply has REQUEST_STATUS false without the no_api_call
                                    // status, which separates it from sendNotFound.
                                    dataBundle.putBoolean("REQUEST_STATUS", false);
                                }

                                msg.setData(dataBundle);
                                messenger.send(msg);
                            } catch (Exception exception) {
                                new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
                            }
                        }

                        @Override
                        public void onFailure(Object errorModel) {

                            sendNotFound();
                        }
                    });
            listLoader.fetchProducts();
        } catch (Exception e) {
            // If building or starting the loader throws, the not-found reply is sent before the
            // error is reported, so the receiver still gets an answer.
            sendNotFound();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Used when the lookup never reached the product load (no client, id fetch error, a loader
     * that could not start) and when the load fails; it marks status "no_api_call".
     */
    private void sendNotFound() {
        try {
            Message msg = Message.obtain(null, 57);
            Bundle dataBundle = new Bundle();
            dataBundle.putString(context.getString(R.string.keywords), barcode);
            dataBundle.putString(context.getString(R.string.status), "no_api_call");
            dataBundle.putBoolean("REQUEST_STATUS", false);

            msg.setData(dataBundle);
            messenger.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }

    }

}
