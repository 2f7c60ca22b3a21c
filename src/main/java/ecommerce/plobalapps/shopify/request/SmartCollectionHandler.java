/*
 * Fetches smart collections one page at a time from the store API and adds the published ones not
 * seen before to the shared CategoryCache lists. It then tells the requester through a Messenger
 * and listeners through a "category_broadcast" broadcast. loadNextPage sends the request with this
 * handler as callback, and onSuccess hands the body to SmartCollectionParser.parse. parse may call
 * loadNextPage again or fall back to onFailure. The page number, the last-page and loading flags
 * and the collection lists all live in CategoryCache, shared with its other users.
 */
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
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;

public class SmartCollectionHandler extends ResponseHandler {

    /**
     * Supplies the API key, token and base URL for each page request.
     */
    private Utility utility;

    private int messageWhat;
    private Messenger replyMessenger = null;
    private Context context = null;

    public SmartCollectionHandler(int what, Messenger messenger, Context context) {
        messageWhat = what;
        replyMessenger = messenger;
        this.context = context;
        utility = Utility.getInstance(this.context);
    }

    /**
     * Bumps the shared page number before the request, so the first call after a reset asks for
     * page 1 as smartPageNo starts at 0. A failure rolls it back, which lets the same page be asked
     * for again.
     */
    public void loadNextPage() {
        // This handler is passed as the response callback, so onSuccess or onFailure runs for the
        // request.
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        CategoryCache cache = CategoryCache.getInstance(context);
        cache.smartPageNo++;
        // With smartPageNo at 2 before the bump, this appends "?page=3" to the URL from getURL(1).
        String url = utility.getURL(1) + "?page=" + cache.smartPageNo;
        httpRequest.get(url);
        DebugLog.log("CustomCollectionHandler", "Called smart collection request Page no :" + cache.smartPageNo);

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

        try {
            DebugLog.log("shopify", "Failed to get the custom collection");
            Message message = Message.obtain(null, messageWhat);
            Bundle bundle = new Bundle();
            // REQUEST_STATUS false and collection_size 0 tell the receiver that no collections
            // arrived.
            bundle.putBoolean("REQUEST_STATUS", false);
            bundle.putInt("collection_size", 0);
            CategoryCache cache = CategoryCache.getInstance(context);
            cache.smartPageNo--;
            message.setData(bundle);
            // Listeners are notified even on failure, so they can refresh from what is already
            // cached.
            sendCategoryBroadcast();
            // Pauses the current thread one second before replying; the success reply waits the
            // same.
            Thread.sleep(1000);
            replyMessenger.send(message);
        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        try {
            // Decoded with the platform default charset; parse handles its own JSON errors, so
            // this catch only reports other exceptions.
            String json = new String(responseBody);
            SmartCollectionParser parser = new SmartCollectionParser(json);
            parser.parse();
        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();

        }

    }

    /**
     * Sent with type set to the smart categories string: on failure, when new collections arrive,
     * and when the store turns out to have none.
     */
    private void sendCategoryBroadcast() {

        Intent intent = new Intent("category_broadcast");
        intent.putExtra("type", context.getString(AppResources.StringResources.category_smart_categories));
        context.sendBroadcast(intent);

    }

    /**
     * Holds the raw page body, turns it into CategoryModel entries in the shared cache, then
     * either fetches another page or replies.
     */
    private class SmartCollectionParser extends StringHolder {
        String jsonText = null;

        SmartCollectionParser(String json) {
            super(json);
            jsonText = json;
        }

        public void parse() {

            // Collects only collections this run has not seen before. Ids already in
            // getSmartCollections are skipped.
            ArrayList<CategoryModel> tempCategoryList = new ArrayList<CategoryModel>();

            CategoryCache categoryCache = CategoryCache.getInstance(context);
            // The smart collections cached so far; ids are checked against it and new ones are
            // appended to it, so it also records what earlier pages added.
            ArrayList<CategoryModel> oldCategoryList = CategoryCache.getSmartCollections();
            try {
                JSONObject rootObject = new JSONObject(jsonText);
                JSONArray smartCollection = rootObject.getJSONArray("smart_collections");
                // Marked fetched as soon as the array is read, before any item is checked.
                categoryCache.setSmartCollectionsFetched(true);
                // An empty array marks the last page; a page with items clears that mark.
                if (smartCollection != null && smartCollection.length() == 0) {
                    categoryCache.setLastPage(true);
                } else if (smartCollection.length() < 1) {
                    categoryCache.setLastPage(true);
                } else {
                    categoryCache.setLastPage(false);
                }

                for (int i = 0; i < smartCollection.length(); i++) {


                    CategoryModel category = new CategoryModel();

                    BannerModel banner = new BannerModel();
                    JSONObject collection = smartCollection.getJSONObject(i);
                    String html_body = "";
                    String id = "";
                    String published_at = "";
                    String sort_order = "";
                    String title = "";
                    String updated_at = "";

                    // isNull is true both for a missing key and for a JSON null, so such fields
                    // stay "".
                    if (!collection.isNull("body_html")) {
                        html_body = collection.getString("body_html");
                    }

                    if (!collection.isNull("id")) {
                        id = collection.getString("id");
                    }

                    if (!collection.isNull("published_at")) {
                        published_at = collection.getString("published_at");
                    }

                    if (!collection.isNull("sort_order")) {
                        sort_order = collection.getString("sort_order");
                    }


                    if (!collection.isNull("title")) {
                        title = collection.getString("title");
                    }


                    if (!collection.isNull("updated_at")) {
                        updated_at = collection.getString("updated_at");
                    }


                    try {

                        // only published collections are shown
                        if (!TextUtils.isEmpty(published_at) && !published_at.equalsIgnoreCase("null")) {
                            category.setCategory_id(id);
                            category.setCategory_name(title);
                            category.setDescription(html_body);
                            category.setIsAvailable(true);
                            // The position is the index within this page, so it restarts at 0 on
                            // every page.
                            category.setPosition(i);
                            category.setPublished_at(published_at);
                            category.setUpdated_at(updated_at);
                            category.setSortOrder(sort_order);
                            // Every entry gets the general category type string.
                            category.setCategoryType(context.getString(AppResources.StringResources.category));

                            boolean isnew = true;

                            if (oldCategoryList.size() > 0) {

                                for (int c = 0; c < oldCategoryList.size(); c++) {
                                    // Ids are compared ignoring case and only against collections
                                    // from earlier pages; two entries with the same id on one page
                                    // are both added.
                                    if (id.equalsIgnoreCase(oldCategoryList.get(c).getCategory_id())) {
                                        isnew = false;
                                        break;
                                    }
                                }
                                if (isnew) {
                                    tempCategoryList.add(category);

                                }
                            } else {

                                tempCategoryList.add(category);

                            }


                        }
                    } catch (Exception exception) {
                        new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }


                // If a page added nothing new and the cache does not say there are no more pages,
                // the next page is fetched at once and no reply is sent yet. This repeats until a
                // page adds something or an empty page sets noMorePages through setLastPage.
                if (!CategoryCache.noMorePages && tempCategoryList.size() == 0) {
                    loadNextPage();

                } else {
                    CategoryCache.loadingInProgress = false;
                    // Read from the category list as it stands before this page's items are
                    // appended below.
                    CategoryCache.categoryListEmpty = CategoryCache.getCategoryList().size() == 0 ? true : false;


                    if (tempCategoryList.size() > 0) {

                        // New items go into three lists: the latest batch through
                        // setNewCategories, the full category list, and the smart collection list
                        // that later pages are checked against.
                        CategoryCache.setNewCategories(tempCategoryList);
                        CategoryCache.getCategoryList().addAll(tempCategoryList);
                        CategoryCache.getSmartCollections().addAll(tempCategoryList);
                        sendCategoryBroadcast();
                    } else if (CategoryCache.noMorePages && CategoryCache.getSmartCollections().size() == 0) {
                        CategoryCache.getLatestCategories().clear();
                        sendCategoryBroadcast();
                    }
                    Message message = Message.obtain(null, messageWhat);
                    Bundle bundle = new Bundle();
                    // The success reply carries only the flag; the collections themselves are read
                    // from CategoryCache.
                    bundle.putBoolean("REQUEST_STATUS", true);
                    message.setData(bundle);
                    Thread.sleep(1000);
                    replyMessenger.send(message);
                }

            } catch (Exception exception) {
                // A page that can't be read is answered as a failed one.
                onFailure(0, null, null, null);
                // By this point onFailure has rolled back the page number and sent the failure
                // broadcast and reply; only then is the error reported.
                new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
            }
        }

    }

}
