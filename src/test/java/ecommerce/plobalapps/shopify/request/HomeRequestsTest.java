/*
 * Sends the home tab's requests through RequestServiceTest.request, each to a newly bound
 * RequestService, and checks replies built from the store server's data. Request 34 returns the
 * home layouts. Request 56 fetches products by id and 55 fetches them by collection, and both
 * answer as 55. Request 9 edits the cart and 10 toggles the wish list. Cart and wish-list state
 * lives in the shared CategoryCache, which the tests read back directly.
 */
package ecommerce.plobalapps.shopify.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ecommerce.plobalapps.shopify.service.RequestServiceTest.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.CategoryCache;
import storeserver.StoreServer;

/** The home tab's requests (34, 55, 56, 9, 10) as the tab sends them, answered by the store server. */
@RunWith(RobolectricTestRunner.class)
public class HomeRequestsTest {

    private Context context;

    @Before
    public void setUp() {
        StoreServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Packs a LayoutModel under layout_model. For type products the id is a comma-separated list
     * of product ids; for productcollection it is a collection id.
     */
    private Bundle layoutRequest(String id, String type, int limit) {
        LayoutModel layout = new LayoutModel();
        layout.setId(id);
        layout.setType(type);
        layout.setLimit(limit);
        Bundle data = new Bundle();
        data.putString("TAG", "0");
        data.putSerializable("layout_model", layout);
        return data;
    }

    /**
     * Titles in the order the reply lists the products.
     */
    private List<String> titles(LayoutModel layout) {
        List<String> titles = new ArrayList<>();
        for (ProductModel product : layout.getProductModel())
            titles.add(product.getTitle());
        return titles;
    }

    @Test
    public void homeLayoutsComeWithTheirTilesLinksAndLimits() throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("send_list", true);
        Message reply = request(34, data);
        assertEquals(34, reply.what);
        assertTrue(reply.getData().getBoolean("REQUEST_STATUS"));
        // Nothing is kept in the caching preferences yet, so no newer arrangement is flagged.
        assertFalse(reply.getData().getBoolean("is_new_updates_available"));
        ArrayList<LayoutModel> layouts = (ArrayList<LayoutModel>) reply.getData().getSerializable("list");
        List<String> types = new ArrayList<>();
        // Writes each layout as type, position and limit. For example, banner0:3 is a banner at
        // position 0 limited to 3.
        for (LayoutModel layout : layouts)
            types.add(layout.getType() + layout.getPosition() + ":" + layout.getLimit());
        assertEquals(List.of("banner0:3", "promo1:3", "productcollection2:4", "staggered3:2", "products4:4"), types);
        BannerModel banner = layouts.get(0).getList().get(0);
        assertEquals("category", banner.getType_of_banner());
        assertTrue(banner.getBanner_url().endsWith("/images/teal-wide.png"));
        // A category banner keeps its link as a shop path in the category's tags.
        assertEquals("/collections/featured", banner.getCategoryModel().getTags());
        BannerModel page = layouts.get(0).getList().get(2);
        assertEquals("webview", page.getType_of_banner());
        // A page banner's web url is absolute on the local host, with any port allowed. The url is
        // passed as the failure message so a mismatch shows it.
        assertTrue(page.getWeb_url(), page.getWeb_url().matches("http://127\\.0\\.0\\.1:\\d+/pages/about-us"));
        // The staggered layout keeps its columns as LayoutModels in the generic object. The first
        // column's first tile is full width, and the second column's third tile links to all
        // products.
        ArrayList<LayoutModel> columns = (ArrayList<LayoutModel>) layouts.get(3).getGeneric_object();
        assertEquals("full", columns.get(0).getList().get(0).getView_type());
        BannerModel all = columns.get(1).getList().get(2);
        assertEquals("all_products", all.getType_of_banner());
        assertEquals("/collections/all", all.getCategoryModel().getTags());
    }

    @Test
    public void aKeptArrangementOfAnotherVersionIsShownWithTheShopsOneParked() throws Exception {
        // A kept arrangement at layout_version 0 differs from the shop's. The reply shows the kept
        // layouts under list, puts the shop's five under new_list and flags an update. It also
        // overwrites the kept arrangement, whose text then includes "Good to have".
        context.getSharedPreferences("caching", Context.MODE_PRIVATE).edit().putString("home_arrangement",
                "{\"layout_version\":0,\"layouts\":[{\"id\":\"204\",\"name\":\"Old\",\"type\":\"productcollection\",\"layout_id\":\"1\",\"limit\":2}]}").commit();
        Bundle data = new Bundle();
        data.putBoolean("send_list", false);
        Bundle reply = request(34, data).getData();
        assertTrue(reply.getBoolean("is_new_updates_available"));
        assertEquals("Old", ((ArrayList<LayoutModel>) reply.getSerializable("list")).get(0).getName());
        assertEquals(5, ((ArrayList<LayoutModel>) reply.getSerializable("new_list")).size());
        assertTrue(context.getSharedPreferences("caching", Context.MODE_PRIVATE).getString("home_arrangement", "").contains("Good to have"));
    }

    @Test
    public void layoutProductsComeBackAs55InTheLayoutWithTheLimitBroughtDownToThem() throws Exception {
        // Ids 1009,1002 return two products in that order, so the limit drops from 4 to 2. The
        // reply comes back as 55 even though 56 was sent.
        Message byIds = request(56, layoutRequest("1009,1002", "products", 4));
        assertEquals(55, byIds.what);
        LayoutModel layout = (LayoutModel) byIds.getData().getSerializable("layout_model");
        assertEquals(List.of("Rain Jacket", "Cotton Tee"), titles(layout));
        assertEquals(2, layout.getLimit());

        // Collection 201 holds three products, so the limit 4 becomes 3.
        Message collection = request(55, layoutRequest("201", "productcollection", 4));
        assertEquals(55, collection.what);
        assertTrue(collection.getData().getBoolean("REQUEST_STATUS"));
        layout = (LayoutModel) collection.getData().getSerializable("layout_model");
        assertEquals(List.of("Linen Shirt", "Cotton Tee", "Denim Jeans"), titles(layout));
        assertEquals(3, layout.getLimit());
    }

    @Test
    public void outOfStockProductsLeaveHomeRowsWhenTheSettingHidesThem() throws Exception {
        // With out-of-stock products hidden on home, only one of products 1005 and 1007 is kept,
        // and the limit falls from 2 to 1.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("show_out_of_stock_products_home", false).commit();
        LayoutModel layout = (LayoutModel) request(56, layoutRequest("1005,1007", "products", 2)).getData().getSerializable("layout_model");
        assertEquals(List.of("Leather Belt"), titles(layout));
        assertEquals(1, layout.getLimit());
    }

    /**
     * Builds a cart request for product 1005 with an item quantity of 1. TAG picks add, tag_update
     * or delete, and ID carries the new quantity for tag_update. Both positions are sent along and
     * echoed in the reply.
     */
    private Bundle cartRequest(String tag, String variantId, int quantity) {
        ShoppingCartItem item = new ShoppingCartItem();
        ProductModel product = new ProductModel();
        product.setProduct_id("1005");
        item.setProduct(product);
        item.setVariant_id(variantId);
        item.setQuantity(1);
        Bundle data = new Bundle();
        data.putString("TAG", tag);
        data.putInt("ID", quantity);
        data.putInt("adapter_position", 4);
        data.putInt("product_position", 1);
        data.putSerializable("cart_item", item);
        return data;
    }

    @Test
    public void cartAddsToTheVariantsLineSetsItsQuantityAndDeletesIt() throws Exception {
        // This is the cache's own list, so each later request's change shows in it.
        ArrayList<ShoppingCartItem> cart = CategoryCache.getInstance(context).getCartItems();
        // Two adds of variant 2011, each with quantity 1, merge into one line of quantity 2.
        Bundle added = request(9, cartRequest("add", "2011", 0)).getData();
        request(9, cartRequest("add", "2011", 0));
        assertEquals("Added to your bag", added.getString("add"));
        assertEquals(4, added.getInt("adapter_position"));
        assertEquals(1, added.getInt("product_position"));
        assertEquals(1, cart.size());
        assertEquals(2, cart.get(0).getQuantity());

        // tag_update sets the quantity to ID, here 5, rather than adding to it.
        assertTrue(request(9, cartRequest("tag_update", "2011", 5)).getData().getBoolean("REQUEST_STATUS"));
        assertEquals(5, cart.get(0).getQuantity());
        Bundle deleted = request(9, cartRequest("delete", "2011", 0)).getData();
        assertEquals("delete", deleted.getString("TAG"));
        assertTrue(cart.isEmpty());
        // After the delete there is no line for the variant, so updating it fails.
        assertFalse(request(9, cartRequest("tag_update", "2011", 1)).getData().getBoolean("REQUEST_STATUS"));
    }

    @Test
    public void aWishListTapPutsTheProductInAndTheNextTakesItOut() throws Exception {
        // The same bundle is sent twice and toggles the product. The first send puts 1002 at index
        // 0, and the second takes it out even though TAG is still add.
        ProductModel product = new ProductModel();
        product.setProduct_id("1002");
        Bundle data = new Bundle();
        data.putString("TAG", "add");
        data.putSerializable("wish_list", product);
        CategoryCache cache = CategoryCache.getInstance(context);
        assertTrue(request(10, data).getData().getBoolean("REQUEST_STATUS"));
        assertEquals(0, cache.getWishlistIndex(product));
        request(10, data);
        assertEquals(-1, cache.getWishlistIndex(product));
    }
}
