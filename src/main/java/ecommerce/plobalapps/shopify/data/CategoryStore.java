/*
 * Turns the shop's product JSON into ProductModel objects, with their images, options and
 * variants, and files menu and banner links under a category's tags. getProducts drives the
 * parsing: it resolves the out-of-stock setting for the source screen through Utility, then lets
 * toProduct build each product or reject it on its tags. Stock is worked out per variant and
 * rolled up into the product's flag before the model is serialised into its own JSON field.
 */
package ecommerce.plobalapps.shopify.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.Variant;

/**
 * Resolves menu and banner links onto category models and turns the shop's product JSON into
 * product models.
 */
public class CategoryStore {

    private Context context;
    private Utility utility;

    public CategoryStore(Context context) {
        this.context = context;
        utility = Utility.getInstance(context);
    }

    /**
     * A link to one of the shop's collections or products is kept as its path on the shop (the
     * categories_url the product listing takes); any other page becomes an absolute address.
     */
    public void applyLink(CategoryModel category, String url) {
        // An empty or null link leaves the category unchanged.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String path = url;
        Uri uri = Uri.parse(url);
        // Only a link whose authority equals the shop domain, ignoring case, is cut down to its
        // path; a link on another host keeps its whole text.
        if (utility.getShop_url().equalsIgnoreCase(uri.getEncodedAuthority())) {
            path = uri.getEncodedPath();
        }
        // A shop link, or a relative one with these prefixes, is stored as a bare path. Other
        // paths starting with / are rebuilt on the shop domain over http, so a shop page link
        // loses its own scheme.
        if (path.startsWith("/collections/") || path.startsWith("/products/")) {
            category.setTags(path);
        } else if (path.startsWith("/")) {
            category.setTags("http://" + utility.getShop_url() + path);
        } else {
            category.setTags(url);
        }
    }

    public static long getDateDiff(Date from, Date to, TimeUnit unit) {
        // TimeUnit.convert truncates, so 36 hours in DAYS gives 1, and a to before from gives a
        // negative count.
        return unit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * The product listing of a category answers in the same {"products": [...]} form.
     */
    public ArrayList<ProductModel> getProducts(String body) {
        return getProducts("", null, body);
    }

    /**
     * Parses {"products": [...]}. A product is left out when its tags do not hold every filter
     * (tags compared lowercased with spaces as hyphens), or when it is out of stock and the source
     * screen's setting hides such products.
     */
    public ArrayList<ProductModel> getProducts(String sourceScreen, ArrayList<String> filters, String json) {
        ArrayList<ProductModel> products = new ArrayList<>();
        try {
            // Resolved once per call, before parsing, and applied to every product.
            boolean showOutOfStock = showOutOfStock(sourceScreen);
            JSONArray array = new JSONObject(json).getJSONArray("products");
            for (int i = 0; i < array.length(); i++) {
                ProductModel product = toProduct(array.getJSONObject(i), filters);
                // toProduct returns null for a product that fails the tag filter; stock hiding is
                // applied here, after it.
                if (product != null && (showOutOfStock || !product.isOutOfStock())) {
                    products.add(product);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    private boolean showOutOfStock(String sourceScreen) {
        // Each row pairs a source-screen name with the settings key for that screen. Names are
        // compared, ignoring case, against the resolved strings.
        int[][] keys = {{StringResources.source_screen_home, StringResources.show_out_of_stock_products_home},
                {StringResources.source_screen_search, StringResources.show_out_of_stock_products_search},
                {StringResources.source_screen_plp, StringResources.show_out_of_stock_products_plp},
                {StringResources.source_screen_account, StringResources.show_out_of_stock_products_account}};
        for (int[] key : keys) {
            if (context.getString(key[0]).equalsIgnoreCase(sourceScreen)) {
                return utility.showOutOfStockProducts(context.getString(key[1]));
            }
        }
        // A screen that matches no row shows out-of-stock products.
        return true;
    }

    private ProductModel toProduct(JSONObject object, ArrayList<String> filters) throws Exception {
        String tags = object.optString("tags");
        // A null filter list skips filtering; an empty one lets every product through.
        if (filters != null) {
            ArrayList<String> productTags = new ArrayList<>();
            for (String tag : tags.split(",")) {
                // Tags "Summer Sale, New" become summer-sale and new. Filters are only lowercased,
                // so a filter "summer sale" with a space never matches.
                productTags.add(tag.trim().toLowerCase().replace(" ", "-"));
            }
            for (String filter : filters) {
                if (!productTags.contains(filter.toLowerCase())) {
                    return null;
                }
            }
        }
        ProductModel product = new ProductModel();
        product.setProduct_id(object.getString("id"));
        product.setTitle(object.optString("title"));
        product.setDescription(object.optString("body_html"));
        product.setVendor(object.optString("vendor"));
        product.setProductHandle(object.optString("handle"));
        product.setProductURL("http://" + utility.getShop_url() + "/products/" + object.optString("handle"));
        product.setCreated_at(object.optString("created_at"));
        product.setUpdated_at(object.optString("updated_at"));
        product.setPublished_at(object.optString("published_at"));
        product.setTags(tags);

        ArrayList<ImageInfo> images = new ArrayList<>();
        JSONArray imageArray = object.optJSONArray("images");
        for (int i = 0; imageArray != null && i < imageArray.length(); i++) {
            ImageInfo image = new ImageInfo();
            image.setImageId(imageArray.getJSONObject(i).optString("id"));
            image.setSrc(imageArray.getJSONObject(i).optString("src"));
            images.add(image);
        }
        product.setImageInfoList(images);
        if (images.size() > 0) {
            product.setImageInfo(images.get(0));
        }

        ArrayList<ProductOptions> options = new ArrayList<>();
        JSONArray optionArray = object.optJSONArray("options");
        for (int i = 0; optionArray != null && i < optionArray.length(); i++) {
            JSONObject option = optionArray.getJSONObject(i);
            ProductOptions productOptions = new ProductOptions();
            productOptions.setOptions_id(option.optString("id"));
            productOptions.setName(option.optString("name"));
            productOptions.setPosition(i);
            ArrayList<String> values = new ArrayList<>();
            JSONArray valueArray = option.optJSONArray("values");
            for (int j = 0; valueArray != null && j < valueArray.length(); j++) {
                values.add(valueArray.getString(j));
            }
            productOptions.setValues(values);
            options.add(productOptions);
        }
        product.setOptionList(options);

        // A variant is out of stock when the shop tracks and enforces its stock and none is left.
        ArrayList<Variant> variants = new ArrayList<>();
        // Starts true and turns false at the first sellable variant, so a product with no variants
        // counts as out of stock.
        boolean isOutOfStock = true;
        // Required, unlike the other arrays: a missing variants array throws.
        JSONArray variantArray = object.getJSONArray("variants");
        for (int i = 0; i < variantArray.length(); i++) {
            JSONObject item = variantArray.getJSONObject(i);
            Variant variant = new Variant();
            variant.setVariants_Id(item.getString("id"));
            variant.setProduct_id(product.getProduct_id());
            variant.setTitle(item.optString("title"));
            variant.setSku(item.optString("sku"));
            variant.setBarcode(item.optString("barcode"));
            variant.setPosition(i);
            variant.setWeight((float) item.optDouble("weight", 0));
            variant.setWeight_unit(item.optString("weight_unit"));
            float price = (float) item.optDouble("price", 0);
            float originalPrice = (float) item.optDouble("compare_at_price", 0);
            variant.setPrice(price);
            variant.setOriginal_price(originalPrice);
            if (originalPrice != 0) {
                // Stored as a percentage of the compare-at price: compare_at 50 and price 40 give
                // (50 - 40) * 100 / 50 = 20. Without a compare-at price the discount is not set.
                variant.setTotal_discount((originalPrice - price) * 100 / originalPrice);
            }
            variant.setQuantityCheck("shopify".equals(item.optString("inventory_management"))
                    && !"continue".equals(item.optString("inventory_policy")));
            variant.setQuantity(item.optInt("inventory_quantity"));
            // A variant is sellable when its stock is not checked or at least one unit is left; a
            // missing inventory_quantity reads as 0.
            if (!variant.isQuantityCheck() || variant.getQuantity() > 0) {
                isOutOfStock = false;
            }
            ArrayList<ProductOptions> values = new ArrayList<>();
            for (int j = 1; j <= 3; j++) {
                // isNull is true for both a missing key and JSON null, so only the option1 to
                // option3 values that are present are kept, each at position j - 1.
                if (!item.isNull("option" + j)) {
                    ProductOptions value = new ProductOptions();
                    value.setName(item.getString("option" + j));
                    value.setPosition(j - 1);
                    values.add(value);
                }
            }
            variant.setOptionList(values);
            variants.add(variant);
        }
        product.setVariantList(variants);
        product.setIsOutOfStock(isOutOfStock);
        // Serialised last, so the stored JSON includes the variants and the out-of-stock flag set
        // just above.
        product.setJsonObject(new Gson().toJson(product));
        return product;
    }
}
