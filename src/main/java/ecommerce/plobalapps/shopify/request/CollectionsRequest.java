/*
 * Fetches smart collections with an authenticated GET, turns each usable one into a BannerModel
 * that holds a CategoryModel, and stores the list in CategoryCache. fetchCollections starts the
 * request, and HttpRequest calls back onSuccess or onFailure on this object. onSuccess hands the
 * body to CollectionsParser.storeCollections and sends a Message with the constructor's
 * requestCode and REQUEST_STATUS set to the parser's result. onFailure sends the same code with
 * REQUEST_STATUS false. The stored list is cut to a banner limit read from the app's
 * SharedPreferences.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;

/**
 * Make a http based request to get the smart collection from shopify.
 */
public class CollectionsRequest extends ResponseHandler {
    private Messenger messenger = null;
    private Context context = null;
    private boolean loaded = false;
    /**
     * Used as Message.what for both the success and the failure reply, so the receiver can match
     * the answer to this request.
     */
    private int requestCode;
    private Utility utility;

    public CollectionsRequest(int id, Messenger messenger, Context context) {
        this.requestCode = id;
        this.messenger = messenger;
        this.context = context;
        utility = Utility.getInstance(context);
    }

    public void fetchCollections() {
        HttpRequest urlRequest = new HttpRequest(CollectionsRequest.this);
        urlRequest.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        urlRequest.get(utility.getURL(1));
    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        DebugLog.log("shopify", "Failed to get the smart collection");
        Message message = Message.obtain(null, requestCode);
        Bundle bundle = new Bundle();
        bundle.putBoolean("REQUEST_STATUS", false);
        message.setData(bundle);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            final String response = new String(responseBody);
            CollectionsParser collectionsParser = new CollectionsParser(response);
            // stored is false only when the body is not JSON, has no smart_collections array or
            // has an entry that is not an object. If anything in this block throws, for example on
            // a null body, no message is sent at all.
            boolean stored = collectionsParser.storeCollections();
            Message message = Message.obtain(null, requestCode);
            Bundle bundle = new Bundle();
            bundle.putBoolean("REQUEST_STATUS", stored);

            message.setData(bundle);
            messenger.send(message);

        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Turns the smart_collections array into BannerModel entries and writes them to CategoryCache.
     * A body without that array leaves the cache as it was.
     */
    class CollectionsParser extends StringHolder {
        String json = null;

        CollectionsParser(String json) {
            super(json);
            this.json = json;
        }

        public boolean storeCollections() {

            String description = "";
            String id = "";
            String published_at = "";
            String title = "";
            String updated_at = "";
            String imageSrc = "";
            String imageCreationTime = "";
            String sortOrder = "";

            ArrayList<BannerModel> bannerModelList = new ArrayList<BannerModel>();
            // The cache must be initialised before setBanners runs at the end of this method.
            CategoryCache.init(context);
            try {
                JSONObject jsonObj = new JSONObject(json);
                JSONArray category = jsonObj.getJSONArray("smart_collections");
                // Only the outer catch can end the loop, so an entry that is not an object aborts
                // the whole list and returns false before the cache is touched.
                for (int i = 0; i < category.length(); i++) {
                    CategoryModel categoryModel = new CategoryModel();
                    BannerModel bannerModel = new BannerModel();
                    JSONObject categoryObject = category.getJSONObject(i);
                    // isNull is true both for a missing key and for a JSON null, so either case
                    // becomes an empty string.
                    description = !categoryObject.isNull("body_html") ? categoryObject.getString("body_html") : "";
                    id = !categoryObject.isNull("id") ? categoryObject.getString("id") : "";
                    published_at = !categoryObject.isNull("published_at") ? categoryObject.getString("published_at") : "";
                    title = !categoryObject.isNull("title") ? categoryObject.getString("title") : "";
                    updated_at = !categoryObject.isNull("updated_at") ? categoryObject.getString("updated_at") : "";
                    sortOrder = !categoryObject.isNull("sort_order") ? categoryObject.getString("sort_order") : "";
                    // An error while reading one collection's image or filling its models is
                    // reported, only that collection is dropped, and the loop goes on with the
                    // next one.
                    try {
                        ImageInfo imageInfo = new ImageInfo();
                        // A collection without an image key is skipped entirely, because its
                        // models are filled and added only inside this branch.
                        if (categoryObject.has("image")) {
                            JSONObject image_Object = categoryObject.getJSONObject("image");
                            imageCreationTime = !image_Object.isNull("created_at") ? image_Object.getString("created_at") : "";
                            imageSrc = !image_Object.isNull("src") ? image_Object.getString("src") : "";

                            imageInfo.setCreated_at(imageCreationTime);
                            imageInfo.setSrc(imageSrc);

                            categoryModel.setImageInfo(imageInfo);
                            bannerModel.setImageInfo(imageInfo);
                            bannerModel.setType_of_banner(context.getString(StringResources.category));
                            // The banner id and the parent id both take the collection id.
                            bannerModel.setBanner_id(id);
                            bannerModel.setParent_id(id);
                            bannerModel.setBanner_name(title);
                            bannerModel.setDescription(description);
                            bannerModel.setIsAvailable(true);
                            // Position is the index in the response array, not in the kept list.
                            // For example, if the second of three collections has no image, the
                            // kept banners have positions 0 and 2.
                            bannerModel.setPosition(i);
                            bannerModel.setPublished_at(published_at);
                            bannerModel.setUpdated_at(updated_at);

                            categoryModel.setCategory_id(id);
                            categoryModel.setCategory_name(title);
                            categoryModel.setDescription(description);
                            categoryModel.setIsAvailable(true);
                            categoryModel.setPosition(i);
                            categoryModel.setPublished_at(published_at);
                            categoryModel.setUpdated_at(updated_at);
                            categoryModel.setSortOrder(sortOrder);

                            bannerModel.setCategoryModel(categoryModel);

                            // Unpublished collections are left out: published_at must be non-empty
                            // and must not be the literal text "null".
                            if (!TextUtils.isEmpty(published_at)) {
                                if (!published_at.equalsIgnoreCase("null")) {
                                    bannerModelList.add(bannerModel);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                return false;
            }
            if (bannerModelList.size() > 0) {
                // a stored banner limit of -1 means no limit
                SharedPreferences shared = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                // The limit is stored under the tag_banner_limit string in preferences named after
                // the package.
                int bannerCount = shared.getInt(context.getString(StringResources.tag_banner_limit), -1);
                int count = bannerModelList.size();
                if (bannerCount == -1) {
                    CategoryCache.setBanners(bannerModelList);
                } else {
                    // Keeps the first bannerCount banners in response order. For example, a limit
                    // of 2 with 5 banners stores banners 0 and 1. A limit of 0 stores an empty
                    // list, and so does any negative limit other than -1, because the loop never
                    // runs.
                    if (count > bannerCount) {
                        ArrayList<BannerModel> list = new ArrayList<BannerModel>();
                        for (int j = 0; j < bannerCount; j++) {
                            list.add(j, bannerModelList.get(j));
                        }
                        CategoryCache.setBanners(list);
                    } else {
                        CategoryCache.setBanners(bannerModelList);
                    }
                }

            } else {
                //storing empty cache if collection response is 0
                CategoryCache.setBanners(bannerModelList);
            }
            // Returns true even when every collection was skipped, because the empty list has
            // still replaced the cached banners.
            return true;
        }
    }

}
