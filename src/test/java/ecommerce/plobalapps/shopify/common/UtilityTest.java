/*
 * Checks that Utility.getURL gives each request type a fixed address under the Robolectric
 * application. Policies, products and out-of-stock checks go to admin JSON endpoints, and
 * navigation links and pages go to proxy function calls.
 */
package ecommerce.plobalapps.shopify.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void urlsAreKeyedByRequestTypeOnTheShopOrTheMakersEndpoint() {
        // getInstance takes the application context, so the addresses come from the app's own
        // settings.
        Utility utility = Utility.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1:8765/admin/policies.json", utility.getURL(LibConstants.REQUEST_TYPE.POLICIES_REQUEST));
        // The address ends at collection_id= with no value, as the pages address ends at auth=.
        // The test expects both left unfilled.
        assertEquals("http://127.0.0.1:8765/admin/products.json?collection_id=", utility.getURL(LibConstants.REQUEST_TYPE.PRODUCT_REQUEST));
        // Out-of-stock cart checks use the same products endpoint, but without the query.
        assertEquals("http://127.0.0.1:8765/admin/products.json", utility.getURL(LibConstants.REQUEST_TYPE.CART_OUTOFSTOCK_REQUEST));
        assertEquals("http://127.0.0.1:8765/proxy?func=getNavigationLinks", utility.getURL(LibConstants.REQUEST_TYPE.ALL_CATEGORY_REQUEST));
        assertEquals("http://127.0.0.1:8765/proxy?func=getPages&auth=", utility.getURL(LibConstants.REQUEST_TYPE.PAGES_REQUEST));
    }
}
