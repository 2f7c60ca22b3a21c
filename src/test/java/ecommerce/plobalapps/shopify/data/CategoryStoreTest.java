/*
 * Tests CategoryStore's two jobs. First, it turns a navigation link into the tag string stored on
 * a CategoryModel. Second, it parses an admin products JSON into ProductModels, optionally
 * filtered by tags and by the home screen's show-out-of-stock preference. That preference sits in
 * the package's default shared preferences, and the second filtered call picks up a change without
 * a new store.
 */
package ecommerce.plobalapps.shopify.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import ecommerce.plobalapps.shopify.R;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ProductModel;

@RunWith(RobolectricTestRunner.class)
public class CategoryStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns whatever applyLink wrote into the fresh category's tags. Each link case is checked
     * only through that value.
     */
    private String resolve(String url) {
        CategoryModel category = new CategoryModel();
        new CategoryStore(context).applyLink(category, url);
        return category.getTags();
    }

    @Test
    public void linksResolveToShopPathsOrAbsolutePages() {
        assertEquals("/collections/shirts", resolve("/collections/shirts"));
        // An absolute link on the shop's own host is cut back to its path.
        assertEquals("/collections/shirts/red", resolve("http://127.0.0.1:8765/collections/shirts/red"));
        assertEquals("/products/blue-cap", resolve("/products/blue-cap"));
        // Page links go the other way and are made absolute on the shop host. Links on any other
        // host are kept whole.
        assertEquals("http://127.0.0.1:8765/pages/about-us", resolve("/pages/about-us"));
        assertEquals("https://example.org/blog", resolve("https://example.org/blog"));
    }

    /**
     * Three products. Product 1 is tagged Summer Sale with 3 in stock. Product 2 is tagged Summer
     * Sale and has none left under a deny policy. Product 3 has no inventory management and has a
     * compare-at price.
     */
    private static final String PRODUCTS = "{\"products\":["
            + "{\"id\":1,\"title\":\"Red tee\",\"tags\":\"Summer Sale, Red\",\"variants\":[{\"id\":11,\"price\":\"10.00\","
            + "\"inventory_management\":\"shopify\",\"inventory_policy\":\"deny\",\"inventory_quantity\":3}]},"
            + "{\"id\":2,\"title\":\"Gone tee\",\"tags\":\"Summer Sale\",\"variants\":[{\"id\":21,\"price\":\"8.00\","
            + "\"inventory_management\":\"shopify\",\"inventory_policy\":\"deny\",\"inventory_quantity\":0}]},"
            + "{\"id\":3,\"title\":\"Blue tee\",\"tags\":\"Blue\",\"variants\":[{\"id\":31,\"price\":\"9.00\","
            + "\"compare_at_price\":\"12.00\",\"inventory_management\":null,\"inventory_quantity\":0}]}]}";

    @Test
    public void productsFollowTagFiltersAndTheScreensStockSetting() {
        CategoryStore store = new CategoryStore(context);
        ArrayList<ProductModel> all = store.getProducts(PRODUCTS);
        assertEquals(3, all.size());
        // Product 2 counts as out of stock: Shopify tracks it, sales are denied and its quantity
        // is 0.
        assertTrue(all.get(1).isOutOfStock());
        // The discount is a percentage of the compare-at price: (12 - 9) / 12 = 0.25, stored as
        // 25.
        assertEquals(25f, all.get(2).getVariantList().get(0).getTotal_discount(), 0.01f);

        ArrayList<String> summer = new ArrayList<>(Arrays.asList("summer-sale"));
        // The filter summer-sale matches the product tag "Summer Sale", so product tags are
        // lowercased and spaces become dashes before matching. Products 1 and 2 pass and product 3
        // does not.
        assertEquals(2, store.getProducts(context.getString(R.string.source_screen_home), summer, PRODUCTS).size());
        // commit() writes at once, so the next call sees the home setting turned off. That drops
        // out-of-stock product 2 and leaves only product 1.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.show_out_of_stock_products_home), false).commit();
        ArrayList<ProductModel> shown = store.getProducts(context.getString(R.string.source_screen_home), summer, PRODUCTS);
        assertEquals(1, shown.size());
        assertEquals("1", shown.get(0).getProduct_id());
    }
}
