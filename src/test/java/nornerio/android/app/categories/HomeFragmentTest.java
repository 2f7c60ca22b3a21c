/*
 * Drives the app's home screen under Robolectric the way a user would, from launch through taps,
 * swipes and the variant dialog. It checks the rows shown, the intents started, the toasts, and
 * the cart and wishlist kept in CategoryCache. setUp clears static state that would otherwise
 * carry over between tests in one JVM. Tests that need other shop settings write them into the
 * package preferences before calling launch. Views are found by their shown text and walked up to
 * their RecyclerView cell, and tap and swipeLeft each finish with Phone.settle(); the tall screen
 * in @Config lets the home list lay out rows far down the page, since a RecyclerView only creates
 * views for rows it shows.
 */
package nornerio.android.app.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import nornerio.android.app.R;
import nornerio.android.app.activities.MainActivityContainer;
import nornerio.android.app.activities.ProductActivity;
import nornerio.android.app.activities.ProductDetailsActivity;
import phone.Phone;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import storeserver.StoreServer;

/** The home tab from the app's start, by the taps a user makes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class HomeFragmentTest {

    /**
     * The Robolectric application, used for preferences, the connectivity service and
     * CategoryCache.getInstance.
     */
    private Context context;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        context = RuntimeEnvironment.getApplication();
        // Each test's app starts as in a new process: the Buy SDK holder forgets the last test's
        // app, and the settings file is copied into this app's preferences before a test's own.
        Field sdk = SDKUtility.class.getDeclaredField("instance");
        sdk.setAccessible(true);
        // The field is static, so the receiver is null; the second null empties the holder.
        sdk.set(null, null);
        Utility.getInstance(context);
        // Preferences named after the package; tests put shop settings here (out-of-stock hiding,
        // product actions, shop domain) before launch so the app starts with them.
        settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Static fields outlive a test in the same JVM, so no test starts with the last one's
        // layouts or update notice; the cart list is emptied in place so cart.get(0) in a test is
        // that test's first added line.
        HomeFragment.layouts = null;
        HomeFragment.hasNewUpdates = false;
        CategoryCache.getInstance(context).getCartItems().clear();
    }

    /** Starts the app and waits for the home page's products, which a cold start may bring late. */
    private static Activity launch() throws Exception {
        // waitFor never fails on its own, so a launch that never shows Linen Shirt fails at the
        // test's first assertion that needs it instead.
        return waitFor(Phone.launch(), "Linen Shirt");
    }

    /**
     * Checks the shown texts with a Phone.settle() between checks, at most 20 settles, and returns
     * the same activity whether or not the text appeared.
     */
    private static Activity waitFor(Activity activity, String text) throws Exception {
        for (int i = 0; i < 20 && !Phone.texts(activity).contains(text); i++)
            Phone.settle();
        return activity;
    }

    /** The first shown text view with this text. */
    public static TextView text(View view, String text) {
        // Matches only the whole text of a shown view, so "Cart" would not find "Cart (1)" and a
        // GONE or INVISIBLE view counts as absent, which assertNull(text(options, "M")) relies on.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        // Searches depth-first in child order, a view before its children, and returns null when
        // nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The list item that holds the text, a product's cell for its title. */
    public static View item(Activity activity, String title) {
        // A title that is not shown gives null here and a NullPointerException on the next line;
        // with no RecyclerView above, the walk ends in a ClassCastException when it reaches the
        // window's root, whose parent is not a View.
        View view = text(activity.getWindow().getDecorView(), title);
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        return view;
    }

    private static ViewGroup actions(Activity activity, String title) {
        // The tests read this row's children by index: 0 toggles the wishlist, 1 shares and 2 adds
        // to the cart.
        return (ViewGroup) item(activity, title).findViewById(R.id.product_action_linearLayout);
    }

    private static Intent started(Activity activity) {
        // Robolectric hands back and removes a started intent, or null when none is left; each
        // test reads it right after the one tap that should start an activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void swipeLeft(View view) throws Exception {
        long time = SystemClock.uptimeMillis();
        // A leftward drag at mid-height from 90% to 10% of the width in ten equal moves 20 ms
        // apart, lifted 200 ms after the last move; on a 1000 px wide pager that is 900 to 100 in
        // 80 px steps, and two calls take the pager from item 0 to item 2 in the second test.
        float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, to, y, 0));
        Phone.settle();
    }

    private static void tap(View view) throws Exception {
        // performClick runs the click listener directly, with no touch events, so the click does
        // not depend on where the view sits on screen.
        view.performClick();
        Phone.settle();
    }

    @Test
    public void homeTabShowsEveryLayoutTypeFromTheShop() throws Exception {
        Activity launcher = launch();
        ViewPager pager = (ViewPager) launcher.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(launcher.findViewById(R.id.indicator));
        List<String> texts = Phone.texts(launcher);
        // texts.toString() is the failure message, so a missing entry prints the whole list of
        // shown texts.
        assertTrue(texts.toString(), texts.containsAll(List.of("Men", "Women", "Accessories", "Featured", "Linen Shirt", "$39.00", "20% off",
                "Good to have", "Rain Jacket", "Gift Card")));
        ViewGroup mosaic = (ViewGroup) launcher.findViewById(R.id.home_staggered_view_horizontal_LinearLayout);
        assertEquals(2, mosaic.getChildCount());
        // The two product rows use different cell layouts, told apart here by their image view
        // ids.
        assertNotNull(item(launcher, "Linen Shirt").findViewById(R.id.imageview_product));
        assertNotNull(item(launcher, "Rain Jacket").findViewById(R.id.imgView_product_image));
    }

    @Test
    public void tappedTilesAndProductsOpenTheirScreensByType() throws Exception {
        Activity launcher = launch();
        // The tile's click listener is on the text's parent, not on the text view itself.
        tap((View) text(launcher.getWindow().getDecorView(), "Men").getParent());
        Intent intent = started(launcher);
        assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("201", intent.getStringExtra("ID"));
        // getTags of the passed CategoryModel holds the collection's path.
        assertEquals("/collections/men", ((CategoryModel) intent.getSerializableExtra("categorymodel")).getTags());

        ViewPager pager = (ViewPager) launcher.findViewById(R.id.pager);
        swipeLeft(pager);
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        // Only the current page and its neighbours are children of the pager, so the loop looks
        // among them for the image tagged with page 2; equals(2) compares with an Integer, so a
        // tag stored as a String would not match.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.pager_item_imageView).getTag().equals(2))
                tap(pager.getChildAt(i).findViewById(R.id.pager_item_imageView));
        intent = started(launcher);
        assertEquals(MainActivityContainer.class.getName(), intent.getComponent().getClassName());
        JSONObject feature = new JSONObject(intent.getStringExtra("feature_details"));
        assertEquals("4", feature.getString("container_id"));
        assertTrue(feature.getJSONObject("elements_json").getString("webview_url").endsWith("/pages/about-us"));

        ViewGroup mosaic = (ViewGroup) launcher.findViewById(R.id.home_staggered_view_horizontal_LinearLayout);
        // The mosaic's second column: its first child is a product tile, and its second is a group
        // whose second tile opens the all-products collection.
        ViewGroup column = (ViewGroup) mosaic.getChildAt(1);
        tap(column.getChildAt(0).findViewById(R.id.home_staggered_normal_ImageView));
        intent = started(launcher);
        assertEquals(ProductDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1004", ((ProductModel) intent.getSerializableExtra("TAG")).getProduct_id());
        tap(((ViewGroup) column.getChildAt(1)).getChildAt(1).findViewById(R.id.home_staggered_normal_ImageView));
        assertEquals("/collections/all", ((CategoryModel) started(launcher).getSerializableExtra("categorymodel")).getTags());

        // Tapping anywhere on a product cell opens its details with the variants already attached
        // to the passed model.
        tap(item(launcher, "Canvas Tote"));
        ProductModel product = (ProductModel) started(launcher).getSerializableExtra("TAG");
        assertEquals("Canvas Tote", product.getTitle());
        assertNotNull(product.getVariantList());
        // The row's view-more area opens the whole collection by its id.
        tap(launcher.findViewById(R.id.thome_viewtype_collectionproduct_viewmore_RelativeLayout));
        intent = started(launcher);
        assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("204", intent.getStringExtra("ID"));
    }

    @Test
    public void productActionsToggleTheWishlistShareAndAddToTheCart() throws Exception {
        Activity launcher = launch();
        CategoryCache cache = CategoryCache.getInstance(context);
        tap(actions(launcher, "Cotton Tee").getChildAt(0));
        assertEquals("Adding to wishlist", ShadowToast.getTextOfLatestToast());
        // getWishlistIndex gives -1 for a product not in the list, so any other value means it was
        // stored.
        assertNotEquals(-1, cache.getWishlistIndex(cache.getWishList().get(0).getProduct()));
        assertEquals("Cotton Tee", cache.getWishList().get(0).getProduct().getTitle());

        tap(actions(launcher, "Cotton Tee").getChildAt(1));
        Intent share = started(launcher);
        // The share goes out wrapped in a chooser, so the message is read from the inner intent
        // under EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String message = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains(": Cotton Tee http://") && message.endsWith("/products/cotton-tee"));

        tap(actions(launcher, "Leather Belt").getChildAt(2));
        // Unlike Rain Jacket below, Leather Belt is added straight away with a toast, and the cart
        // label counts one line.
        assertEquals("Added to your bag", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.texts(launcher).contains("Cart (1)"));
    }

    @Test
    public void theVariantChooserAsksForEveryOptionAndAddsTheChosenVariant() throws Exception {
        Activity launcher = launch();
        // Rain Jacket's add-to-cart opens the variant dialog instead of adding.
        tap(actions(launcher, "Rain Jacket").getChildAt(2));
        Dialog chooser = ShadowDialog.getLatestDialog();
        View options = chooser.findViewById(R.id.activity_product_options_LinearLayout);
        // Options are dependent unless the config says otherwise, so once Yellow is picked the
        // size with no Yellow variant, M, is not shown.
        tap((View) text(options, "Yellow").getParent());
        assertNull(text(options, "M"));
        tap(chooser.findViewById(R.id.btn_add_edited_item));
        // Adding before every option has a value is refused with a toast naming the missing
        // option, and the cart stays empty.
        assertEquals("Please select Size", ShadowToast.getTextOfLatestToast());
        assertTrue(CategoryCache.getInstance(context).getCartItems().isEmpty());

        tap((View) text(options, "L").getParent());
        tap(chooser.findViewById(R.id.btn_add_edited_item));
        ArrayList<ShoppingCartItem> cart = CategoryCache.getInstance(context).getCartItems();
        // Yellow and L together select variant 2019.
        assertEquals("2019", cart.get(0).getVariant_id());
        assertTrue(Phone.texts(launcher).contains("Cart (1)"));
    }

    @Test
    public void withIndependentOptionsTheVariantChooserAddsTheChosenVariant() throws Exception {
        // Turns dependent options off for this test only; the finally block sets it back to true
        // so later tests in the same JVM see dependent options again.
        AppConfig.load(context).values.setProperty("is_dependant_product_options", "false");
        try {
            Activity launcher = launch();
            tap(actions(launcher, "Rain Jacket").getChildAt(2));
            Dialog chooser = ShadowDialog.getLatestDialog();
            View options = chooser.findViewById(R.id.activity_product_options_LinearLayout);
            tap((View) text(options, "Yellow").getParent());
            // With independent options both values are picked the same way and the pair still
            // resolves to variant 2019.
            tap((View) text(options, "L").getParent());
            tap(chooser.findViewById(R.id.btn_add_edited_item));
            assertEquals("2019", CategoryCache.getInstance(context).getCartItems().get(0).getVariant_id());
        } finally {
            AppConfig.settings.values.setProperty("is_dependant_product_options", "true");
        }
    }

    @Test
    public void theVariantChooserLeavesOutOfStockValuesOutWhenTheSettingHidesThem() throws Exception {
        // With this set to false before launch, the dialog leaves out M for Linen Shirt while S
        // and L stay.
        settings.edit().putBoolean("show_out_of_stock_products_home", false).commit();
        Activity launcher = launch();
        tap(actions(launcher, "Linen Shirt").getChildAt(2));
        View options = ShadowDialog.getLatestDialog().findViewById(R.id.activity_product_options_LinearLayout);
        assertNotNull(text(options, "S"));
        assertNull(text(options, "M"));
        assertNotNull(text(options, "L"));
    }

    @Test
    public void theStepperCountsUpAndAtZeroDeletesTheLine() throws Exception {
        // Gives the home cells only an add-to-cart action with layout 2, the plus and minus
        // stepper, in place of the actions row.
        settings.edit().putString("product_actions_home", "[{\"type\":\"product_action_addtocart\",\"layout_id\":\"2\"}]").commit();
        Activity launcher = launch();
        ArrayList<ShoppingCartItem> cart = CategoryCache.getInstance(context).getCartItems();
        // Two plus taps: the label reads 2 and a single cart line holds quantity 2, not two lines.
        tap(item(launcher, "Cotton Tee").findViewById(R.id.product_item_addtocart_plus));
        tap(item(launcher, "Cotton Tee").findViewById(R.id.product_item_addtocart_plus));
        TextView quantity = (TextView) item(launcher, "Cotton Tee").findViewById(R.id.product_item_addtocart_total_quantity);
        assertEquals("2", quantity.getText().toString());
        assertEquals(2, cart.get(0).getQuantity());

        tap(item(launcher, "Cotton Tee").findViewById(R.id.product_item_addtocart_minus));
        assertEquals(1, cart.get(0).getQuantity());
        // The second minus takes quantity 1 to 0, which removes the line: the cart list empties,
        // the cell's label shows 0 and the cart label reads Cart (0).
        tap(item(launcher, "Cotton Tee").findViewById(R.id.product_item_addtocart_minus));
        assertTrue(cart.isEmpty());
        quantity = (TextView) item(launcher, "Cotton Tee").findViewById(R.id.product_item_addtocart_total_quantity);
        assertEquals("0", quantity.getText().toString());
        assertTrue(Phone.texts(launcher).contains("Cart (0)"));
    }

    @Test
    public void rowsThatFailedLoadOnRetryAndTheUpdatesNoticeShowsTheShopsNewLayouts() throws Exception {
        // A cached home arrangement with layout_version 0 and one two-product row, Old picks, is
        // written before launch; it is what the home tab shows after the retry, until the notice
        // is tapped.
        context.getSharedPreferences("caching", Context.MODE_PRIVATE).edit().putString("home_arrangement",
                "{\"layout_version\":0,\"layouts\":[{\"id\":\"201\",\"name\":\"Old picks\",\"type\":\"productcollection\",\"layout_id\":\"1\",\"limit\":2}]}").commit();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        String shop = settings.getString("shop_domain", "");
        // Points the shop at port 1 on the local host, where requests fail, and reports no active
        // network, so the first load ends on the connection error; the old domain is kept to
        // restore below.
        settings.edit().putString("shop_domain", "127.0.0.1:1").commit();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity launcher = Phone.launch();
        View error = launcher.findViewById(R.id.error_HomeScreen);
        View notice = launcher.findViewById(R.id.home_new_updates_available);
        assertTrue(error.isShown());
        assertEquals("Please check your internet connection", ((TextView) error.findViewById(R.id.error_screen_description)).getText().toString());
        // A retry while still offline keeps the error screen up.
        tap(error.findViewById(R.id.error_screen_retry_btn));
        assertTrue(error.isShown());

        settings.edit().putString("shop_domain", shop).commit();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the domain and network back, the retry hides the error and the cached row appears
        // with products from the shop.
        tap(error.findViewById(R.id.error_screen_retry_btn));
        assertFalse(error.isShown());
        assertTrue(Phone.texts(waitFor(launcher, "Linen Shirt")).containsAll(List.of("Old picks", "Linen Shirt", "Cotton Tee")));
        assertTrue(notice.isShown());

        // Tapping the notice hides it and swaps in the shop's own layouts, so Old picks is gone
        // and the shop's rows are shown.
        tap(notice);
        assertFalse(notice.isShown());
        List<String> texts = Phone.texts(launcher);
        assertFalse(texts.contains("Old picks"));
        assertTrue(texts.containsAll(List.of("Featured", "Good to have")));
    }
}
