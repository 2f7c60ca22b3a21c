/*
 * Opens a store page in the titled web view screen and checks how its web view client treats the
 * page finishing, as well as dial, mail and store links. Robolectric's web view renders nothing,
 * so the test fetches the URL itself to see that the server answers, and calls the client's
 * callbacks by hand.
 */
package nornerio.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ecommerce.plobalapps.shopify.common.Utility;

import java.net.HttpURLConnection;
import java.net.URL;

import nornerio.android.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewTitleActivityTest {

    @Test
    public void aStorePageOpensWithItsTitleAndDialAndMailLinksGoToTheSystem() throws Exception {
        StoreServer.start();
        Context app = RuntimeEnvironment.getApplication();
        String url = "http://" + Utility.getInstance(app).getShop_url() + "/pages/about-us";
        Intent intent = new Intent(app, WebViewTitleActivity.class)
                .putExtra("url", url).putExtra("title", "About us");
        Activity activity = Robolectric.buildActivity(WebViewTitleActivity.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.webview_webview);
        assertTrue(Phone.texts(activity).contains("About us"));
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // A real HTTP request confirms that the store server serves the page, answering 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        assertTrue(activity.findViewById(R.id.webview_progressBar).isShown());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // The page finishing hides the progress bar and shows the web view.
        client.onPageFinished(page, url);
        assertFalse(activity.findViewById(R.id.webview_progressBar).isShown());
        assertTrue(page.isShown());

        // Dial and mail links are taken away from the web view and handed to other apps. The
        // store's own URL returns false, so it loads in place.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:+14155550199"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:help@nornerio.example"));
        assertEquals("mailto:help@nornerio.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(page, url));
        // A device with no mail app leaves the link unopened, and the screen stays.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Robolectric now throws for an intent no activity resolves; the client still returns true
        // and the activity keeps running.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:help@nornerio.example"));
        assertFalse(activity.isFinishing());

        // The close icon finishes the screen.
        activity.findViewById(R.id.webview_close_iv).performClick();
        assertTrue(activity.isFinishing());
    }
}
