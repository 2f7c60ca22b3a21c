/*
 * Opens a product's details screen in one of two ways: from the intent the home tab starts for a
 * tapped product, or from an intent that holds only a product id and title. It then drives the
 * variant choices. Choosing a value clicks the row around its label and settles, and the price,
 * stock text and add-to-cart button follow the options chosen. An added item lands in
 * CategoryCache's cart, and the launcher's cart count is checked once it is resumed.
 */
package nornerio.android.app.activities;

import static nornerio.android.app.categories.HomeFragmentTest.item;
import static nornerio.android.app.categories.HomeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import nornerio.android.app.MainMenuTypeThree;
import nornerio.android.app.R;
import phone.Phone;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.CategoryCache;
import storeserver.StoreServer;

/** A product's page, opened from the home tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class ProductDetailsActivityTest {

    @Before
    public void startStore() {
        StoreServer.start();
        // The cart is emptied first, so the single item added below makes the count exactly 1.
        CategoryCache.getInstance(RuntimeEnvironment.getApplication()).getCartItems().clear();
    }

    /**
     * The label's parent is clicked because that row, not the text itself, takes the click.
     */
    private static void choose(Activity details, String value) throws Exception {
        ((View) text(details.getWindow().getDecorView(), value).getParent()).performClick();
        Phone.settle();
    }

    private static String price(Activity details) {
        return ((TextView) details.findViewById(R.id.txt_price_discounted)).getText().toString();
    }

    @Test
    public void aProductTappedOnHomeShowsItsPageAndItsChosenVariantRaisesTheLaunchersCartCount() throws Exception {
        // Polls at most ten settles for the home tab to show the product.
        ActivityController<MainMenuTypeThree> controller = Robolectric.buildActivity(MainMenuTypeThree.class).setup();
        Activity launcher = controller.get();
        for (int i = 0; i < 10 && text(launcher.getWindow().getDecorView(), "Rain Jacket") == null; i++)
            Phone.settle();
        item(launcher, "Rain Jacket").performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The launcher is paused and stopped while the details screen covers it, and is started
        // and resumed again after the details finish.
        controller.pause().stop();

        Activity details = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        Phone.settle();
        assertTrue(Phone.texts(details).containsAll(List.of("Rain Jacket", "$80.00", "$95.00", "Color", "Navy", "Yellow", "Size", "M", "L",
                "A light jacket that keeps the rain out.", "Add to cart")));
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.product_details_images)).getChildCount());

        // Size L on its own has no stock, so the add button is disabled and "Out of stock" shows.
        choose(details, "L");
        View add = details.findViewById(R.id.btn_add_to_cart);
        assertFalse(add.isEnabled());
        assertTrue(Phone.texts(details).contains("Out of stock"));
        // Choosing Yellow changes the price to $84.00.
        choose(details, "Yellow");
        assertEquals("$84.00", price(details));
        choose(details, "M");
        // With Yellow and M chosen, adding is refused with a toast asking for a variant.
        add.performClick();
        assertEquals("Please select a variant", ShadowToast.getTextOfLatestToast());
        // Yellow with L is a variant that can be added. It becomes the cart's first item with
        // variant id 2019.
        choose(details, "L");
        add.performClick();
        Phone.settle();
        assertEquals("Added to your bag", ShadowToast.getTextOfLatestToast());
        assertEquals("2019", CategoryCache.getInstance(details).getCartItems().get(0).getVariant_id());

        details.finish();
        // Bringing the launcher back to resumed is what the test relies on to see the new count.
        controller.start().resume();
        assertTrue(Phone.texts(launcher).contains("Cart (1)"));
    }

    @Test
    public void aProductOpenedFromABannerIsLoadedByItsId() throws Exception {
        // Only the id and title are set, so the price stays empty until the product is fetched by
        // its id. At most ten settles wait for it.
        ProductModel banner = new ProductModel();
        banner.setProduct_id("1004");
        banner.setTitle("Summer Dress");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class);
        intent.putExtra("TAG", banner);
        Activity details = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        for (int i = 0; i < 10 && price(details).isEmpty(); i++)
            Phone.settle();
        assertEquals("$45.00", price(details));
        assertTrue(Phone.texts(details).containsAll(List.of("Size", "S", "M", "A flowing dress for warm days.")));
    }
}
