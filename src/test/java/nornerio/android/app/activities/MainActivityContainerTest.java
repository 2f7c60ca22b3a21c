/*
 * Opens the feature container with a web page feature given as JSON, the way a banner passes it.
 * It then checks that the screen takes the feature's name as its title and loads the feature's
 * page in its web view.
 */
package nornerio.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import nornerio.android.app.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feature container's in-app web page (container 4), as a home or category banner opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityContainerTest {

    @Test
    public void aWebPageFeatureShowsItsPageUnderItsName() throws Exception {
        // Container id "4" is the in-app web page; the page address sits in elements_json under
        // webview_url.
        JSONObject feature = new JSONObject().put("feature_name", "Care guide").put("container_id", "4")
                .put("elements_json", new JSONObject().put("webview_url", "http://127.0.0.1:8765/pages/care-guide"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityContainer.class).putExtra("feature_details", feature.toString());
        // setup() runs create, start and resume, so the title and the page load are done before
        // the checks.
        Activity container = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        assertEquals("Care guide", container.getTitle().toString());
        // Robolectric's web view records the last URL it was asked to load, so the check needs no
        // network.
        assertEquals("http://127.0.0.1:8765/pages/care-guide", shadowOf((WebView) container.findViewById(R.id.container_webview)).getLastLoadedUrl());
    }
}
