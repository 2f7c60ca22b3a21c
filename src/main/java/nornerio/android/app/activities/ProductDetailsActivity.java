/*
 * Builds a product page and keeps the user's option choice in the selections array, with one entry
 * per product option. onCreate shows the product at once, or, when it has no variant list,
 * requests it and lets onProduct swap in the reply's first product before show runs. show fills
 * the fixed parts and seeds selections. showOptions then redraws the chips, price and button from
 * selections on every tap. chosenVariant matches selections against each variant by position, and
 * addToCart sends that variant over the same messenger.
 */
package nornerio.android.app.activities;

import android.content.ComponentName;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nornerio.android.app.R;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;

/**
 * A product's page: its images, title, price (and the price before a discount), the values of its
 * options to choose from, its description, and a button that adds the chosen variant to the cart.
 * It shows the product it is started with ("TAG"); one opened from a banner carries only its id
 * and is loaded by it first. The values chosen at first are those of the first variant in stock;
 * the variant that has the chosen values gives the price, and when no variant has them the button
 * asks for another choice.
 */
public class ProductDetailsActivity extends AppBaseActivity {

    /**
     * This is replaced by the fetched product when the one started with has no variants.
     */
    private ProductModel product;
    /**
     * Indexed like the product's option list. It stays null until show runs, which addToCart
     * checks.
     */
    private String[] selections;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        // Replies with what 9 answer the add-to-cart request and carry only a text. Any other
        // reply is taken as the product fetch.
        if (message.what == 9)
            showMessage(message.getData().getString(getString(R.string.add)));
        else
            onProduct((ArrayList<ProductModel>) message.getData().getSerializable(getString(R.string.list)));
        return true;
    }));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        product = (ProductModel) getIntent().getSerializableExtra("TAG");
        setToolbarTitle(product.getTitle());
        findViewById(R.id.btn_add_to_cart).setOnClickListener(view -> addToCart());
        // A missing variant list marks a product that carries little more than its id. The full
        // product is requested and shown on reply, and the title above comes from the partial one.
        if (product.getVariantList() == null) {
            Bundle data = new Bundle();
            data.putString("ID", product.getProduct_id());
            sendRequest(18, data, messenger);
        } else {
            show();
        }
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }

    private void onProduct(ArrayList<ProductModel> products) {
        if (products == null || products.isEmpty()) {
            showMessage(getString(R.string.product_fetch_fail));
            return;
        }
        product = products.get(0);
        show();
    }

    private void show() {
        ((TextView) findViewById(R.id.product_details_title)).setText(Html.fromHtml(product.getTitle()));
        // The text is cut to its trimmed length, which drops the newlines Html.fromHtml leaves at
        // the end.
        Spanned description = Html.fromHtml(product.getDescription());
        ((TextView) findViewById(R.id.product_details_description)).setText(description.subSequence(0, TextUtils.getTrimmedLength(description)));
        LinearLayout images = (LinearLayout) findViewById(R.id.product_details_images);
        // Each image is a square of this size, cropped to fill it and laid out in a row with a
        // right margin.
        int size = (int) getResources().getDimension(R.dimen.home_page_item_height);
        for (ImageInfo info : product.getImageInfoList()) {
            ImageView image = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
            images.addView(image, params);
            Picasso.with(this).load(info.getSrc()).resize(size, size).centerCrop().into(image, null);
        }
        // If every variant is out of stock, the first one is the default, so the list must not be
        // empty.
        Variant first = product.getVariantList().get(0);
        for (Variant variant : product.getVariantList()) {
            if (!isOutOfStock(variant)) {
                first = variant;
                break;
            }
        }
        selections = new String[product.getOptionList().size()];
        // One value is seeded per option, by position. If the variant has fewer values, the
        // remaining entries stay null and match no chip.
        for (int i = 0; i < selections.length && i < first.getOptionList().size(); i++)
            selections[i] = first.getOptionList().get(i).getName();
        showOptions();
    }

    /** The options with the chosen values marked, and the price and stock of the variant they make. */
    private void showOptions() {
        LinearLayout container = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);
        // The whole option area is rebuilt on each tap, so no chip keeps a stale selected border.
        container.removeAllViews();
        ArrayList<ProductOptions> options = product.getOptionList();
        for (int i = 0; i < options.size(); i++) {
            ArrayList<String> values = options.get(i).getValues();
            // An option whose only value is the default title is hidden. Its entry in selections
            // was still seeded, so variant matching is unaffected.
            if (values.size() == 1 && values.get(0).equals(getString(R.string.default_title)))
                continue;
            View group = getLayoutInflater().inflate(R.layout.product_options_container, container, false);
            ((TextView) group.findViewById(R.id.action_product_details_option_1_TextView)).setText(options.get(i).getName());
            FlowLayout flowLayout = (FlowLayout) group.findViewById(R.id.action_product_details_option_1_FlowLayout);
            final int index = i;
            for (String value : values) {
                View chip = getLayoutInflater().inflate(R.layout.product_options_layout, flowLayout, false);
                ((TextView) chip.findViewById(R.id.product_options_textView)).setText(value);
                if (value.equals(selections[i]))
                    chip.setBackgroundResource(R.drawable.selected_rectangle_border);
                // A tap overwrites that option's choice and redraws everything, which also
                // recomputes the variant, price and button.
                chip.setOnClickListener(view -> {
                    selections[index] = value;
                    showOptions();
                });
                flowLayout.addView(chip);
            }
            container.addView(group);
        }
        // With no matching variant, the price is blank and the button stays enabled, so a tap
        // reaches addToCart's prompt.
        Variant variant = chosenVariant();
        TextView price = (TextView) findViewById(R.id.txt_price_discounted);
        TextView originalPrice = (TextView) findViewById(R.id.txt_price_mrp);
        price.setText(variant == null ? "" : utility.formatPrice(String.valueOf(variant.getPrice())));
        originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        originalPrice.setText(variant != null && variant.getOriginal_price() > variant.getPrice() ? utility.formatPrice(String.valueOf(variant.getOriginal_price())) : "");
        Button button = (Button) findViewById(R.id.btn_add_to_cart);
        boolean outOfStock = variant != null && isOutOfStock(variant);
        button.setEnabled(!outOfStock);
        button.setText(outOfStock ? R.string.out_of_stock : R.string.add_to_cart);
    }

    private boolean isOutOfStock(Variant variant) {
        // Stock counts only when the variant tracks quantity. An untracked variant is never out of
        // stock.
        return variant.isQuantityCheck() && variant.getQuantity() < 1;
    }

    /** The variant whose option values are the chosen ones, or null when there is none. */
    private Variant chosenVariant() {
        for (Variant variant : product.getVariantList()) {
            boolean match = true;
            for (int i = 0; i < selections.length; i++)
                match &= i < variant.getOptionList().size() && variant.getOptionList().get(i).getName().equals(selections[i]);
            if (match)
                return variant;
        }
        return null;
    }

    private void addToCart() {
        // selections is null while a fetched product is still loading, so a tap then only asks for
        // a choice.
        Variant variant = selections == null ? null : chosenVariant();
        if (variant == null) {
            showMessage(getString(R.string.select_varient));
            return;
        }
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(product);
        item.setQuantity(1);
        // The cart item records both the variant's position in the product's list and its id, with
        // quantity 1.
        item.setVariantIndex(product.getVariantList().indexOf(variant));
        item.setVariant_id(variant.getVariants_Id());
        Bundle data = new Bundle();
        data.putString("TAG", getString(R.string.add));
        data.putSerializable(getString(R.string.cart_item), item);
        sendRequest(9, data, messenger);
    }
}
