package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.store.AddressStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import plobalapps.android.baselib.callbacks.ResultCallback;
import plobalapps.android.baselib.listeners.ResponseListener;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Loads the products of one home layout and answers the home tab, which reads both kinds of
 * layout as what 55, with the layout itself: its products filled in and its limit brought down to
 * their number. A product collection's first page comes through ProductListHandler, whose answer
 * is kept under the layout's id for it to fall back on when the shop cannot be reached; a list of
 * product ids comes through ProductListLoader.
 */
public class LayoutProductsHandler implements ResultCallback, ResponseListener {

    private Messenger messenger;
    private Context context;
    private LayoutModel layout;

    public LayoutProductsHandler(Messenger mes, Context ct, LayoutModel layout) {
        messenger = mes;
        context = ct;
        this.layout = layout;
    }

    /** The collection whose id is the layout's, at the page the request's TAG gives. */
    public void loadCollection(Bundle extras) {
        // The source screen is set to home in the caller's Bundle before ProductListHandler reads
        // it.
        extras.putString(context.getString(StringResources.tag_analytics_macro_source_screen), context.getString(StringResources.source_screen_home));
        // No messenger is passed. This handler is registered as the callback, and answers arrive
        // through sendMap or sendMessage.
        ProductListHandler handler = new ProductListHandler(null, context, layout.getId(), extras.getString("TAG"), 55, false, extras);
        handler.setCallback(this);
        handler.setLayoutModel(layout);
        handler.loadProducts();
    }

    /** The products whose comma-separated ids are the layout's id. */
    public void loadProducts() {
        new ProductListLoader(context, layout.getId(), context.getString(StringResources.source_screen_home), this).fetchProducts();
    }

    @Override
    public void sendMap(LinkedHashMap<String, Object> result) {
        // The raw response is saved under the layout's id before the products are applied, so the
        // fallback copy is always the latest good page.
        new AddressStore(context).save(layout.getId(), (String) result.get("response"));
        onSuccess(result);
    }

    /** ProductListHandler's failure, which already carries the layout. */
    @Override
    public void sendMessage(Message message) {
        send(message);
    }

    @Override
    public void onSuccess(Object result) {
        // Both loaders must deliver a map whose "list" holds the products.
        ArrayList<ProductModel> products = (ArrayList<ProductModel>) ((Map<String, Object>) result).get("list");
        layout.setProductModel(products);
        // The limit only shrinks. For example, a limit of 6 with 4 products becomes 4, and
        // Integer.MAX_VALUE with 10 products becomes 10.
        layout.setLimit(Math.min(layout.getLimit(), products.size()));
        reply(true);
    }

    @Override
    public void onFailure(Object error) {
        reply(false);
    }

    private void reply(boolean status) {
        // Both load paths answer as 55, so the home tab tells the layouts apart by the
        // layout_model they carry.
        Message message = Message.obtain(null, 55);
        Bundle extras = new Bundle();
        extras.putBoolean("REQUEST_STATUS", status);
        // The layout goes along on failure too, so the tab knows which layout failed.
        extras.putSerializable("layout_model", layout);
        message.setData(extras);
        send(message);
    }

    private void send(Message message) {
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }
}
