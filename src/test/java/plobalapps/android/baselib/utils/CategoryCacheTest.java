/*
 * Checks CategoryCache's paging flags: smart collections count as complete only once fetched and
 * on their last page, more can be loaded until custom collections are finished too, and
 * resetCollections clears the page number and list. Several fields are static, so the test resets
 * first instead of relying on a fresh cache.
 */
package plobalapps.android.baselib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plobalapps.android.baselib.model.CategoryModel;

/** The paging rules the categories tab reads from the cache. */
@RunWith(RobolectricTestRunner.class)
public class CategoryCacheTest {
    @Test
    public void collectionsCompleteOnlyAfterTheirLastPageAndStartOverOnReset() {
        CategoryCache cache = CategoryCache.getInstance(RuntimeEnvironment.getApplication());
        cache.resetCollections();
        cache.setSmartCollectionsFetched(true);
        cache.setLastPage(false);
        assertFalse(cache.isSmartCollectionsComplete());

        cache.setLastPage(true);
        assertTrue(cache.isSmartCollectionsComplete());
        assertTrue(cache.canLoadMore());

        // Custom collections are marked through static fields; with both kinds finished,
        // canLoadMore turns false.
        CategoryCache.customCollectionsFetched = true;
        CategoryCache.customCollectionsFinished = true;
        assertFalse(cache.canLoadMore());

        // Page 3 and one list entry stand for a half-loaded state for the reset to clear.
        CategoryCache.smartPageNo = 3;
        CategoryCache.getSmartCollections().add(new CategoryModel());
        cache.resetCollections();
        assertTrue(cache.canLoadMore());
        assertFalse(cache.isSmartCollectionsComplete());
        assertEquals(0, CategoryCache.smartPageNo);
        assertTrue(CategoryCache.getSmartCollections().isEmpty());
    }
}
