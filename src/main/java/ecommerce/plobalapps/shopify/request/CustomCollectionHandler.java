package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.AppResources;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.model.CategoryModel;

/**
 * Handles one page of custom collections and reports to replyMessenger with messageWhat, as
 * SmartCollectionHandler does for smart collections. Paging state lives in the shared
 * CategoryCache: customPageNo, the collections loaded so far and whether the last page came.
 */
public class CustomCollectionHandler extends ResponseHandler {

    private Utility utility;

    private int messageWhat;
    private Messenger replyMessenger = null;
    private Context context = null;

    public CustomCollectionHandler(int what, Messenger messenger, Context context) {
        messageWhat = what;
        replyMessenger = messenger;
        this.context = context;
        utility = Utility.getInstance(this.context);
    }

    /** Bumps the shared page number before the request, so the first call after a reset asks for page 1. */
    public void loadNextPage() {
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        // Because the counter is shared through CategoryCache, this handler and the tab's reset
        // decide the page between them. For example, 0 becomes 1, and the request asks for page=1.
        CategoryCache.customPageNo++;
        String url = utility.getURL(6) + "?page=" + CategoryCache.customPageNo;
        httpRequest.get(url);
        DebugLog.log("CustomCollectionHandler", "Called custom collection request Page no :" + CategoryCache.customPageNo);
    }

    /**
     * The tab asks for the next page as soon as a page answers, so a failed page ends the custom
     * collections, as a failed menu ends the categories, and the smart collections come next.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        DebugLog.log("shopify", "Failed to get the custom collection");
        // Both flags are set, as for an empty page, so no further custom page is asked for.
        CategoryCache.customCollectionsFetched = true;
        CategoryCache.customCollectionsFinished = true;
        reply(false);
    }

    /**
     * Published collections that this run has not loaded yet become the new batch. The first page
     * replaces what the tab shows, later pages are appended; an empty page is the last one.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            JSONArray customCollections = new JSONObject(new String(responseBody)).getJSONArray("custom_collections");
            CategoryCache.customCollectionsFetched = true;
            // Only an empty page ends the run. A page holding only unpublished or already loaded
            // collections does not.
            CategoryCache.customCollectionsFinished = customCollections.length() == 0;

            ArrayList<CategoryModel> tempCategoryList = new ArrayList<CategoryModel>();
            for (int i = 0; i < customCollections.length(); i++) {
                JSONObject collection = customCollections.getJSONObject(i);
                String id = collection.optString("id");
                // A null or missing published_at leaves the string empty, and that collection is
                // dropped below.
                String published_at = collection.isNull("published_at") ? "" : collection.getString("published_at");
                // Duplicates are found by id, ignoring case, against every custom collection
                // loaded so far in this run.
                if (TextUtils.isEmpty(published_at) || isLoaded(id)) {
                    continue;
                }
                CategoryModel category = new CategoryModel();
                category.setCategory_id(id);
                category.setCategory_name(collection.isNull("title") ? "" : collection.getString("title"));
                category.setDescription(collection.isNull("body_html") ? "" : collection.getString("body_html"));
                category.setIsAvailable(true);
                // The position is the index within this page, skipped entries included, so it
                // starts again at 0 on every page.
                category.setPosition(i);
                category.setPublished_at(published_at);
                category.setUpdated_at(collection.isNull("updated_at") ? "" : collection.getString("updated_at"));
                category.setSortOrder(collection.isNull("sort_order") ? "" : collection.getString("sort_order"));
                category.setCategoryType(context.getString(AppResources.StringResources.category));
                tempCategoryList.add(category);
            }
            // This is true only when page 1 brought something new. Page 2 and later always set it
            // false, even when they add collections.
            CategoryCache.customCollectionsMode = CategoryCache.customPageNo == 1 && tempCategoryList.size() > 0;

            // A page that adds nothing new is skipped: the next one is fetched and no reply is sent yet.
            if (!CategoryCache.customCollectionsFinished && tempCategoryList.size() == 0) {
                // loadNextPage bumps customPageNo again, so each page that adds nothing moves the
                // run on by one page.
                loadNextPage();
                return;
            }
            if (tempCategoryList.size() > 0) {
                // setNewCategories gets only this page's batch, while the category list and the
                // custom collections list grow by it.
                CategoryCache.setNewCategories(tempCategoryList);
                CategoryCache.getCategoryList().addAll(tempCategoryList);
                CategoryCache.getCustomCollections().addAll(tempCategoryList);
                sendCategoryBroadcast();
            } else if (CategoryCache.getCustomCollections().size() == 0) {
                CategoryCache.getLatestCategories().clear();
                sendCategoryBroadcast();
            }
            // The reply is true even for a last page that added nothing.
            reply(true);
        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
            // An unreadable body or a missing custom_collections array is reported, then handled
            // as a failed page: the run ends and the reply is false.
            onFailure(statusCode, headers, responseBody, exception);
        }
    }

    /**
     * A collection without an id has an empty id here. It then matches only a loaded collection
     * whose id is also empty.
     */
    private boolean isLoaded(String id) {
        for (CategoryModel loaded : CategoryCache.getCustomCollections()) {
            if (id.equalsIgnoreCase(loaded.getCategory_id())) {
                return true;
            }
        }
        return false;
    }

    private void sendCategoryBroadcast() {
        Intent intent = new Intent("category_broadcast");
        // The type extra tells receivers of category_broadcast that the change concerns the custom
        // collections.
        intent.putExtra("type", context.getString(AppResources.StringResources.category_custom_categories));
        context.sendBroadcast(intent);
    }

    private void reply(boolean status) {
        try {
            Message message = Message.obtain(null, messageWhat);
            Bundle bundle = new Bundle();
            bundle.putBoolean("REQUEST_STATUS", status);
            message.setData(bundle);
            replyMessenger.send(message);
        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }
}
