package nornerio.android.app.activities;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import nornerio.android.app.R;

/** The host of a server-configured feature; for now it shows the feature and its address. */
public class MainActivityContainer extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_started_with);
        try {
            JSONObject feature = new JSONObject(getIntent().getStringExtra("feature_details"));
            setToolbarTitle(feature.getString("feature_name"));
            ((TextView) findViewById(R.id.started_with_text)).setText(feature.optJSONObject("elements_json").optString("webview_url"));
        } catch (JSONException e) {
            showMessage(e.getMessage());
        }
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }
}
