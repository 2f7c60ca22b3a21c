/*
 * Logs a customer in through the library's LoginHandler and waits for its reply, then starts the
 * orders screen and reads what it lists. openAs is shared with TrackOrderActivityEmptyTest. The
 * tests here check the listed orders and the track link, and the offline failure screen with its
 * retry.
 */
package nornerio.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;

import ecommerce.plobalapps.shopify.request.LoginHandler;
import ecommerce.plobalapps.shopify.service.RequestService;

import java.util.List;

import nornerio.android.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import storeserver.StoreServer;

/**
 * My orders, started as Android starts it, for a customer who logged in through the library. The
 * library keeps the first context it is given, so each customer is tried in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackOrderActivityTest {

    static Activity openAs(String email, String password) throws Exception {
        StoreServer.start();
        // The library's request service is created before the login is sent.
        Robolectric.buildService(RequestService.class).create();
        // A one-element array lets the handler lambda set the flag, because captured locals must
        // be effectively final.
        final boolean[] loggedIn = {false};
        // Any message arriving on the main looper counts as the login reply. The loop below
        // settles, which runs that looper, until the first message comes, with no limit on how
        // long it waits.
        new LoginHandler(0, new Messenger(new Handler(Looper.getMainLooper(), msg -> loggedIn[0] = true)),
                RuntimeEnvironment.getApplication(), email, password).login();
        while (!loggedIn[0]) {
            Phone.settle();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackOrderActivity.class);
        // The activity is built from a plain intent, as Android would start it, after the login is
        // already in place.
        Activity activity = Robolectric.buildActivity(TrackOrderActivity.class, intent).setup().get();
        Phone.settle();
        return activity;
    }

    @Test
    public void ordersOfTheCustomerAreListedAndTrackOpensTheirStatusPage() throws Exception {
        Activity activity = openAs("alice@example.com", "secret123");
        List<String> texts = Phone.texts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("My Orders", "Order #1001", "Linen Shirt", "S",
                "Cotton Tee", "White", "Items: 2", "Qty: 1", "$39.00", "$15.00", "Order total $59.00")));

        // Tracking opens the order's status page outside the app through a view intent whose URL
        // ends in the order's path.
        activity.findViewById(R.id.relative_order_track_order).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.getDataString(), tab.getDataString().endsWith("/orders/801"));
    }

    @Test
    public void offlineTheFailureScreenOffersARetryThatListsTheOrdersOnceOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is removed before login and screen start. The saved network is put
        // back before retry so the second attempt can reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity activity = openAs("alice@example.com", "secret123");
        assertEquals("Internet unavailable", ShadowToast.getTextOfLatestToast());
        View retry = activity.findViewById(R.id.error_screen_retry_btn);
        assertTrue(retry.isShown());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        Phone.settle();
        assertTrue(Phone.texts(activity).contains("Order #1001"));
    }
}
