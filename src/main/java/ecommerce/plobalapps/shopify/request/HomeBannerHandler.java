/*
 * Fetches the home-screen banner and promo lists with one HTTP GET, turns each JSON array into
 * BannerModel objects, stores them in CategoryCache and reports to the caller's Messenger with
 * message code 2 for banners and 3 for promos. requestBanners starts the request, and the
 * onSuccess and onFailure overrides handle its outcome. onSuccess runs parseResponse first, which
 * sets the bannersEmpty and promosEmpty flags that onSuccess then reads to choose between a
 * success message and a fallback collections fetch. The two show preferences read in the
 * constructor gate every branch: a hidden section always gets a message with REQUEST_STATUS and
 * SHOW both false.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.AppResources;
import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.data.CategoryStore;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ImageInfo;

/**
 * Class for parsing response from fetch promo images web service
 */
public class HomeBannerHandler extends ResponseHandler {
    private int messageType;
    private Messenger messenger = null;
    private Context context = null;
    private CategoryStore dataStore;
    /**
     * Set to true only by parseResponse, when an enabled list comes out empty or parsing throws;
     * nothing resets them, so a second response on the same instance would still see earlier true
     * values.
     */
    private boolean bannersEmpty = false;
    private boolean promosEmpty = false;
    /**
     * Both show flags are read once in the constructor and default to true when the preference has
     * never been stored.
     */
    boolean showPromo = false;
    boolean showBanner = false;
    private Utility utility;

    /**
     * Constructor
     *
     * @param code - Code of message
     * @param m    - Messenger for responding
     * @param ctx  - Application context
     */
    public HomeBannerHandler(int code, Messenger m, Context ctx) {
        messageType = code;
        messenger = m;
        context = ctx;

        utility = Utility.getInstance(context);
        dataStore = new CategoryStore(context);

        // The preferences file is named after the package name; parseResponse reads the banner and
        // promo limits from the same file.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        showPromo = prefs.getBoolean(context.getString(AppResources.StringResources.tag_show_promo_images_on_home), true);
        showBanner = prefs.getBoolean(context.getString(AppResources.StringResources.tag_show_banner_images_on_home), true);

    }


    /**
     * Function for requesting promo image list
     */
    public void requestBanners() {
        HttpRequest shopifyRequest = new HttpRequest(this);
        // Preview builds add app=preview to the query; both branches append the version string to
        // whatever getURL(19) returns.
        if (AppConfig.settings.is_preview_app()) {
            shopifyRequest.get(utility.getURL(19) + "&app=preview&"+context.getString(StringResources.version_liquid));
        } else {
            shopifyRequest.get(utility.getURL(19) + "&"+context.getString(StringResources.version_liquid));
        }
    }


    // returned in case of failure
    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        DebugLog.log("shopify", "Failed to get promo image");
        // Banners and promos are handled independently, so one failure yields two outcomes. An
        // enabled section falls back to a collections fetch (CollectionsRequest with code 2,
        // CollectionsHandler with code 3), while a disabled one gets a message with both flags
        // false.
        if (showBanner) {
            CollectionsRequest request = new CollectionsRequest(2, messenger, context);
            request.fetchCollections();
        } else {
            Bundle b = new Bundle();
            b.putBoolean("REQUEST_STATUS", false);
            b.putBoolean("SHOW", false);
            Message mMessage = Message.obtain(null, 2);
            mMessage.setData(b);
            try {
                messenger.send(mMessage);
            } catch (RemoteException e) {
                new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
            }
        }

        if (showPromo) {
            CollectionsHandler request = new CollectionsHandler(3, messenger, context);
            request.fetchCollections();
        } else {
            Bundle b = new Bundle();
            b.putBoolean("REQUEST_STATUS", false);
            b.putBoolean("SHOW", false);
            Message mMessage = Message.obtain(null, 3);
            mMessage.setData(b);
            try {
                messenger.send(mMessage);
            } catch (RemoteException e) {
                new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
            }
        }
    }

    // returned in case of successful completion
    @Override
    public void onSuccess(int i, Header[] headers, byte[] bytes) {
        try {
            // Decodes the body with the platform default charset.
            String response = (new String(bytes));
            // Must run before the checks below because it sets bannersEmpty and promosEmpty.
            parseResponse(response);
            if (showBanner) {
                // The message carries only REQUEST_STATUS true; the banners themselves are already
                // in CategoryCache.
                if (!bannersEmpty) {
                    Message mMessage = Message.obtain(null, 2);
                    Bundle b = new Bundle();
                    b.putBoolean("REQUEST_STATUS", true);
                    mMessage.setData(b);
                    messenger.send(mMessage);
                } else {
                    // An empty or unparsable banner list falls back to fetching collections under
                    // the same code 2.
                    CollectionsRequest request = new CollectionsRequest(2, messenger, context);
                    request.fetchCollections();

                }
            } else {
                Message mMessage = Message.obtain(null, 2);
                Bundle b = new Bundle();
                b.putBoolean("REQUEST_STATUS", false);
                b.putBoolean("SHOW", false);
                mMessage.setData(b);
                messenger.send(mMessage);

            }

            if (showPromo) {
                if (!promosEmpty) {
                    Message mMessage = Message.obtain(null, 3);
                    Bundle b = new Bundle();
                    b.putBoolean("REQUEST_STATUS", true);
                    mMessage.setData(b);
                    messenger.send(mMessage);
                } else {
                    CollectionsHandler request = new CollectionsHandler(3, messenger, context);
                    request.fetchCollections();
                }
            } else {
                Message mMessage = Message.obtain(null, 3);
                Bundle b = new Bundle();
                b.putBoolean("REQUEST_STATUS", false);
                b.putBoolean("SHOW", false);
                mMessage.setData(b);
                messenger.send(mMessage);

            }

        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }


    /**
     * Function for parsing response
     *
     * @param response - Response of promo image list web service
     */
    private void parseResponse(String response) {
        // Runs before parsing, so the cache is reset even when the response turns out to be
        // unparsable.
        CategoryCache.reset(context);


        try {

            ArrayList<BannerModel> bannerModels = null;
            ArrayList<BannerModel> promoModels = null;

            JSONObject jsonObject = new JSONObject(response);
            // Both keys are required even when a section is hidden: if either is missing,
            // getJSONArray throws and the catch below marks every enabled section empty.
            JSONArray bannersArray = jsonObject.getJSONArray("banners");
            JSONArray promoArray = jsonObject.getJSONArray("promo_banners");
            if (showBanner) {
                bannerModels = toBannerModels(bannersArray);

                if (bannerModels.size() > 0) {
                    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                    // -1 means the preference is unset and no cap applies. With a limit of 3 and 5
                    // models, the first 3 are cached; with a limit of 5 and 3 models, all 3 are
                    // kept. A limit of 0 caches an empty list while bannersEmpty stays false.
                    int limit = prefs.getInt(context.getString(StringResources.tag_banner_limit), -1);
                    int size = bannerModels.size();
                    if (limit == -1) {
                        CategoryCache.setBanners(bannerModels);
                    } else {
                        if (size > limit) {
                            ArrayList<BannerModel> limitedbnnerModels = new ArrayList<>();
                            // Keeps models in array order, with entries dropped by toBannerModels
                            // already removed.
                            for (int i = 0; i < limit; i++) {
                                limitedbnnerModels.add(i, bannerModels.get(i));
                            }
                            CategoryCache.setBanners(limitedbnnerModels);
                        } else {
                            CategoryCache.setBanners(bannerModels);
                        }
                    }
                } else {
                    bannersEmpty = true;
                }
            }

            if (showPromo) {
                promoModels = toBannerModels(promoArray);
                if (promoModels.size() > 0) {
                    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                    // Applies the same capping rule to promos, using their own limit preference.
                    int limit = prefs.getInt(context.getString(StringResources.tag_promo_limit), -1);
                    int size = promoModels.size();
                    if (limit == -1) {
                        CategoryCache.setPromoBanners(promoModels);
                    } else {
                        if (size > limit) {
                            ArrayList<BannerModel> limitedbnnerModels = new ArrayList<>();
                            for (int i = 0; i < limit; i++) {
                                limitedbnnerModels.add(i, promoModels.get(i));
                            }
                            CategoryCache.setPromoBanners(limitedbnnerModels);
                        } else {
                            CategoryCache.setPromoBanners(promoModels);
                        }
                    }

                } else {
                    promosEmpty = true;
                }
            }

        } catch (Exception je) {
            je.printStackTrace();
            if (showPromo) {
                promosEmpty = true;
            }
            if (showBanner) {
                bannersEmpty = true;
            }

        }
    }

    /**
     * Function for converting an array of JSONObjects to an arraylist of BannerModels
     *
     * @param array - Array to be processed
     * @return ArrayList of models
     */
    ArrayList<BannerModel> toBannerModels(JSONArray array) {
        // Walks the array in order and builds one BannerModel plus a linked CategoryModel per
        // usable entry. Fields that are missing or JSON null become empty strings, since isNull is
        // true in both cases.
        ArrayList<BannerModel> bannerModels = new ArrayList<BannerModel>();
        try {
            for (int i = 0; i < array.length(); i++) {
                CategoryModel categoryModel = new CategoryModel();
                JSONObject object = array.getJSONObject(i);
                String id = null, title = null, url = null, image = null, type_of_link = null, created = null, sort_order = "";
                if (!object.isNull("id")) {
                    id = object.getString("id");
                } else {
                    id = "";
                }
                if (!object.isNull("published_at")) {
                    created = object.getString("published_at");
                } else {
                    created = "";
                }
                if (!object.isNull("title")) {
                    title = object.getString("title");
                } else {
                    title = "";
                }
                if (!object.isNull("url")) {
                    url = object.getString("url");
                } else {

                    url = "";
                }
                if (!object.isNull("type")) {
                    type_of_link = object.getString("type");
                } else {
                    type_of_link = "";
                }
                if (!object.isNull("image")) {
                    image = object.getString("image");
                } else {
                    image = "";
                }
                if (!object.isNull("sort_order")) {
                    sort_order = object.getString("sort_order");
                }

                // Entries without an image are dropped entirely.
                if (!TextUtils.isEmpty(image)) {
                    BannerModel bannerModel = new BannerModel();
                    // collection_link maps to category, product_link to product, and page_link,
                    // http_link and blog_link to webview. all_products and no_link are matched
                    // against resource strings. Any other type leaves the banner type null, and
                    // the entry is skipped below.
                    if (type_of_link.equalsIgnoreCase("collection_link")) {
                        bannerModel.setType_of_banner(context.getString(AppResources.StringResources.category));
                    } else if (type_of_link.equalsIgnoreCase("product_link")) {
                        bannerModel.setType_of_banner(context.getString(AppResources.StringResources.product));
                    } else if (type_of_link.equalsIgnoreCase("page_link")) {
                        bannerModel.setType_of_banner(context.getString(AppResources.StringResources.webview));
                    } else if (type_of_link.equalsIgnoreCase("http_link")) {
                        bannerModel.setType_of_banner(context.getString(StringResources.webview));
                    } else if (type_of_link.equalsIgnoreCase("blog_link")) {
                        bannerModel.setType_of_banner(context.getString(StringResources.webview));
                    } else if (type_of_link.equalsIgnoreCase(context.getString(StringResources.all_products))) {
                        bannerModel.setType_of_banner(context.getString(StringResources.all_products));
                    } else if (type_of_link.equalsIgnoreCase(context.getString(StringResources.no_link))) {
                        bannerModel.setType_of_banner(context.getString(StringResources.no_link));
                    }

                    // An entry is kept only if it has a published_at value, or its type is
                    // http_link, blog_link or the all_products string. For example, a page_link or
                    // no_link entry with no published_at is dropped.
                    boolean isLinkedWithCollection = false;
                    if (!TextUtils.isEmpty(created)) {
                        isLinkedWithCollection = true;
                    } else if (type_of_link.equalsIgnoreCase("http_link") || type_of_link.equalsIgnoreCase("blog_link") || type_of_link.equalsIgnoreCase(context.getString(StringResources.all_products))) {
                        isLinkedWithCollection = true;
                    }
                    if (bannerModel.getType_of_banner() == null
                            || !isLinkedWithCollection) {
                        continue;
                    }
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.setSrc(image);
                    // The same ImageInfo instance is shared by the category model and the banner
                    // model.
                    categoryModel.setImageInfo(imageInfo);
                    bannerModel.setImageInfo(imageInfo);
                    bannerModel.setBanner_id(id);
                    bannerModel.setParent_id(id);
                    bannerModel.setBanner_name(title);
                    bannerModel.setIsAvailable(true);
                    // Position is the index in the source array, not in the result, so dropped
                    // entries leave gaps; if entry 1 is skipped, positions run 0, 2.
                    bannerModel.setPosition(i);
                    bannerModel.setPublished_at(created);
                    // A relative url is prefixed with the shop url, e.g. "/collections/x" becomes
                    // the shop url followed by "/collections/x". The raw, unprefixed url is what
                    // gets passed to applyLink.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        bannerModel.setBanner_url(url);
                    } else {
                        bannerModel.setBanner_url(utility.getShop_url() + url);
                    }
                    // The category model mirrors the banner's id, title and date, and applyLink
                    // receives the raw url, not the prefixed one.
                    categoryModel.setCategory_id(id);
                    categoryModel.setCategory_name(title);
                    categoryModel.setIsAvailable(true);
                    categoryModel.setPosition(i);
                    categoryModel.setPublished_at(created);
                    categoryModel.setSortOrder(sort_order);
                    dataStore.applyLink(categoryModel, url);
                    bannerModel.setCategoryModel(categoryModel);
                    bannerModels.add(bannerModel);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
        return bannerModels;

    }

}
