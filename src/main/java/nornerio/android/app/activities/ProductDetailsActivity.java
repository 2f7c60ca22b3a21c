package nornerio.android.app.activities;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import nornerio.android.app.R;
import plobalapps.android.baselib.model.ProductModel;

/** A product's page; for now it shows the product it was opened for. */
public class ProductDetailsActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_started_with);
        ProductModel product = (ProductModel) getIntent().getSerializableExtra("TAG");
        setToolbarTitle(product.getTitle());
        ((TextView) findViewById(R.id.started_with_text)).setText(product.getProduct_id());
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }
}
