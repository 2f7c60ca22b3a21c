/*
 * Checks the orders screen's empty state for a customer who has no orders. It runs in a JVM apart
 * from TrackOrderActivityTest because the library keeps the first context it is given.
 */
package nornerio.android.app.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import nornerio.android.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** The screen with nothing to list (see TrackOrderActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class TrackOrderActivityEmptyTest {

    @Test
    public void aCustomerWithoutOrdersSeesTheEmptyState() throws Exception {
        Activity activity = TrackOrderActivityTest.openAs("bob@example.com", "secret456");
        assertTrue(Phone.texts(activity).contains("You have not placed any orders yet"));
        // The empty state is not a failure, so the retry button stays hidden.
        assertFalse(activity.findViewById(R.id.error_screen_retry_btn).isShown());
    }
}
