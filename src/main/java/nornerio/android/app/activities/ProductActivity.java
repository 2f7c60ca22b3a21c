package nornerio.android.app.activities;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import nornerio.android.app.R;

/** The products of a category or collection; for now it shows the one it was opened for. */
public class ProductActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_started_with);
        setToolbarTitle(getIntent().getStringExtra(getString(R.string.title)));
        ((TextView) findViewById(R.id.started_with_text)).setText(String.valueOf(getIntent().getExtras().get("ID")));
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }
}
