package nornerio.android.app.activities;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import nornerio.android.app.R;

/**
 * The host of a server-configured feature, chosen by the container_id of its feature_details:
 * "1" is the web checkout (the elements_json webview_url, or else the current checkout's web page)
 * and "4" an in-app web page (the elements_json webview_url).
 */
public class MainActivityContainer extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_container);
        WebView webView = (WebView) findViewById(R.id.container_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        try {
            // A feature_details without feature_name, or without container_id when no URL is
            // given, throws JSONException. Its message is shown and the page stays blank.
            JSONObject feature = new JSONObject(getIntent().getStringExtra("feature_details"));
            setToolbarTitle(feature.getString("feature_name"));
            JSONObject elements = feature.optJSONObject("elements_json");
            // A missing webview_url gives null and so allows the checkout fallback. An empty one
            // is not null and is loaded as it is.
            String url = elements == null ? null : elements.optString("webview_url", null);
            // container_id is read only when there is no URL.
            if (url == null && feature.getString("container_id").equals("1")) {
                url = SDKUtility.getInstance(this).getCheckout().getWebUrl();
            }
            if (url != null) {
                webView.loadUrl(url);
            }
        } catch (JSONException e) {
            showMessage(e.getMessage());
        }
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }
}
