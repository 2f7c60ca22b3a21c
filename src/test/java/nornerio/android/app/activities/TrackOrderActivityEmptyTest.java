package nornerio.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import nornerio.android.app.R;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** The screen with nothing to list; the logged-in case runs first (see TrackOrderActivityTest). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackOrderActivityEmptyTest {

    @Test
    public void aCustomerWithoutOrdersSeesTheEmptyState() throws Exception {
        Activity activity = TrackOrderActivityTest.openAs("bob@example.com", "secret456");
        assertTrue(Phone.texts(activity).contains("You have not placed any orders yet"));
        assertFalse(activity.findViewById(R.id.error_screen_retry_btn).isShown());
    }

    @Test
    public void withoutNetworkTheScreenSaysSoAndShowsTheEmptyState() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity activity = Robolectric.buildActivity(TrackOrderActivity.class).setup().get();
        Phone.settle();
        assertEquals("Internet unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.texts(activity).contains("You have not placed any orders yet"));
    }
}
