/*
 * Wraps two SharedPreferences files behind one shared instance. One file, named after the package,
 * holds shop settings, cached responses and the shop object's fields; the user file holds the
 * logged-in customer's details and token. getInstance must be called first, and its constructor
 * seeds the settings file from the loaded properties. getURL builds request addresses from the
 * stored shop domain and proxy URL. Login state is judged only from the stored customer token, and
 * logoutLocally wipes the whole user file.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;

import ecommerce.plobalapps.shopify.data.CategoryStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.AppConfig;

/**
 * The shop's settings and credentials and the logged-in customer, kept in SharedPreferences. The
 * settings are those AppConfig read from assets/settings.properties, stored under the
 * LibConstants.MESSAGES keys; the customer lives in the "user_basic_details" file that SDKUtility
 * also reads.
 */
public class Utility {

    private static final String USER_DETAILS = "user_basic_details";
    private static Utility instance;
    private Context application;
    private SharedPreferences settings;
    private SharedPreferences user;

    private Utility(Context context) {
        application = context;
        // Settings go in a file named after the package; the properties, the cached responses and
        // the shop_ fields all share this one file.
        settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        user = context.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
        Properties properties = AppConfig.load(context).values;
        SharedPreferences.Editor editor = settings.edit();
        // Every property is written on each construction, overwriting any stored value under the
        // same key. commit writes synchronously, before the instance is handed out.
        for (String key : properties.stringPropertyNames()) {
            editor.putString(key, properties.getProperty(key));
        }
        editor.commit();
    }

    /**
     * One instance per application.
     */
    public static synchronized Utility getInstance(Context context) {
        // A new instance is built when none exists or when the caller's application context is a
        // different object. Only the application context is kept, so no activity is retained.
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new Utility(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Admin paths go on the shop domain, the ?func= requests on the maker's endpoint. The result
     * ends like the LibConstants value, so callers can append to it.
     */
    public String getURL(int requestType) {
        String shop = "http://" + getShop_url();
        String proxy = settings.getString(LibConstants.MESSAGES.proxy_url, "");
        switch (requestType) {
            case LibConstants.REQUEST_TYPE.SMART_COLLECTION_REQUEST:
                return shop + LibConstants.URL.SMART_COLLECTION_URL;
            case LibConstants.REQUEST_TYPE.PRODUCT_REQUEST:
                return shop + LibConstants.URL.PRODUCT_URL;
            case LibConstants.REQUEST_TYPE.ORDER_REQUEST:
                return shop + LibConstants.URL.ORDER_URL;
            case LibConstants.REQUEST_TYPE.TRANSACTION_REQUEST:
                return shop + LibConstants.URL.TRANSACTION_URL;
            case LibConstants.REQUEST_TYPE.CUSTOM_COLLECTION_REQUEST:
                return shop + LibConstants.URL.CUSTOM_COLLECTION_URL;
            case LibConstants.REQUEST_TYPE.SHOP_JSON_REQUEST:
                return shop + LibConstants.URL.SHOP_JSON_URL;
            case LibConstants.REQUEST_TYPE.ALL_PRODUCT_REQUEST:
            // Both request types read the same all-products path.
            case LibConstants.REQUEST_TYPE.CART_OUTOFSTOCK_REQUEST:
                return shop + LibConstants.URL.PRODUCT_ALL_URL;
            case LibConstants.REQUEST_TYPE.POLICIES_REQUEST:
                return shop + LibConstants.URL.POLICIES_URL;
            case LibConstants.REQUEST_TYPE.GET_COUNTRY_LIST_REQUEST:
                return shop + LibConstants.URL.COUNTRY_LIST_URL;
            case LibConstants.REQUEST_TYPE.ALL_CATEGORY_REQUEST:
                return proxy + LibConstants.URL.ALL_CATEGORY_URL;
            case LibConstants.REQUEST_TYPE.CATEGORY_SUBCATEGORY_PRODUCTS_REQUEST:
                return proxy + LibConstants.URL.CATEGORY_SUBCATEGORY_PRODUCTS_URL;
            case LibConstants.REQUEST_TYPE.HOME_PAGE_BANNERS_REQUEST:
                return proxy + LibConstants.URL.HOME_PAGE_BANNERS_URL;
            case LibConstants.REQUEST_TYPE.PAGES_REQUEST:
                return proxy + LibConstants.URL.PAGES_URL;
            case LibConstants.REQUEST_TYPE.CUSTOMER_ACCOUNT_SETTINGS:
                return proxy + LibConstants.URL.CUSTOMER_ACCOUNT_SETTINGS_URL;
            case LibConstants.REQUEST_TYPE.PAYMENT_OPTIONS_REQUEST:
                return proxy + LibConstants.URL.PAYMENT_OPTIONS_URL;
            // Unknown request types give null, so callers must check before appending.
            default:
                return null;
        }
    }

    public String getApp_api_key() {
        return settings.getString(LibConstants.MESSAGES.app_api_key, "");
    }

    public String getApp_token() {
        return settings.getString(LibConstants.MESSAGES.app_token, "");
    }

    public String get_Sdk_api_key() {
        return settings.getString(LibConstants.MESSAGES.sdk_api_key, "");
    }

    public String get_Sdk_App_ID() {
        return settings.getString(LibConstants.MESSAGES.sdk_app_id, "");
    }

    /**
     * The shop domain without a scheme.
     */
    public String getShop_url() {
        // Callers that build links, such as CategoryStore's product URLs, add the scheme
        // themselves.
        return settings.getString(LibConstants.MESSAGES.shop_domain, "");
    }

    /**
     * A key absent from the settings means show.
     */
    public boolean showOutOfStockProducts(String settingKey) {
        // CategoryStore passes the per-screen key here; with nothing stored, every screen shows
        // out-of-stock products.
        return settings.getBoolean(settingKey, true);
    }

    public void storeCustomerAccountSettings(String customerAccount) {
        settings.edit().putString("customer_account", customerAccount).commit();
    }

    public String getCustomerAccountSettings() {
        return settings.getString("customer_account", "");
    }

    public void setAllCountriesResponse(String response) {
        settings.edit().putString("all_countries", response).commit();
    }

    public String getAllCountriesResponse() {
        return settings.getString("all_countries", "");
    }

    /**
     * Keeps each plain field of the shop object, e.g. currency and money_format, under
     * "shop_" plus its name.
     */
    public void initShopData(String shopJson) {
        try {
            // Malformed JSON or a missing shop object throws before commit, so nothing is stored
            // and the exception is only printed.
            JSONObject shop = new JSONObject(shopJson).getJSONObject("shop");
            SharedPreferences.Editor editor = settings.edit();
            Iterator<String> keys = shop.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString stores every value as text, numbers and booleans included, and the
                // editor is committed once after the loop.
                editor.putString("shop_" + key, shop.optString(key));
            }
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean IsUserLoggedIn() {
        // Only the token decides login; the other stored details are not looked at here.
        return !TextUtils.isEmpty(user.getString("CUSTOMERTOKEN", ""));
    }

    public void storeUserDetails(long id, Date createdAt, String email, String firstName, String lastName,
                                 CustomerToken token, Customer customer) {
        Gson gson = new Gson();
        // A null createdAt is kept as an empty string, otherwise as epoch milliseconds. The token
        // and the customer are kept as Gson JSON so that they can be read back into objects.
        user.edit().putString("ID", String.valueOf(id))
                .putString("CREATED_AT", createdAt == null ? "" : String.valueOf(createdAt.getTime()))
                .putString("EMAIL", email)
                .putString("FIRSTNAME", firstName)
                .putString("LASTNAME", lastName)
                .putString("CUSTOMERTOKEN", gson.toJson(token))
                .putString("CUSTOMEROBJECT", gson.toJson(customer))
                .commit();
    }

    public void storeUserDetailsByKeyValuePair(String key, String value) {
        user.edit().putString(key, value).commit();
    }

    /**
     * Keys that are absent read as an empty string.
     */
    public String getUserDetailsByKey(String key) {
        return user.getString(key, "");
    }

    /**
     * The token is renewed once the days left fall to half of what it has left now.
     */
    public void storeRenewDays(CustomerToken token) {
        // getDateDiff truncates, so a token expiring in 9 days and some hours stores 9 / 2 = 4. A
        // token that has already expired gives a negative count.
        long days = CategoryStore.getDateDiff(Calendar.getInstance().getTime(), token.getExpiresAt(), TimeUnit.DAYS);
        storeUserDetailsByKeyValuePair("renew_days", String.valueOf(days / 2));
    }

    public void logoutLocally() {
        // Clears every key of the user file, renew_days and the customer object included, which
        // also makes IsUserLoggedIn false.
        user.edit().clear().commit();
    }

    /**
     * Orders the products as their ids are listed in the comma separated string; products whose id
     * is not listed are left out.
     */
    public static ArrayList<ProductModel> sortProductsByIds(String commaSeparatedIds, ArrayList<ProductModel> products) {
        ArrayList<ProductModel> sorted = new ArrayList<>();
        // The order comes from the id list: ids "3, 1" over products 1, 2, 3 give 3 then 1. Spaces
        // around ids are trimmed. The inner break keeps only the first product matching each id,
        // and an id listed twice adds its product twice.
        for (String id : commaSeparatedIds.split(",")) {
            for (ProductModel product : products) {
                if (product.getProduct_id().equals(id.trim())) {
                    sorted.add(product);
                    break;
                }
            }
        }
        return sorted;
    }
}
