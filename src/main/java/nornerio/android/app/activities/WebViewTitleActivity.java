/*
 * Shows a web page under a title bar, taking the address from the "url" intent extra and the
 * heading from the "title" extra. tel: and mailto: links are handed to other apps, while all other
 * links load inside the WebView. The progress bar is hidden and the page revealed when a load
 * finishes. The close icon finishes the activity, and any failure during setup is reported instead
 * of crashing.
 */
package nornerio.android.app.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nornerio.android.app.R;

import plobalapps.android.baselib.utils.ErrorReportTask;

public class WebViewTitleActivity extends AppCompatActivity {

  private TextView titleView;
  private ProgressBar progressBar;
  private WebView webView;
  private ImageView closeButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview_title);
    initWebView();
  }

  private void initWebView() {
    try {
      closeButton = (ImageView) findViewById(R.id.webview_close_iv);
      // The close icon is always tinted black.
      closeButton.setColorFilter(Color.parseColor("#000000"));
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
      titleView = (TextView) findViewById(R.id.webview_title_name_tv);
      progressBar = (ProgressBar) findViewById(R.id.webview_progressBar);

      webView = (WebView) findViewById(R.id.webview_webview);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setSupportZoom(true);
      webView.getSettings().setBuiltInZoomControls(true);
      // A scale of 1 percent together with the wide viewport opens pages zoomed out as far as
      // their width allows, and pinch zoom stays available.
      webView.setInitialScale(1);
      webView.getSettings().setUseWideViewPort(true);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // On Honeycomb and later the on-screen zoom buttons are hidden, while built-in pinch zoom
        // keeps working.
        webView.getSettings().setDisplayZoomControls(false);
      }
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Returning true keeps the WebView from loading the link itself; returning false lets it
          // load every other URL in place.
          if (url.startsWith("tel:")) {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            openInOtherApp(intent);
            return true;
          } else if (url.startsWith("mailto:")) {
            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            openInOtherApp(i);
            return true;
          }
          return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          // Runs after each page load, including later navigations; the WebView stays hidden until
          // the first one completes.
          progressBar.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);
        }
      });
      String uri = getIntent().getStringExtra("url");
      webView.loadUrl(uri);
      String heading = getIntent().getStringExtra("title");
      titleView.setText(heading);
    } catch (Exception e) {
      new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
    }
  }

  /** With no app on the device to handle the link, it is left unopened and reported. */
  private void openInOtherApp(Intent intent) {
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_webview_title, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    item.getItemId();
    // No item gets its own handling; every selection goes to the default behaviour.
    return super.onOptionsItemSelected(item);
  }
}
