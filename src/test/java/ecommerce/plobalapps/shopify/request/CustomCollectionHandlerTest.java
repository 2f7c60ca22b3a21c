/*
 * Drives CustomCollectionHandler one page at a time against the store server. It checks what the
 * handler leaves in CategoryCache: the collected categories, the page number, the completion flag
 * and the custom-collections mode. It also checks the broadcasts sent to the categories tab. Each
 * test starts the server and resets the cache's collection state first, because the static state
 * would otherwise carry over between tests. Replies come back through a Messenger on the main
 * looper, and the helper pumps that looper until one arrives.
 */
package ecommerce.plobalapps.shopify.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.utils.CategoryCache;
import storeserver.StoreServer;

/** Code 39: the store's custom collections, one page a request, as the categories tab pages them. */
@RunWith(RobolectricTestRunner.class)
public class CustomCollectionHandlerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collection state is read both through this instance and through CategoryCache's static
     * members.
     */
    private final CategoryCache cache = CategoryCache.getInstance(app);

    @Before
    public void startOver() {
        StoreServer.start();
        // Runs before every test, so each one starts from the same collection state.
        cache.resetCollections();
    }

    /**
     * Builds a handler with request code 39 and a reply Messenger, then asks it for the next page.
     * It polls up to 1000 rounds of 10 ms (about 10 s), idling the main looper so the reply gets
     * delivered, and returns the reply's REQUEST_STATUS.
     */
    private boolean loadNextPage() throws Exception {
        final List<Message> replies = new ArrayList<>();
        new CustomCollectionHandler(39, new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // The reply is copied because the looper recycles the original message once
                // handleMessage returns.
                replies.add(Message.obtain(reply));
            }
        }), app).loadNextPage();
        for (int i = 0; i < 1000 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If no reply arrived in time, get(0) throws instead of returning a status.
        assertEquals(39, replies.get(0).what);
        return replies.get(0).getData().getBoolean("REQUEST_STATUS");
    }

    /**
     * Reads every broadcast the application has sent so far by its type extra, so a count shows
     * how many went out.
     */
    private List<String> broadcastTypes() {
        List<String> types = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            types.add(intent.getStringExtra("type"));
        }
        return types;
    }

    @Test
    public void pagesAddThePublishedCollectionsUntilAnEmptyPageEndsThem() throws Exception {
        // The first page puts four collections, in the server's order, into both the latest
        // categories and the custom collections. The handler stays in custom mode, is not yet
        // complete, and sends one broadcast.
        assertTrue(loadNextPage());
        List<String> names = new ArrayList<>();
        for (CategoryModel collection : CategoryCache.getLatestCategories()) {
            names.add(collection.getCategory_name());
        }
        assertEquals(List.of("Men", "Women", "Accessories", "Featured"), names);
        assertEquals(4, CategoryCache.getCustomCollections().size());
        assertTrue(CategoryCache.customCollectionsMode);
        assertFalse(cache.isCustomCollectionsComplete());
        assertEquals(List.of("category_custom_categories"), broadcastTypes());

        // The second page is empty. The page counter reaches 2, the collections are marked
        // complete and the mode switches off. Nothing is added and no second broadcast goes out,
        // so the count stays at 1.
        assertTrue(loadNextPage());
        assertEquals(2, CategoryCache.customPageNo);
        assertTrue(cache.isCustomCollectionsComplete());
        assertFalse(CategoryCache.customCollectionsMode);
        assertEquals(4, CategoryCache.getCustomCollections().size());
        assertEquals(1, broadcastTypes().size());
    }

    @Test
    public void aLastPageWithNoCollectionsAtAllTellsTheTabThereAreNone() throws Exception {
        // With the counter at 1, the next request gets the empty second page, as in the first
        // test. A leftover category is added so the test can show that this page clears it.
        CategoryCache.customPageNo = 1;
        CategoryCache.getLatestCategories().add(new CategoryModel());
        assertTrue(loadNextPage());
        assertTrue(cache.isCustomCollectionsComplete());
        assertTrue(CategoryCache.getLatestCategories().isEmpty());
        assertEquals(List.of("category_custom_categories"), broadcastTypes());
    }

    @Test
    public void aFailedPageEndsTheCustomCollectionsSoTheSmartOnesComeNext() throws Exception {
        Utility.getInstance(app);
        // A wrong app_token makes the page request fail. The failure still marks the custom
        // collections complete, but adds no collections and sends no broadcast.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("app_token", "wrong").commit();
        assertFalse(loadNextPage());
        assertTrue(cache.isCustomCollectionsComplete());
        assertTrue(CategoryCache.getCustomCollections().isEmpty());
        assertTrue(broadcastTypes().isEmpty());
    }
}
