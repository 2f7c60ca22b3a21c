/*
 * Process-wide holder of the app settings that builds small payloads from them. It makes a JSON
 * object with the app's id and name, and ProductModel objects made from a category or a banner for
 * the product screen. The single instance is created on the first getInstance call and loads
 * AppConfig once, so later calls return the settings read at that time.
 */
package nornerio.android.app.helpers;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.AppConfig;

/**
 * The app's details that a feature screen is started with, and the product a category or banner
 * link points at (its id, title and image), for the product screen to load.
 */
public class AppDetails {
    private static AppDetails instance;
    private final AppConfig settings;

    private AppDetails(Context context) {
        settings = AppConfig.load(context);
    }

    public static synchronized AppDetails getInstance(Context context) {
        if (instance == null) {
            // Passes the application context rather than the caller's, since the instance outlives
            // any one activity.
            instance = new AppDetails(context.getApplicationContext());
        }
        return instance;
    }

    public JSONObject getAppDetails() throws JSONException {
        JSONObject details = new JSONObject();
        details.put("app_id", settings.getApp_id());
        details.put("name", settings.getName());
        return details;
    }

    public ProductModel buildDetails(CategoryModel category) {
        // The category's id and name become the product id and title; no image is set, unlike the
        // banner version below.
        ProductModel product = new ProductModel();
        product.setProduct_id(category.getCategory_id());
        product.setTitle(category.getCategory_name());
        return product;
    }

    public ProductModel getProductFromBanner(BannerModel banner) {
        ProductModel product = new ProductModel();
        product.setProduct_id(banner.getBanner_id());
        product.setTitle(banner.getBanner_name());
        product.setImageInfo(banner.getImageInfo());
        return product;
    }
}
