/*
 * Lists products in a grid and loads them in pages. Each request goes out through sendRequest with
 * the current page token, and the reply comes back to the main-thread messenger, which appends the
 * products and moves the token on. The loading and end flags gate every request, so onCreate and
 * the scroll listener can both call loadNextPage without sending duplicates or asking past the
 * last page. The token has two forms: for a category it is the string the reply carries, and for a
 * collection it is a page number counted up from "1".
 */
package nornerio.android.app.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nornerio.android.app.R;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.CategoryCache;

/**
 * The products of the category, collection or all products it is started with ("ID", the title
 * and the category model), a page at a time as the list is scrolled to its end; a tap opens a
 * product. A category's link in its tags is the shop path whose products are listed, a page
 * after the last product shown. A menu category whose tags a screen has blanked gets its link
 * back from the saved menu (its "ID" is the menu link's, not a collection's). Otherwise "ID" is
 * the collection's id, listed page by page; an empty one lists all products.
 */
public class ProductActivity extends AppBaseActivity {

    /**
     * Every page received is appended here. The adapter and the click listener both index into
     * this list, and it only grows.
     */
    private final ArrayList<ProductModel> products = new ArrayList<>();
    /**
     * Replies are handled on the main looper, so onProducts can touch views and the shared fields
     * without locking. Returning true marks the message as consumed.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        onProducts(message.getData());
        return true;
    }));
    private CategoryModel category;
    private String collectionId;
    private String page;
    /**
     * loading is true while a request is out. end is set once a page is empty, flagged as the
     * last, or fails. Either flag stops loadNextPage.
     */
    private boolean loading, end;
    private BaseAdapter adapter;
    private View progressBar, emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        setToolbarTitle(getIntent().getStringExtra(getString(R.string.title)));
        collectionId = getIntent().getStringExtra("ID");
        category = (CategoryModel) getIntent().getSerializableExtra(getString(R.string.categorymodel));
        // A category with empty tags is swapped for the saved one looked up by its id and name.
        // Without an id it is dropped. If the lookup yields null, the collection path is used as
        // well.
        if (category != null && TextUtils.isEmpty(category.getTags()))
            category = collectionId == null ? null : CategoryCache.getSavedCategory(collectionId, category.getCategory_name());
        // This runs after the swap above. A category starts from an empty token and the collection
        // path from "1", which onProducts parses as an integer, so the two forms must not be
        // mixed.
        page = category != null ? "" : "1";
        progressBar = findViewById(R.id.product_progressBar);
        emptyView = findViewById(R.id.product_empty_textview);
        GridView grid = (GridView) findViewById(R.id.product_gridview);
        adapter = new ProductGridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ProductDetailsActivity.class);
            intent.putExtra("TAG", products.get(position));
            intent.putExtra("ID", 0);
            startActivity(intent);
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // This fires on every scroll callback once the last item is visible, for example
                // first 8 plus visible 4 reaching total 12. total > 0 keeps the empty grid from
                // triggering it, and the loading flag drops the repeats.
                if (total > 0 && first + visible >= total)
                    loadNextPage();
            }
        });
        // The first page must be requested here. The scroll listener never fires a load while the
        // grid is empty.
        loadNextPage();
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }

    private void loadNextPage() {
        // At most one request is out at a time: the flag is set before sending, and only
        // onProducts clears it.
        if (loading || end)
            return;
        loading = true;
        Bundle data = new Bundle();
        data.putString("TAG", page);
        data.putString(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.source_screen_plp));
        // A category request carries the category model. A collection request carries the id
        // instead, which may be null or empty.
        if (category != null)
            data.putSerializable(getString(R.string.category), category);
        else
            data.putString("ID", collectionId);
        sendRequest(3, data, messenger);
    }

    /** A category's page answers with the last product's id to go on from; a collection's goes by number. */
    private void onProducts(Bundle data) {
        loading = false;
        progressBar.setVisibility(View.GONE);
        ArrayList<ProductModel> list = (ArrayList<ProductModel>) data.getSerializable(getString(R.string.product_list));
        if (data.getBoolean("REQUEST_STATUS") && list != null) {
            products.addAll(list);
            // An empty page also ends the list, so a reply without products_end cannot keep the
            // scroll listener asking.
            end = data.getBoolean("products_end") || list.isEmpty();
            // For a category, the next token is whatever the reply put under TAG. For a
            // collection, the number goes up by one, so "1" becomes "2".
            page = category != null ? data.getString("TAG") : String.valueOf(Integer.parseInt(page) + 1);
            adapter.notifyDataSetChanged();
        } else {
            // A failed or listless reply ends paging, so scrolling does not resend the same
            // request. Products already shown stay.
            end = true;
            showMessage(data.getString(getString(R.string.message)));
        }
        emptyView.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class ProductGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled views are reused, so every field below is set on each call to keep the
            // previous product from showing through.
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.product_grid_item, parent, false);
            ProductModel product = products.get(position);
            ((TextView) view.findViewById(R.id.txt_product_title)).setText(product.getTitle());
            view.findViewById(R.id.product_grid_item_image_progressBar).setVisibility(View.GONE);
            view.findViewById(R.id.linear_layout_out_of_stock).setVisibility(product.isOutOfStock() ? View.VISIBLE : View.GONE);
            ImageView image = (ImageView) view.findViewById(R.id.imageview_product);
            if (product.getImageInfo() != null)
                Picasso.with(ProductActivity.this).load(product.getImageInfo().getSrc()).into(image, null);
            else
                image.setImageResource(R.drawable.icon_product_no_image);
            // The product must have at least one variant. Both prices come from the first one.
            Variant variant = product.getVariantList().get(0);
            TextView price = (TextView) view.findViewById(R.id.txt_price_discounted);
            TextView originalPrice = (TextView) view.findViewById(R.id.txt_price_mrp);
            price.setText(utility.formatPrice(String.valueOf(variant.getPrice())));
            originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The struck-through price shows only when it is higher, for example 20 over 15.
            // Otherwise the text is blank.
            originalPrice.setText(variant.getOriginal_price() > variant.getPrice() ? utility.formatPrice(String.valueOf(variant.getOriginal_price())) : "");
            return view;
        }
    }
}
