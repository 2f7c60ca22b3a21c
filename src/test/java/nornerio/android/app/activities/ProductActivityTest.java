/*
 * Opens the product list with the extras that the home and categories tabs put in its intent,
 * waits for it to load, and reads the product titles from the grid's adapter. A collection link, a
 * collection id, an empty id and a menu category each lead to their own set of products served by
 * the local store server. Tapping a product starts the details screen carrying that product.
 */
package nornerio.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import nornerio.android.app.R;
import phone.Phone;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ProductModel;
import storeserver.StoreServer;

/** The product list, opened as the home and categories tabs open it. */
@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    /**
     * The store server has to be up before any activity asks it for products.
     */
    @Before
    public void startStore() {
        StoreServer.start();
    }

    /**
     * The ID and category model extras decide what is listed; the title extra is fixed.
     */
    private static Activity open(String id, CategoryModel category) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class);
        intent.putExtra("ID", id);
        intent.putExtra("title", "Products");
        intent.putExtra("categorymodel", category);
        return open(intent);
    }

    private static Activity open(Intent intent) throws Exception {
        // setup() drives the activity to resumed. Then at most ten settles are spent while the
        // progress bar is still shown, so a slow answer gives back a list that may still be
        // loading rather than blocking the test.
        Activity list = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        for (int i = 0; i < 10 && list.findViewById(R.id.product_progressBar).isShown(); i++)
            Phone.settle();
        return list;
    }

    /**
     * Reads the adapter rather than the views, so products outside the visible rows are counted
     * too.
     */
    private static List<String> titles(Activity list) {
        GridView grid = (GridView) list.findViewById(R.id.product_gridview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            titles.add(((ProductModel) grid.getItemAtPosition(i)).getTitle());
        return titles;
    }

    @Test
    public void aCollectionsLinkListsItsProductsAndATapOpensOne() throws Exception {
        CategoryModel men = new CategoryModel();
        // The category's tags carry a collections path, while the ID extra is 201.
        men.setTags("/collections/men");
        Activity list = open("201", men);
        assertEquals(List.of("Linen Shirt", "Cotton Tee", "Denim Jeans"), titles(list));
        assertTrue(Phone.texts(list).containsAll(List.of("Linen Shirt", "$39.00", "$49.00")));

        GridView grid = (GridView) list.findViewById(R.id.product_gridview);
        // Position 2 is the third product, Denim Jeans, which reaches the details intent under the
        // TAG extra.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Denim Jeans", ((ProductModel) details.getSerializableExtra("TAG")).getTitle());
    }

    @Test
    public void aCollectionIdListsItsProductsAndNoIdListsAllProducts() throws Exception {
        assertEquals(List.of("Canvas Tote", "Summer Dress"), titles(open("301", null)));
        // An empty id lists every product the store has, nine here.
        assertEquals(9, titles(open("", null)).size());
    }

    @Test
    public void aMenuCategoryOpenedFromTheCategoriesTabListsItsLinksProducts() throws Exception {
        Activity launcher = Phone.launch();
        launcher.findViewById(R.id.tab_categories).performClick();
        Phone.settle();
        ExpandableListView menu = (ExpandableListView) launcher.findViewById(R.id.explist_itemCategories);
        // Only rows the list has laid out are searched. The Sale row is clicked through the list,
        // using the position the list reports for that view, so the list's item click listener
        // runs.
        for (int i = 0; i < menu.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            menu.getChildAt(i).findViewsWithText(found, "Sale", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                int position = menu.getPositionForView(menu.getChildAt(i));
                menu.performItemClick(menu.getChildAt(i), position, menu.getItemIdAtPosition(position));
                break;
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The Sale entry carries id 414 and empty tags, and opening it lists the same two products
        // as collection 301.
        assertEquals("414", intent.getStringExtra("ID"));
        assertEquals("", ((CategoryModel) intent.getSerializableExtra("categorymodel")).getTags());
        assertEquals(List.of("Canvas Tote", "Summer Dress"), titles(open(intent)));
    }
}
