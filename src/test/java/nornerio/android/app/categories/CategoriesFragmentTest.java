/*
 * Exercises the launcher's Categories tab against the local store server: the navigation menu, the
 * banner header, paging through collections when the menu is empty, saved mobile categories, and
 * the offline error screen. Each test resets CategoryCache's state, opens the tab and waits while
 * the cache reports loading. It then taps rows by their text and checks the intents the activity
 * starts. A tap goes through the expandable list's item click when the row belongs to that list.
 */
package nornerio.android.app.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nornerio.android.app.R;
import nornerio.android.app.activities.ProductActivity;
import nornerio.android.app.activities.ProductDetailsActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.CategoryCache;
import storeserver.StoreServer;

/** The Categories tab as the launcher shows it, fed by the store server. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesFragmentTest {

    /**
     * The application context used for the cache, string resources and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * CategoryCache keeps page numbers, the update flag and its instance in fields that outlive
     * one test in the JVM. Each test therefore starts with no collections, no pending updates and
     * no notice.
     */
    @Before
    public void freshCache() {
        CategoryCache.getInstance(app).resetCollections();
        CategoryCache.setNewUpdatesAvailable(false);
        CategoryCache.getNewUpdates().clear();
    }

    /**
     * Launches the app, switches to the Categories tab and waits out its loading.
     */
    private static Activity openTab() throws Exception {
        Activity launcher = Phone.launch();
        launcher.findViewById(R.id.tab_categories).performClick();
        settle();
        return launcher;
    }

    /** Phone.settle, and more while a page is on its way: a cold store server may answer after settle's quiet second. */
    private static void settle() throws Exception {
        Phone.settle();
        // At most ten extra settles, so a cache that never stops loading cannot hold the test
        // forever.
        for (int i = 0; i < 10 && CategoryCache.isLoading(); i++) {
            Phone.settle();
        }
    }

    /** Taps the row showing this text: an item of the expandable list, or a view that takes clicks. */
    private static void tap(Activity activity, String text) throws Exception {
        View row = HomeFragmentTest.text(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " in " + Phone.texts(activity), row);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.explist_itemCategories);
        // A direct child of the expandable list reacts through the list's item click, so it is
        // clicked with its position and id. Any other view takes a plain click.
        if (row.getParent() == list) {
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        settle();
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuGroupsOpenInPlaceAndLeavesOpenAProductListAProductOrAWebPage() throws Exception {
        Activity tab = openTab();
        // The menu gave categories, so no collections are paged in and nothing waits behind the notice.
        assertFalse(tab.findViewById(R.id.category_new_updates_available).isShown());
        // A custom page number of 0 means no custom collection page was ever requested.
        assertEquals(0, CategoryCache.customPageNo);
        assertEquals(List.of("Men", "Women", "Accessories", "Sale", "About us"), groups(tab));
        tap(tab, "Women");
        Intent list = started(tab);
        assertEquals(ProductActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("412", list.getStringExtra("ID"));
        // The title and category model extras use keys taken from string resources.
        assertEquals("Women", list.getStringExtra(tab.getString(R.string.title)));
        assertNotNull(list.getSerializableExtra(tab.getString(R.string.categorymodel)));

        // Tapping a group that has children only expands it; selecting group 2, Accessories,
        // brings its children into view.
        tap(tab, "Accessories");
        ((ExpandableListView) tab.findViewById(R.id.explist_itemCategories)).setSelectedGroup(2);
        settle();
        assertTrue(Phone.texts(tab).containsAll(List.of("Bags", "Leather Belt", "Care guide")));
        // A product child opens the details screen carrying product 1005.
        tap(tab, "Leather Belt");
        Intent product = started(tab);
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("1005", ((ProductModel) product.getSerializableExtra("TAG")).getProduct_id());
        // A page child is opened outside the app as a view intent for the page's URL.
        tap(tab, "Care guide");
        Intent page = started(tab);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1:8765/pages/care-guide", page.getDataString());
    }

    @Test
    public void headerShowsTheFirstBannerAndOpensItsCollection() throws Exception {
        Activity tab = openTab();
        ImageView header = (ImageView) tab.findViewById(R.id.categoriesPage_header_image);
        assertTrue(header.isShown());
        assertNotNull(header.getDrawable());

        // Tapping the banner opens its collection's product list, titled with the banner's name.
        header.performClick();
        Intent list = started(tab);
        assertEquals(ProductActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("New season", list.getStringExtra(tab.getString(R.string.title)));
    }

    @Test
    public void withAnEmptyMenuTheCustomThenSmartCollectionsShowAndPage() throws Exception {
        StoreServer.start();
        // The server's private static JSON is reached by reflection and its navigation replaced
        // with an empty array. The finally block puts the menu back so later tests in the same JVM
        // still get it.
        Field field = StoreServer.class.getDeclaredField("store");
        field.setAccessible(true);
        JsonObject store = (JsonObject) field.get(null);
        JsonElement menu = store.get("navigation");
        store.add("navigation", new JsonArray());
        try {
            Activity tab = openTab();
            // Page by page while the list is short of the screen: custom pages until one came back
            // empty (page 2), then smart pages likewise.
            assertFalse(tab.findViewById(R.id.category_new_updates_available).isShown());
            // Both page counters end at 2: each kind was paged until its second page came back
            // empty. After that, nothing more can be loaded.
            assertEquals(2, CategoryCache.customPageNo);
            assertEquals(2, CategoryCache.smartPageNo);
            assertFalse(CategoryCache.getInstance(tab).canLoadMore());
            // The custom collections are listed before the smart ones, in the order the pages
            // delivered them.
            assertEquals(List.of("Men", "Women", "Accessories", "Featured", "Sale", "Summer", "Under $30"), groups(tab));
        } finally {
            store.add("navigation", menu);
        }
    }

    /** The names of the groups the expandable list shows. */
    private static List<String> groups(Activity tab) {
        ExpandableListView list = (ExpandableListView) tab.findViewById(R.id.explist_itemCategories);
        List<String> names = new ArrayList<>();
        // Read from the adapter, so groups that are collapsed or off screen still count.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            names.add(((CategoryModel) list.getExpandableListAdapter().getGroup(i)).getCategory_name());
        }
        return names;
    }

    @Test
    public void savedMobileCategoriesShowFirstAsAFlatListThatOpensSubCategoriesInPlace() throws Exception {
        CategoryModel shirts = category("421", "Shirts", R.string.category);
        CategoryModel men = category("411", "Men", R.string.category);
        men.setSubCategories(new ArrayList<>(List.of(shirts)));
        CategoryModel about = category("415", "About us", R.string.webview);
        about.setTags("http://127.0.0.1:8765/pages/about-us");
        // The two saved categories are marked as already fetched. The preference names mobile
        // categories as the source, which the test expects to appear as a flat recycler list.
        CategoryCache.setCategories(new ArrayList<>(List.of(men, about)));
        CategoryCache.categoriesFetched = true;
        // commit() writes the preference synchronously, so it is in place before the tab opens.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.current_category_displayed_from), "category_mobile_categories").commit();

        Activity tab = openTab();
        assertTrue(tab.findViewById(R.id.recyclerview_itemCategories).isShown());
        // Shirts stays hidden until its parent, Men, is tapped and opens it in place.
        assertFalse(Phone.texts(tab).contains("Shirts"));
        tap(tab, "Men");
        tap(tab, "Shirts");
        Intent list = started(tab);
        assertEquals(ProductActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("421", list.getStringExtra("ID"));
        tap(tab, "About us");
        assertEquals("http://127.0.0.1:8765/pages/about-us", started(tab).getDataString());
    }

    /**
     * The type is the text of the given string resource, such as R.string.category or
     * R.string.webview.
     */
    private CategoryModel category(String id, String name, int type) {
        CategoryModel category = new CategoryModel();
        category.setCategory_id(id);
        category.setCategory_name(name);
        category.setCategoryType(app.getString(type));
        return category;
    }

    @Test
    public void withoutANetworkTheErrorScreenOffersARetryThatLoadsTheMenu() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is removed before the tab opens. The saved network is restored before
        // retrying.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity tab = openTab();
        assertTrue(tab.findViewById(R.id.error_CategoriesPage).isShown());
        assertTrue(Phone.texts(tab).contains(tab.getString(R.string.check_internet)));
        assertEquals(tab.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The retry button is found and tapped by its label's text.
        tap(tab, tab.getString(R.string.btn_retry));
        assertFalse(tab.findViewById(R.id.error_CategoriesPage).isShown());
        assertTrue(Phone.texts(tab).contains("Accessories"));
    }
}
