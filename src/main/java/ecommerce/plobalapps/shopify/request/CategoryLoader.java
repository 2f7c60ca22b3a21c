/*
 * Fetches a store's navigation menus over HTTP, turns them into a tree of CategoryModel entries
 * and hands the result to the app. loadCategories starts the request with this object as the
 * response handler, and the request then calls onSuccess or onFailure. On success, parseCategories
 * finds the "main-menu" entry and passes it to one of two builders. buildMobileCategories follows
 * menus recursively through collectSubCategories, while buildMainMenuCategories goes only two
 * levels deep; both first clear the list from CategoryCache.getCategoryList() and store their
 * result through CategoryCache.setCategories and saveCategories. The caller learns the outcome
 * from a Message carrying a REQUEST_STATUS flag, sent to the Messenger given at construction, and
 * a "category_broadcast" intent tells receivers which menu mode was used.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.data.CategoryStore;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * One instance holds the reply target and the mode flag from loadCategories through the callback
 * that ends the request.
 */
public class CategoryLoader extends ResponseHandler {
    /**
     * Top-level entries built by buildMobileCategories; it is replaced with a new list each time
     * that builder runs.
     */
    private ArrayList<CategoryModel> categories;
    private Messenger replyMessenger = null;
    /**
     * The what code put on every reply Message in both onSuccess and onFailure, so the receiving
     * handler can tell this reply apart from others.
     */
    private int messageWhat;
    private CategoryCache categoryCache;
    /**
     * applyLink is called on each built model with that link's url, after the model's tags have
     * been set.
     */
    private CategoryStore linkResolver;
    private Context context = null;
    /**
     * Read from the main-menu entry in parseCategories; it chooses the builder and the broadcast
     * type. Because it is a field, it keeps its last value if a later response on the same
     * instance has no main-menu entry.
     */
    boolean mobileCategoriesEnabled = false;
    private Utility utility;


    /**
     * what is echoed as Message.what in the reply and replyMessenger receives it; the constructor
     * only gathers helpers, and no request is made until loadCategories.
     */
    public CategoryLoader(int what, Messenger replyMessenger, Context context) {
        this.messageWhat = what;
        this.replyMessenger = replyMessenger;
        this.context = context;
        utility = Utility.getInstance(context);
        linkResolver = new CategoryStore(context);
        categoryCache = CategoryCache.getInstance(this.context);
    }

    public void loadCategories() {

        HttpRequest httpRequest = new HttpRequest(this);
        // Both branches request utility.getURL(15) followed by the version_liquid string; preview
        // apps also get "&app=preview" before it. The HttpRequest reports back through onSuccess
        // or onFailure on this object.
        if (AppConfig.settings.is_preview_app())
            httpRequest.get(utility.getURL(15) + "&app=preview" + "&" + context.getString(StringResources.version_liquid));
        else
            httpRequest.get(utility.getURL(15) + "&" + context.getString(StringResources.version_liquid));


    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
                          byte[] errorResponse, Throwable e) {
        // A failure still counts as fetched and empties the cached list, so readers of
        // CategoryCache see no categories and mobile mode off rather than data from an earlier
        // load.
        CategoryCache.categoriesFetched = true;
        CategoryCache.getCategoryList().clear();
        categoryCache.setMobileCategoriesEnabled(false);
        Message msg = Message.obtain(null, messageWhat);
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", false);
        msg.setData(b);
        // If the target of the messenger is gone, send throws RemoteException; this is reported
        // and not rethrown, so the caller gets no reply.
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e1) {
            new ErrorReportTask(context, e1, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers,
                          byte[] responseBody) {

        // Exceptions from decoding, parsing or sending land in the catch below. parseCategories
        // catches its own errors, so a malformed body still ends with a reply here.
        try {
            // collectionsFetched starts as true and is reset below if parsing left the shared list
            // empty.
            CategoryCache.categoriesFetched = true;
            CategoryCache.collectionsFetched = true;
            // The bytes are decoded with the platform default charset.
            String response = new String(responseBody);
            parseCategories(response);
            Message msg = Message.obtain(null, messageWhat);
            Bundle b = new Bundle();
            // Success is judged by the cached list, not by the HTTP status: a 200 response whose
            // menus yield no entries is reported as REQUEST_STATUS false and switches mobile mode
            // off.
            if (CategoryCache.getCategoryList().size() == 0) {
                b.putBoolean("REQUEST_STATUS", false);
                categoryCache.setMobileCategoriesEnabled(false);
                CategoryCache.collectionsFetched = false;
            } else {
                b.putBoolean("REQUEST_STATUS", true);
            }
            msg.setData(b);
            // A RemoteException here is reported through the catch below. In that case
            // collectionsFetched and the cache state have already been updated.
            replyMessenger.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }

    }

    /**
     * Expects a JSON array of menu objects, each with a "handle". A menu without one, or a
     * main-menu without "mobile_categories_enabled" or "links", throws; the error is reported and
     * the broadcast at the end is skipped.
     */
    private void parseCategories(String response) {
        try {

            JSONArray categoryJsonArray = new JSONArray(response);
            JSONArray mainMenuNode = null;
            if (categoryJsonArray != null && categoryJsonArray.length() > 0) {
                // If several entries have the handle "main-menu" (compared ignoring case), the
                // last one's flag and links win.
                for (int i = 0; i < categoryJsonArray.length(); i++) {
                    JSONObject categoryNode = categoryJsonArray.getJSONObject(i);

                    if (categoryNode.getString("handle").equalsIgnoreCase("main-menu")) {
                        mobileCategoriesEnabled = categoryNode.getBoolean("mobile_categories_enabled");
                        categoryCache.setMobileCategoriesEnabled(mobileCategoriesEnabled);
                        mainMenuNode = categoryNode.getJSONArray("links");
                    }

                }

                // With no main-menu entry or an empty links array, neither builder runs, so the
                // cached list keeps whatever it held before this response, and onSuccess judges
                // the reply by that list.
                if (mainMenuNode != null && mainMenuNode.length() > 0) {
                    if (mobileCategoriesEnabled)//Mobile Categories
                        buildMobileCategories(categoryJsonArray, mainMenuNode);
                    else//Category is main-menu
                        buildMainMenuCategories(categoryJsonArray, mainMenuNode);

                }

            }

            // Sent by every parse that does not throw, even when no builder ran. The type extra
            // names the mode, and the n-level extra comes from categoryCache.isNLevelCategory().
            Intent intent = new Intent("category_broadcast");
            if (mobileCategoriesEnabled)
                intent.putExtra("type", context.getString(StringResources.category_mobile_categories));
            else intent.putExtra("type", context.getString(StringResources.category_main_menu));
            intent.putExtra(context.getString(StringResources.tag_is_nlevel_category), categoryCache.isNLevelCategory());
            context.sendBroadcast(intent);

        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Builds one top-level entry per main-menu link by following the link's handle into the menu
     * that has the same handle, recursively, through collectSubCategories.
     */
    private void buildMobileCategories(JSONArray categoryJsonArray, JSONArray mainMenuNode) {
        try {

            ArrayList<CategoryModel> categoryModels = CategoryCache.getCategoryList();

            // Because the list is cleared first, a JSONException that ends the build early leaves
            // the cached list empty, since nothing is stored after the catch.
            categoryModels.clear();
            categories = new ArrayList<>();
            String handle = null;


            for (int i = 0; i < mainMenuNode.length(); i++) {
                JSONObject categoryNode = mainMenuNode.getJSONObject(i);
                CategoryModel category = new CategoryModel();
                // Throws if a link has no "type"; the catch below then abandons all remaining
                // links.
                categoryNode.getString("type");
                // A link without "handle" gets null. collectSubCategories then matches no menu and
                // builds the entry from the link's own fields.
                if (categoryNode.has("handle"))
                    handle = categoryNode.getString("handle");
                else handle = null;
                ArrayList<String> path = new ArrayList<>();
                category.setHandle(handle);
                // Each recursive call gets a fresh, empty path, so cycle detection starts over for
                // every top-level link.
                categories.addAll(collectSubCategories(categoryJsonArray, category, categoryNode, path));

            }

            // categoryModels was cleared at the top and this method adds nothing to it, so this is
            // true unless the list was refilled during the loop; the built list is stored only in
            // that case.
            boolean mobileCategoriesEmpty = categoryModels.size() > 0 ? false : true;

            if (mobileCategoriesEmpty) {
                if (categories.size() > 0) {
                    // The result goes to the cache and is saved. A build that produced nothing
                    // switches mobile mode off instead, and onSuccess then finds the list empty
                    // and reports failure.
                    CategoryCache.setCategories(categories);
                    CategoryCache.saveCategories(categories);
                    categoryCache.setRefreshNeeded(false);
                } else {
                    categoryCache.setMobileCategoriesEnabled(false);
                }
            }


        } catch (JSONException e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    //Make mobile categories recursively collecting subcategories of each category and block categories which have no subcategory
    private ArrayList<CategoryModel> collectSubCategories(JSONArray categoryJsonArray, CategoryModel category, JSONObject categoryNode, ArrayList<String> path) {
        // Returns either an empty list or a one-element list holding category itself, filled in;
        // callers treat an empty result as "this handle has no submenu". categoryNode is the
        // main-menu link for top-level calls and null for recursive calls, which also turns off
        // the fallback at the end. path holds the handles already expanded on the way down.
        boolean subCategoryFound = false;
        ArrayList<CategoryModel> categoriesWithChildren = new ArrayList<>();

        try {

            // Once a matching menu with a non-empty links array is processed, a break ends this
            // scan, so at most one menu is expanded per call. A matching menu with no "links" key
            // lets the scan go on.
            for (int j = 0; j < categoryJsonArray.length(); j++) {
                JSONObject categoryItemObject = categoryJsonArray.getJSONObject(j);
                String handle = categoryItemObject.getString("handle");

                // This test does not depend on j. When category's handle is already in path the
                // whole scan does nothing, and the call returns empty, or the fallback result for
                // a top-level link. Example: menu "a" links to "b" and menu "b" links back to "a";
                // expanding a and then b gives the path [a, b], so the inner "a" is not expanded
                // again and becomes a leaf under b.
                if (!path.contains(category.getHandle()))//Don't check subcategories of a parent category recursively
                {
                    // Example: a main-menu link "shoes" and a menu "shoes" whose only link is a
                    // collection_link "boots" with no menu of its own. The recursive call for
                    // "boots" matches nothing and returns empty, so "boots" becomes a leaf with
                    // parent id "-1" under "shoes", and this call returns [shoes].
                    if (handle.equalsIgnoreCase(category.getHandle()))//Find categories which have subcategories
                    {
                        // A copy, so sibling links share the same ancestor path and the handles of
                        // one branch do not leak into another.
                        ArrayList<String> visitedPath = new ArrayList<>();
                        for (int i = 0; i < path.size(); i++) {
                            visitedPath.add(path.get(i));
                        }
                        visitedPath.add(category.getHandle());//Don't check subcategories of a parent category recursively

                        subCategoryFound = true;

                        // Fields come from the main-menu link when there is one, otherwise from
                        // the matched menu object; missing keys leave "". isNull is true for a
                        // missing key as well as for a JSON null, so title stays "" in both cases.
                        String id = "", title = "", url = "", sortOrder = "";
                        if (categoryNode != null) {
                            if (categoryNode.has("id"))
                                id = categoryNode.getString("id");
                            if (!categoryNode.isNull("title"))
                                title = categoryNode.getString("title");
                            if (categoryNode.has("url"))
                                url = categoryNode.getString("url");
                            if (categoryNode.has("sort_order"))
                                sortOrder = categoryNode.getString("sort_order");
                        } else {
                            if (categoryItemObject.has("id"))
                                id = categoryItemObject.getString("id");
                            if (!categoryItemObject.isNull("title"))
                                title = categoryItemObject.getString("title");
                            if (categoryItemObject.has("url"))
                                url = categoryItemObject.getString("url");
                            if (categoryItemObject.has("sort_order"))
                                sortOrder = categoryItemObject.getString("sort_order");

                        }
                        category.setParent_id(id);
                        category.setCategory_id(id);
                        category.setCategory_name(title);
                        category.setTags(url);

                        linkResolver.applyLink(category, url);
                        category.setSortOrder(sortOrder);

                        if (categoryItemObject.has("links")) {
                            JSONArray links = categoryItemObject.getJSONArray("links");
                            ArrayList<CategoryModel> subCategories = new ArrayList<>();

                            if (links.length() > 0) {
                                for (int i = 0; i < links.length(); i++) {

                                    // Each sub-link needs id, handle, type, url and title. A
                                    // missing one throws, the catch at the bottom takes over, and
                                    // the method returns categoriesWithChildren, which is still
                                    // empty at this point.
                                    JSONObject subCategoryItem = links.getJSONObject(i);

                                    category.setParent_id(subCategoryItem.getString("id"));
                                    category.setCategory_id(subCategoryItem.getString("id"));
                                    String linkHandle = subCategoryItem.getString("handle");
                                    String linkType = subCategoryItem.getString("type");
                                    String linkUrl = subCategoryItem.getString("url");

                                    CategoryModel categoryItem = new CategoryModel();

                                    categoryItem.setParent_id(subCategoryItem.getString("id"));
                                    categoryItem.setCategory_id(subCategoryItem.getString("id"));

                                    categoryItem.setCategory_name(subCategoryItem.getString("title"));
                                    categoryItem.setTags(subCategoryItem.getString("url"));
                                    categoryItem.setHandle(linkHandle);
                                    if (subCategoryItem.has("sort_order"))
                                        categoryItem.setSortOrder(subCategoryItem.getString("sort_order"));

                                    // The recursion checks whether this link's handle names
                                    // another menu. An empty result means it does not, or that the
                                    // handle is already on visitedPath.
                                    ArrayList<CategoryModel> categoriesWithSubcategories = collectSubCategories(categoryJsonArray, categoryItem, null, visitedPath);

                                    if (categoriesWithSubcategories.size() < 1)//Reached to the last level node
                                    {

                                        // Leaf entries are marked with parent id "-1".
                                        categoryItem.setParent_id("-1");
                                        categoryItem.setCategory_id(subCategoryItem.getString("id"));
                                        // Only collection, page, http and product links become
                                        // leaf entries; a leaf link of any other type is dropped.
                                        if (linkType.equalsIgnoreCase("collection_link")) {

                                            categoryItem.setCategoryType(context.getString(StringResources.category));

                                            linkResolver.applyLink(categoryItem, linkUrl);

                                            // Appends to the existing child list, or starts one
                                            // with subCategories; later links then append to that
                                            // same list through getSubCategories.
                                            if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {
                                                ArrayList<CategoryModel> subCategoryFeed = category.getSubCategories();
                                                subCategoryFeed.add(categoryItem);
                                                category.setSubCategories(subCategoryFeed);
                                            } else {
                                                subCategories.add(categoryItem);
                                                category.setSubCategories(subCategories);
                                            }


                                        } else if (linkType.equalsIgnoreCase("page_link") || linkType.equalsIgnoreCase("http_link")) {
                                            categoryItem.setCategoryType(context.getString(StringResources.webview));


                                            if (linkUrl.startsWith("http://") || linkUrl.startsWith("https://"))
                                                categoryItem.setTags(linkUrl);
                                            else
                                                categoryItem.setTags("http://" + utility.getShop_url() + linkUrl);
                                            linkResolver.applyLink(categoryItem, linkUrl);

                                            if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {
                                                ArrayList<CategoryModel> subCategoryFeed = category.getSubCategories();
                                                subCategoryFeed.add(categoryItem);
                                                category.setSubCategories(subCategoryFeed);
                                            } else {
                                                subCategories.add(categoryItem);
                                                category.setSubCategories(subCategories);
                                            }
                                        } else if (linkType.equalsIgnoreCase("product_link")) {
                                            categoryItem.setParent_id("-1");

                                            linkResolver.applyLink(categoryItem, linkUrl);
                                            categoryItem.setCategoryType(context.getString(StringResources.product));

                                            linkResolver.applyLink(categoryItem, linkUrl);

                                            // A product leaf gets the empty recursion result as
                                            // its child list.
                                            categoryItem.setSubCategories(categoriesWithSubcategories);
                                            if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {
                                                ArrayList<CategoryModel> subCategoryFeed = category.getSubCategories();
                                                subCategoryFeed.add(categoryItem);
                                                category.setSubCategories(subCategoryFeed);
                                            } else {
                                                subCategories.add(categoryItem);
                                                category.setSubCategories(subCategories);
                                            }

                                        }
                                    } else {
                                        // Not a leaf: the recursion returned [categoryItem] with
                                        // its own children filled in, so that node is attached
                                        // under category.
                                        if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {
                                            ArrayList<CategoryModel> subCategoryFeed = category.getSubCategories();
                                            subCategoryFeed.addAll(categoriesWithSubcategories);
                                            category.setSubCategories(subCategoryFeed);
                                        } else
                                            category.setSubCategories(categoriesWithSubcategories);
                                    }


                                }// End For


                                // After all links have been handled, a category with children is
                                // returned and the scan stops.
                                if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {

                                    categoriesWithChildren.add(category);
                                    break;
                                } else if (!TextUtils.isEmpty(category.getCategoryType())) {
                                    boolean shouldAdd = false;
                                    if (category.getCategoryType().equalsIgnoreCase("collection_link"))
                                        shouldAdd = true;
                                    if (category.getCategoryType().equalsIgnoreCase("page_link"))
                                        shouldAdd = true;
                                    if (category.getCategoryType().equalsIgnoreCase("http_link") | category.getCategoryType().equalsIgnoreCase("product_link"))
                                        shouldAdd = true;
                                    if (shouldAdd)
                                        categoriesWithChildren.add(category);

                                    break;

                                } else {
                                    // Clearing the flag lets the fallback below build a top-level
                                    // link from its own fields.
                                    subCategoryFound = false;
                                    break;
                                }
                            } else {
                                subCategoryFound = false;
                                break;
                            }

                        } else subCategoryFound = false;
                    }// End If Find categories which have subcategories

                }// End If Don't check subcategories of a parent category recursively

            }//End For



            // Fallback for a top-level link whose handle matched no usable menu: it becomes a
            // single entry with parent id "-1", built from the link node. Types other than the
            // four handled here add nothing, so the link is dropped from the result.
            if (!subCategoryFound && categoryNode != null) {
                String id = "", title = "", url = "", type = "", sortOrder = "";


                if (categoryNode.has("id"))
                    id = categoryNode.getString("id");

                if (categoryNode.has("title"))
                    title = categoryNode.getString("title");


                if (categoryNode.has("url"))
                    url = categoryNode.getString("url");

                if (categoryNode.has("type"))
                    type = categoryNode.getString("type");

                if (categoryNode.has("sort_order"))
                    sortOrder = categoryNode.getString("sort_order");

                category.setParent_id("-1");
                category.setCategory_id(id);
                category.setCategory_name(title);
                if (type.equalsIgnoreCase("collection_link")) {
                    category.setCategoryType(context.getString(StringResources.category));

                    category.setTags(url);
                    category.setSortOrder(sortOrder);
                    linkResolver.applyLink(category, url);
                    categoriesWithChildren.add(category);

                } else if (type.equalsIgnoreCase("product_link")) {
                    category.setCategoryType(context.getString(StringResources.product));

                    category.setTags(url);
                    category.setSortOrder(sortOrder);
                    linkResolver.applyLink(category, url);
                    categoriesWithChildren.add(category);

                } else if (type.equalsIgnoreCase("http_link")) {
                    category.setCategoryType(context.getString(StringResources.webview));

                    if (url.startsWith("http://") || url.startsWith("https://"))
                        category.setTags(url);
                    else
                        category.setTags("http://" + utility.getShop_url() + url);
                    category.setSortOrder(sortOrder);
                    linkResolver.applyLink(category, url);
                    categoriesWithChildren.add(category);

                } else if (type.equalsIgnoreCase("page_link")) {
                    category.setCategoryType(context.getString(StringResources.webview));
                    if (url.startsWith("http://") || url.startsWith("https://"))
                        category.setTags(url);
                    else
                        category.setTags("http://" + utility.getShop_url() + url);
                    category.setSortOrder(sortOrder);
                    linkResolver.applyLink(category, url);
                    categoriesWithChildren.add(category);
                }


            }


        } catch (Exception e) {
            // Any failure in this call, including one from applyLink, is printed and reported, and
            // the partial result is returned. Because of this, one bad link does not stop its
            // siblings in the caller's loop.
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
        return categoriesWithChildren;


    }

    //Show all main menu categories and block categories which have no subcategories or type
    private void buildMainMenuCategories(JSONArray categoryJsonArray, JSONArray mainMenuNode) {
        // Two levels only: each main-menu link becomes a top entry, and the links of the menu
        // sharing its handle become its children, with no further recursion. A JSONException
        // anywhere ends the whole build after the cached list was cleared, so nothing is stored.
        try {
            ArrayList<CategoryModel> categoryModels = CategoryCache.getCategoryList();
            categoryModels.clear();

            ArrayList<CategoryModel> fetchedCategories = new ArrayList<>();

            // These are reassigned for every link, to "" (or null for handle) when a key is
            // missing, so no value carries over from the previous link.
            String category_id = "";
            String handle = null;
            String title = "", url = "", type = "", sortOrder = "";


            for (int i = 0; i < mainMenuNode.length(); i++) {

                // A fresh list for each link; this local hides the categories field used by the
                // mobile builder.
                ArrayList<CategoryModel> categories = new ArrayList<>();
                JSONObject categoryNode = mainMenuNode.getJSONObject(i);


                // Throws if a link has no "type", which ends the whole build.
                categoryNode.getString("type");


                if (categoryNode.has("id"))
                    category_id = categoryNode.getString("id");
                else category_id = "";

                // A link without "handle" has a null one, which matches no menu.
                if (categoryNode.has("handle"))
                    handle = categoryNode.getString("handle");
                else handle = null;
                if (categoryNode.has("title"))
                    title = categoryNode.getString("title");
                else title = "";
                if (categoryNode.has("url"))
                    url = categoryNode.getString("url");
                else url = "";
                if (categoryNode.has("type"))
                    type = categoryNode.getString("type");
                else type = "";

                if (categoryNode.has("sort_order"))
                    sortOrder = categoryNode.getString("sort_order");
                else sortOrder = "";

                CategoryModel category = new CategoryModel();


                // The scan does not stop at the first match, so if several menus share the handle
                // (ignoring case), the last one sets the children.
                for (int j = 0; j < categoryJsonArray.length(); j++) {
                    JSONObject categoryItemObject = categoryJsonArray.getJSONObject(j);
                    String menuHandle = categoryItemObject.getString("handle");
                    if (menuHandle.equalsIgnoreCase(handle))//Find categories which have subcategories
                    {

                        // Parent id "0" marks a top entry whose handle matched a menu.
                        category.setParent_id("0");
                        category.setCategory_id(category_id);
                        category.setCategory_name(title);
                        category.setHandle(handle);
                        category.setTags(url);
                        linkResolver.applyLink(category, url);
                        category.setSortOrder(sortOrder);

                        if (type.equalsIgnoreCase("collection_link")) {
                            category.setCategoryType(context.getString(StringResources.category));
                        } else if (type.equalsIgnoreCase("product_link")) {
                            category.setParent_id("0");
                            category.setCategory_id(category_id);
                            category.setCategoryType(context.getString(StringResources.product));
                        } else if (type.equalsIgnoreCase("page_link") || type.equalsIgnoreCase("http_link")) {
                            category.setCategoryType(context.getString(StringResources.webview));
                            if (url.startsWith("http://") || url.startsWith("https://"))
                                category.setTags(url);
                            else
                                category.setTags("http://" + utility.getShop_url() + url);
                            category.setCategoryType(context.getString(StringResources.webview));

                        }

                        ArrayList<CategoryModel> subCategories = new ArrayList<>();
                        // A matching menu must have a "links" array, and every sub-link must have
                        // url, type, title, handle and sort_order, or the build ends here; "id" is
                        // optional and defaults to "".
                        JSONArray subCategoryNode = categoryItemObject.getJSONArray("links");
                        if (subCategoryNode.length() > 0) {
                            for (int subIndex = 0; subIndex < subCategoryNode.length(); subIndex++) {
                                JSONObject subNode = subCategoryNode.getJSONObject(subIndex);

                                String subUrl = subNode.getString("url");
                                String subType = subNode.getString("type");

                                CategoryModel subCategory = new CategoryModel();
                                String subTitle = subNode.getString("title");

                                String subHandle = subNode.getString("handle");
                                String subSortOrder = subNode.getString("sort_order");
                                String subCategoryId = "";
                                if (subNode.has("id"))
                                    subCategoryId = subNode.getString("id");
                                // Children point to their parent through the id of the main-menu
                                // link.
                                subCategory.setParent_id(category_id);
                                subCategory.setCategory_name(subTitle);
                                subCategory.setCategory_id(subCategoryId);
                                subCategory.setHandle(subHandle);
                                subCategory.setTags(subUrl);
                                linkResolver.applyLink(subCategory, subUrl);
                                subCategory.setSortOrder(subSortOrder);

                                // Only collection, product, page and http links become children;
                                // other kinds are skipped.
                                if (subType.equalsIgnoreCase("collection_link")) {
                                    subCategory.setCategoryType(context.getString(StringResources.category));
                                    subCategories.add(subCategory);
                                } else if (subType.equalsIgnoreCase("product_link")) {
                                    subCategory.setCategory_id(subCategoryId);
                                    subCategory.setCategoryType(context.getString(StringResources.product));
                                    subCategories.add(subCategory);
                                } else if (subType.equalsIgnoreCase("page_link") || subType.equalsIgnoreCase("http_link")) {
                                    subCategory.setCategoryType(context.getString(StringResources.webview));
                                    if (subUrl.startsWith("http://") || subUrl.startsWith("https://"))
                                        subCategory.setTags(subUrl);
                                    else
                                        subCategory.setTags("http://" + utility.getShop_url() + subUrl);
                                    subCategory.setCategoryType(context.getString(StringResources.webview));
                                    subCategories.add(subCategory);

                                }


                            }
                        }

                        // Set even when empty, which replaces children from any earlier matching
                        // menu.
                        category.setSubCategories(subCategories);
                    }


                }//End For

                // categoryModels was cleared at the top and entries go to fetchedCategories
                // instead, so unless the list is refilled during the loop, this takes the else
                // branch and marks the link new.
                boolean isNewCategory = false;
                if (categoryModels.size() > 0) {
                    for (int k = 0; k < categoryModels.size(); k++) {
                        if (handle.equalsIgnoreCase(categoryModels.get(k).getCategory_id())) {
                            isNewCategory = false;
                            break;
                        } else isNewCategory = true;
                    }

                } else
                    isNewCategory = true;

                if (isNewCategory) {
                    // The parent id was set to "0" above when a menu matched. Such an entry is
                    // kept if it has children or any type.
                    if (!TextUtils.isEmpty(category.getParent_id())) {

                        if (category.getSubCategories() != null && category.getSubCategories().size() > 0)
                            categories.add(category);
                        else if (category.getCategoryType() != null)
                            categories.add(category);
                    } else
                        //Top level Category
                    {
                        // No menu matched, so the link is filled from its own fields and kept only
                        // if it then has children or a non-empty type.
                        category.setParent_id("0");
                        category.setCategory_id(category_id);
                        category.setCategory_name(title);
                        category.setHandle(handle);
                        category.setTags(url);
                        linkResolver.applyLink(category, url);
                        category.setSortOrder(sortOrder);

                        if (type.equalsIgnoreCase("collection_link")) {
                            category.setCategoryType(context.getString(StringResources.category));
                        }

                        if (type.equalsIgnoreCase("product_link")) {
                            category.setParent_id("0");
                            category.setCategory_id(category_id);
                            category.setCategoryType(context.getString(StringResources.product));
                        }

                        if (type.equalsIgnoreCase("page_link") || type.equalsIgnoreCase("http_link")) {
                            category.setCategoryType(context.getString(StringResources.webview));
                            // The same absolute-URL rule as for matched entries.
                            if (url.startsWith("http://") || url.startsWith("https://"))
                                category.setTags(url);
                            else
                                category.setTags("http://" + utility.getShop_url() + url);
                        }

                        if (category.getSubCategories() != null && category.getSubCategories().size() > 0)
                            categories.add(category);
                        else if (!TextUtils.isEmpty(category.getCategoryType()))
                            categories.add(category);
                    }
                }

                // Entries are gathered in main-menu order, at most one per link.
                if (categories.size() > 0)
                    fetchedCategories.addAll(categories);
            }


            // Stored only when something was built. Otherwise the cached list stays empty, and
            // onSuccess reports REQUEST_STATUS false.
            if (fetchedCategories.size() > 0) {
                CategoryCache.setCategories(fetchedCategories);
                CategoryCache.saveCategories(fetchedCategories);
                categoryCache.setRefreshNeeded(false);
            }


        } catch (JSONException e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }


}
