package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import ecommerce.plobalapps.shopify.AppResources.StringResources;

import java.util.ArrayList;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Changes the cart and the wishlist that CategoryCache keeps, and answers with the caller's what,
 * its TAG and the adapter and product positions it gave, so that the screen can redraw the one
 * product it changed.
 */
public class CartHandler {

    private int what;
    private Messenger messenger;
    private Context context;
    private Bundle extras;
    private CategoryCache cache;

    public CartHandler(int what, Messenger mes, Context ct, Bundle extras) {
        this.what = what;
        messenger = mes;
        context = ct;
        this.extras = extras;
        cache = CategoryCache.getInstance(context);
    }

    /**
     * TAG add puts the item's quantity into the cart, on the line of the same variant when there
     * is one; tag_update sets that line's quantity to "ID"; delete takes the line out.
     */
    public void updateCart() {
        String tag = extras.getString("TAG");
        ShoppingCartItem item = (ShoppingCartItem) extras.getSerializable(context.getString(StringResources.cart_item));
        ArrayList<ShoppingCartItem> cart = cache.getCartItems();
        ShoppingCartItem line = null;
        // Lines are matched by variant id. If several lines share it, the last one wins.
        for (ShoppingCartItem cartItem : cart)
            if (cartItem.getVariant_id().equals(item.getVariant_id()))
                line = cartItem;
        Bundle reply = new Bundle();
        // Update and delete succeed only when the variant is in the cart. An unknown tag changes
        // nothing and reports whether it was found.
        boolean done = line != null;
        if (tag.equals(context.getString(StringResources.add))) {
            if (line == null)
                cart.add(item);
            else
                line.setQuantity(line.getQuantity() + item.getQuantity());
            reply.putString(context.getString(StringResources.add), context.getString(StringResources.added_to_your_bag));
            // Add always reports success.
            done = true;
        } else if (done && tag.equals(context.getString(StringResources.tag_update))) {
            // An absent "ID" gives 0 from Bundle.getInt.
            line.setQuantity(extras.getInt("ID"));
        } else if (done && tag.equals(context.getString(StringResources.delete))) {
            cart.remove(line);
        }
        reply.putString("TAG", tag);
        send(reply, done);
    }

    /** Takes the product out of the wishlist when it is there, else puts it in. */
    public void toggleWishList() {
        ProductModel product = (ProductModel) extras.getSerializable(context.getString(StringResources.wish_list));
        ArrayList<WishListItem> wishList = cache.getWishList();
        // An index of -1 means the product is not in the wishlist.
        int index = cache.getWishlistIndex(product);
        if (index != -1) {
            wishList.remove(index);
        } else {
            WishListItem item = new WishListItem();
            item.setProduct(product);
            // Availability is recorded when the product is added and is not refreshed here.
            item.setIsAvailable_onStore(!product.isOutOfStock());
            wishList.add(item);
        }
        cache.saveWishList(wishList);
        // A toggle always reports success.
        send(new Bundle(), true);
    }

    private void send(Bundle reply, boolean status) {
        Message message = Message.obtain(null, what);
        reply.putBoolean("REQUEST_STATUS", status);
        // The positions are echoed unchanged. An absent key gives 0.
        reply.putInt("adapter_position", extras.getInt("adapter_position"));
        reply.putInt("product_position", extras.getInt("product_position"));
        message.setData(reply);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            // Only RemoteException is caught, and the caller gets no sign of the failed send.
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }
}
