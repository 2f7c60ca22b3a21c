/*
 * Starts the launcher on a 360 by 640 dp screen and checks that it opens on home with an empty
 * cart, then that the categories tab replaces home with the store's navigation entries.
 */
package nornerio.android.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuTypeThreeTest {

    @Test
    public void launcherOpensOnHomeAndItsCategoriesTabListsTheStoresNavigation() throws Exception {
        Activity launcher = Phone.launch();
        View home = launcher.findViewById(R.id.home_screen_collections_popular_product_gridview);
        assertTrue(launcher instanceof MainMenuTypeThree);
        assertTrue(home.isShown());
        assertTrue(Phone.texts(launcher).contains("Cart (0)"));

        launcher.findViewById(R.id.tab_categories).performClick();
        // Lets the work queued by the tab click run before the texts are read.
        Phone.settle();
        List<String> texts = Phone.texts(launcher);
        assertFalse(home.isShown());
        // A failed check reports every text on screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("Men", "Women", "Accessories", "Sale", "About us")));
    }
}
