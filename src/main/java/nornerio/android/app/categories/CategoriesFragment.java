/*
 * Shows the store's categories in one of two lists, fills them from a shared CategoryCache and
 * shows an optional banner as a header on the expandable list. Requests go out through the host
 * activity with a Messenger as reply address, and ResponseHandler routes reply codes 4, 19, 39 and
 * 40 to handlers that clear the cache's loading flag and, for categories and custom collections,
 * ask for the next request. The category rows themselves are read from
 * CategoryCache.getLatestCategories when a broadcast arrives: handleCategoryUpdate compares them
 * with the JSON and collection key saved in preferences, then redraws, appends, saves them for
 * later or raises the new-updates notice. onResume and the notice's click handler redraw from the
 * cache or the saved JSON, and scrolling near the end asks for the next page. The static fields of
 * CategoryCache are shared state: its loading flag holds back new requests while one is pending,
 * and its fetched flags and page numbers decide which request is sent next.
 */
package nornerio.android.app.categories;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import nornerio.android.app.MainMenuTypeThree;
import nornerio.android.app.R;
import nornerio.android.app.adapters.CategoryAdapter;
import nornerio.android.app.adapters.ExpandableCategoryAdapter;
import nornerio.android.app.activities.AppBaseActivity;
import nornerio.android.app.activities.MainActivityContainer;
import nornerio.android.app.activities.ProductActivity;
import nornerio.android.app.activities.ProductDetailsActivity;
import nornerio.android.app.helpers.AppDetails;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ImageInfo;

public class CategoriesFragment extends BaseFragment
{
    private static final String TAG = CategoriesFragment.class.getSimpleName();

    /**
     * Groups shown by whichever list is visible; both adapters are built from this list, and it is
     * refilled in place with clear and addAll, so the click listeners'
     * categories.get(groupPosition) indexes the same groups the adapter was given.
     */
    private ArrayList<CategoryModel> categories;
    /**
     * Set from a successful reply to request 19 and read by displayBanner and the header's click
     * listener.
     */
    private BannerModel banner;

    /**
     * Instance handle to the cache; it answers isCategoryLoaded, canLoadMore, resetCollections and
     * the completeness checks, while flags, page numbers and lists are reached through
     * CategoryCache's static members.
     */
    private CategoryCache categoryCache;
    private AppDetails detailsBuilder;
    /**
     * Only one adapter is in use at a time; populateCategories picks which one from the collection
     * key.
     */
    private CategoryAdapter recyclerAdapter = null;
    private ExpandableCategoryAdapter expandableAdapter = null;
    /**
     * Sent with every request so that the activity's replies reach ResponseHandler.
     */
    private Messenger messenger;

    private CategoryBroadcastReceiver categoryReceiver;

    private View errorView, headerView;
    private TextView errorDescription, newUpdatesText;
    private ImageView headerImage;
    private ProgressBar progressBar, loadMoreProgressBar;

    /**
     * Only the expandable list carries the banner header and the load-more footer; the recycler
     * view has neither.
     */
    private ExpandableListView listView = null;
    private RecyclerView categoriesRecyclerView;
    private Gson gson;

    /**
     * Collection type whose rows are on screen; re-read from the saved preference at each
     * broadcast, and copied into the cache together with any new-updates snapshot.
     */
    private String currentCategoryKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        gson = new Gson();
        detailsBuilder = AppDetails.getInstance(activity);
        categoryReceiver = new CategoryBroadcastReceiver();
        // It is registered here and unregistered in onDestroyView, so each inflation of the views
        // has its one receiver.
        activity.registerReceiver(categoryReceiver, new IntentFilter("category_broadcast"));

        categoryCache = CategoryCache.getInstance(activity);

        // Handler() binds to the looper of the thread running onCreateView, the main thread, so
        // every response handler may change views directly.
        messenger = new Messenger(new ResponseHandler());

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.categories_page_n_level, null);
        // A new list on each view creation; populateCategories builds the adapters from it.
        categories = new ArrayList<>();

        newUpdatesText = (TextView) rootView.findViewById(R.id.category_new_updates_available);
        newUpdatesText.setOnClickListener(newUpdatesClickListener);

        categoriesRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_itemCategories);
        listView = (ExpandableListView) rootView.findViewById(R.id.explist_itemCategories);

        // progressbar for category fetching operation
        progressBar = (ProgressBar) rootView.findViewById(R.id.category_progressBar);

        // get error text view
        errorView = rootView.findViewById(R.id.error_CategoriesPage);
        errorDescription = (TextView) rootView.findViewById(R.id.error_screen_description);

        // Header and footer are inflated without a parent and added only to the expandable list,
        // so the banner and the footer spinner appear only in that layout.
        headerView = inflater.inflate(R.layout.categories_page_list_header, null);
        headerImage = (ImageView) headerView.findViewById(R.id.categoriesPage_header_image);

        View footerView = inflater.inflate(R.layout.load_more_footer, null);

        loadMoreProgressBar = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);

        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);

        Button retryBtn = (Button) rootView.findViewById(R.id.error_screen_retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When all three fetch steps report done and still nothing is shown, the cache's
                // collections are reset before retrying; otherwise the retry goes on with whatever
                // request requestNextPage picks next.
                if(categories.size()==0 && CategoryCache.categoriesFetched && CategoryCache.customCollectionsFetched && CategoryCache.smartCollectionsFetched)
                {
                    categoryCache.resetCollections();
                }

                requestNextPage();
            }
        });
        // The header stays hidden until a banner reply with image info arrives, so an empty header
        // takes no space.
        hideBanner();
        // The reply to code 19 comes back to handleBannerResponse; the category requests start
        // from onResume.
        sendRequest(19, null);

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        DebugLog.log(TAG, "onResume");

        // The redraw comes first so that requestNextPage sees the restored list size and shows the
        // full-screen spinner only when no rows could be shown.
        displayCachedResponse();
        requestNextPage();

        // The flag is only cleared here; the redraw above runs whether or not it was set.
        if(MainMenuTypeThree.refreshPending)
        {
            MainMenuTypeThree.refreshPending = false;
        }
    }

    /**
     * Records a screen-view analytics event each time it is called.
     */
    public void onPageSelected()
    {
        trackScreenView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is caught and only printed.
        try
        {
            if(categoryReceiver!=null)
            {
                activity.unregisterReceiver(categoryReceiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the list without a network call from the first source that has data: the new-updates
     * snapshot, then the in-memory cache list, then the JSON saved in preferences. The first two
     * redraw with a stored key; the JSON path also rebuilds the cache from the saved rows.
     */
    private void displayCachedResponse()
    {
        DebugLog.log(TAG, "displayCachedResponse()");

        String lastShownCategory;
        ArrayList<CategoryModel> offlineCategories;

        // The snapshot path uses the key captured with the snapshot rather than the saved
        // preference, and keeps the notice visible until it is tapped.
        if(CategoryCache.hasNewUpdates())
        {
            categories.clear();
            categories.addAll(CategoryCache.getNewUpdates());

            newUpdatesText.setVisibility(View.VISIBLE);

            currentCategoryKey = CategoryCache.getNewUpdatesFrom();

            DebugLog.log(TAG, "Displaying new updates available : "+currentCategoryKey);
            populateCategories(currentCategoryKey);
        }
        else
        {
            newUpdatesText.setVisibility(View.INVISIBLE);

            // Key last saved as displayed; an empty value makes populateCategories draw nothing.
            lastShownCategory = getPreference(getString(R.string.current_category_displayed_from), "");

            offlineCategories = CategoryCache.getCategoryList();

            // Example: after the view is recreated the static cache list may still hold 25 groups,
            // which are copied in and redrawn without reading the saved JSON.
            if(offlineCategories.size()>0)
            {
                categories.clear();
                categories.addAll(offlineCategories);

                DebugLog.log(TAG, "Displaying available categories : "+lastShownCategory);

                populateCategories(lastShownCategory);

                // The footer spinner shows only while a request is pending and there are rows for
                // it to sit under.
                if(CategoryCache.isLoading())
                {
                    if(categories.size() > 0)
                    {
                        loadMoreProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    loadMoreProgressBar.setVisibility(View.GONE);
                }
            }
            else
            {
                String json = getPreference("category_json", "");

                if(!TextUtils.isEmpty(json))
                {
                    // Gson needs the TypeToken to keep the element type; with a bare ArrayList
                    // class it would build maps instead of CategoryModel objects.
                    Type listType = new TypeToken<ArrayList<CategoryModel>>() {}.getType();
                    ArrayList<CategoryModel> models = gson.fromJson(json, listType);

                    // The reset must come before the addAll below, because it also empties this
                    // list; it sets every fetched flag to false and both page counters to zero, so
                    // requestNextPage starts again from the first category request.
                    clearCategoryCache(); // this will clear cache

                    categories.addAll(models);
                    // The rows also go into the static cache list, so the next
                    // displayCachedResponse takes the in-memory path.
                    CategoryCache.getCategoryList().addAll(models);

                    DebugLog.log(TAG, "Displaying cached response : "+lastShownCategory);

                    populateCategories(lastShownCategory);

                    if(CategoryCache.isLoading())
                    {
                        if(categories.size() > 0)
                        {
                            loadMoreProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        loadMoreProgressBar.setVisibility(View.GONE);
                    }
                }
                else
                {
                    categories.clear();

                    // The error shows only when no request is pending and smart collections, the
                    // last step, have been fetched; before that an empty list may still be filled.
                    if(!CategoryCache.isLoading() && CategoryCache.smartCollectionsFetched)
                    {
                        showError(getString(R.string.no_category_store));
                    }
                }
            }
        }
    }

    /**
     * Returns this list and the cache to the state before any fetch: all fetched flags false, both
     * page counters zero, the category and collection lists empty and loading off.
     */
    private void clearCategoryCache()
    {
        categories.clear();

        CategoryCache.categoriesFetched = false;
        CategoryCache.collectionsFetched = false;

        CategoryCache.getCategoryList().clear();

        CategoryCache.smartPageNo = 0;
        CategoryCache.customPageNo = 0;

        CategoryCache.customCollectionsFetched = false;
        CategoryCache.getCustomCollections().clear();

        CategoryCache.smartCollectionsFetched = false;
        CategoryCache.getSmartCollections().clear();

        // Loading is cleared so that requestNextPage is not held back by a request sent before the
        // reset.
        CategoryCache.setLoading(false);
    }

    /**
     * Forwards the code and data to the host activity with the messenger as reply address; without
     * an attached activity nothing is sent and no reply will come.
     */
    public void sendRequest(int what, Bundle data)
    {
        if(getActivity() != null)
        {
            ((AppBaseActivity) getActivity()).sendRequest(what, data, messenger);
        }
    }

    /**
     * Reply to code 4; only the REQUEST_STATUS flag is read from the reply.
     */
    private void handleCategoryResponse(Message msg)
    {
        try
        {
            DebugLog.log(TAG, "_handleCategoryResponse");

            // Cleared before the isAdded check, so a reply that reaches a detached fragment still
            // lets later requests go out.
            CategoryCache.setLoading(false);

            if (isAdded())
            {
                Bundle data = msg.getData();
                boolean reqStatus = data.getBoolean("REQUEST_STATUS");
                // While the cache reports categories not loaded, each failed reply sends the
                // request again at once through requestNextPage, which shows the connection error
                // and a toast instead when offline.
                if (!categoryCache.isCategoryLoaded() && !reqStatus)
                {
                    requestNextPage();
                }
            }
        }
        catch(Exception e)
        {
            // Failures are reported through ErrorReportTask with the app id and key from resources
            // rather than thrown on.
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Routes replies by request code: 4 categories, 39 custom collections, 40 smart collections,
     * 19 banner, the same codes sent by requestNextPage and onCreateView; other codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 4:
                    handleCategoryResponse(msg);
                    break;
                case 39:
                    handleCustomCollectionResponse(msg);
                    break;
                case 40:
                    handleSmartCollectionResponse(msg);
                    break;
                case 19:
                    handleBannerResponse(msg);
                    break;
            }
        }
    }

    /**
     * Sends one event with the category feature name, the screens action and the platform macro.
     */
    private void trackScreenView()
    {
        try
        {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(getActivity());

            JSONObject featureCategoryObj = new JSONObject();
            String featureName = getString(R.string.tag_analytics_category);

            featureCategoryObj.put(getString(R.string.tag_analytics_feature_name), featureName);
            featureCategoryObj.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));

            HashMap<String, Object> macromap = new HashMap<>();
            macromap.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));

            tracker.trackEvent(macromap, featureCategoryObj);
        }
        catch (Exception e)
        {
            new ErrorReportTask(getActivity(), e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * The banner is shown only when the reply succeeded and holds a BannerModel with image info
     * under the get_banners key; every other outcome hides the header.
     */
    private void handleBannerResponse(Message msg)
    {
        try
        {
            if (isAdded())
            {
                Bundle data = msg.getData();

                boolean reqStatus = data.getBoolean("REQUEST_STATUS");

                if (reqStatus)
                {
                    // A missing entry gives null here, which takes the hiding branch below.
                    banner = (BannerModel) data.getSerializable(getString(R.string.get_banners));
                    if(banner!=null && banner.getImageInfo()!=null)
                    {
                        // all good, show banner
                        displayBanner();
                    }
                    else
                    {
                        hideBanner();
                    }
                }
                else
                {
                    hideBanner();
                }
            }
        }
        catch(Exception e)
        {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Reply to code 39. Each reply with the fragment added goes straight to requestNextPage, which
     * keeps asking for custom pages until the cache reports them complete and then moves on to
     * smart collections.
     */
    private void handleCustomCollectionResponse(Message msg)
    {
        // Hidden here so that requestNextPage can show it again only if rows are on screen.
        loadMoreProgressBar.setVisibility(View.GONE);
        CategoryCache.setLoading(false);

        DebugLog.log(TAG, "_handleCustomCollectionResponce");
        if (isAdded())
        {
            requestNextPage();
        }
    }

    /**
     * Unlike the custom handler, this one doesn't chain another request. The loading flag is
     * cleared unconditionally, as there, so a detached fragment doesn't leave it set.
     */
    private void handleSmartCollectionResponse(Message msg)
    {
        loadMoreProgressBar.setVisibility(View.GONE);
        CategoryCache.setLoading(false);

        DebugLog.log(TAG, "_handleSmartCollectionResponce");
    }

    /**
     * Uses the flat recycler view for mobile categories and the expandable list for the other
     * three keys. Any other key, including the empty string saved when nothing is displayed,
     * matches no case and leaves the views as they are; a null key throws in the switch and is
     * reported.
     */
    private void populateCategories(String type)
    {
        try
        {
            DebugLog.log(TAG, "populateCategories " + type);

            switch (type)
            {
                case "category_mobile_categories":
                    populateMobileCategories();
                    break;

                case "category_main_menu":
                case "category_custom_categories":
                case "category_smart_categories":
                    populateExpandableCategories();
                    break;
            }
        }
        catch(Exception e)
        {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    private void populateMobileCategories()
    {
        errorView.setVisibility(View.GONE);
        loadMoreProgressBar.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);

        // With an empty list both lists keep their current visibility.
        if(categories.size()>0)
        {
            categoriesRecyclerView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // A new adapter and layout manager on each call start the list again from its first row.
        recyclerAdapter = new CategoryAdapter(getActivity(), categories);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        categoriesRecyclerView.setLayoutManager(layoutManager);
        categoriesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoriesRecyclerView.setAdapter(recyclerAdapter);
    }

    private void populateExpandableCategories()
    {
        errorView.setVisibility(View.GONE);
        loadMoreProgressBar.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);

        // Same visibility rule as the mobile variant; an empty list leaves both lists as they
        // were.
        if(categories.size()>0)
        {
            listView.setVisibility(View.VISIBLE);
            categoriesRecyclerView.setVisibility(View.GONE);
        }

        // initialize adapter
        expandableAdapter = new ExpandableCategoryAdapter(getActivity(), categories);

        // The adapter and all three listeners are set again on every call, each reading the shared
        // list.
        listView.setAdapter(expandableAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Only the first visible position and the visible count are passed on;
                // totalItemCount is not used.
                onListScrolled(firstVisibleItem, visibleItemCount);
            }
        });

        // listener for group heading click
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                try
                {
                    // groupPosition indexes the shared list directly, which matches because the
                    // adapter was built from it.
                    CategoryModel category = categories.get(groupPosition);
                    if(category == null)
                    {
                        return false;
                    }

                    // Groups with children only toggle, and the click is tracked only when a group
                    // opens; returning true keeps the list from toggling the group again itself.
                    if (category.getSubCategories() != null && category.getSubCategories().size() > 0) //if there has sub category
                    {
                        if (parent.isGroupExpanded(groupPosition))//close group
                        {
                            parent.collapseGroup(groupPosition);
                        }
                        else//open group
                        {
                            parent.expandGroup(groupPosition);
                            try
                            {
                                trackCategoryClick(category, null);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        return true; // indicating we have handled click event
                    }
                    else
                    {
                        // Leaf groups act by type: category opens the product list, product opens
                        // product details, webview opens the link held in tags; any other type
                        // does nothing.
                        if (category.getCategoryType().equalsIgnoreCase(getString(R.string.category)))// no sub category. user has clicked a category, open product activity
                        {
                            try
                            {
                                trackCategoryClick(category, null);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                            Intent inent = new Intent(activity, ProductActivity.class);
                            inent.putExtra("ID", category.getCategory_id());
                            inent.putExtra(getString(R.string.title), category.getCategory_name());
                            // Tags are blanked on the shared model before it goes into the intent,
                            // so the extra carries empty tags and the group in the list keeps them
                            // empty afterwards.
                            category.setTags("");
                            inent.putExtra(getString(R.string.categorymodel), category);
                            activity.startActivity(inent);
                            getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                        else if (category.getCategoryType().equalsIgnoreCase(getString(R.string.product)))// no sub category. user has clicked a product, open product details activity
                        {
                            try
                            {
                                trackCategoryClick(category, null);

                                Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                // AppDetails builds the details payload from the category, and ID
                                // is set to 0 alongside it.
                                intent.putExtra("TAG", detailsBuilder.buildDetails(category));
                                intent.putExtra("ID", 0);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                            catch(Exception e)
                            {
                                new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                        else if (category.getCategoryType().equalsIgnoreCase(getString(R.string.webview)))// redirect to webview
                        {
                            try
                            {
                                // For webview entries tags hold the URL; an empty value or the
                                // literal text null opens nothing.
                                if(!TextUtils.isEmpty(category.getTags()) && !category.getTags().equalsIgnoreCase("null"))
                                {
                                    final String link = category.getTags();

                                    if (!TextUtils.isEmpty(link))
                                    {
                                        trackFeatureEvent(getString(R.string.tag_analytics_webview));

                                        trackCategoryClick(category, null);

                                        Uri webViewUrl = Uri.parse(link);
                                        // The Custom Tab gets the app theme colour on its toolbar,
                                        // the page title, a back-arrow close icon and the default
                                        // share item.
                                        CustomTabsIntent.Builder builder1 = new CustomTabsIntent.Builder();
                                        builder1.setToolbarColor(appUtils.getThemeColor());
                                        builder1.setShowTitle(true);
                                        Bitmap backArrow = BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow);
                                        builder1.setCloseButtonIcon(backArrow);
                                        builder1.addDefaultShareMenuItem();
                                        CustomTabsIntent customTabsIntent1 = builder1.build();
                                        customTabsIntent1.launchUrl(getActivity(), webViewUrl);
                                        activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }

                // Leaf groups return false, so the list's own group-click handling still runs
                // after this.
                return false;
            }
        });

        // listener for sub item click
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                try
                {
                    // Children exist only under groups with sub-categories; any other click falls
                    // through to return false.
                    if (categories.get(groupPosition).getSubCategories() == null || categories.get(groupPosition).getSubCategories().size() == 0)
                    {
                        // do nothing
                    }
                    else
                    {
                        // there is subcategory
                        CategoryModel category = categories.get(groupPosition).getSubCategories().get(childPosition);

                        if (category == null)
                        {
                            return false;
                        }

                        if (category.getCategoryType().equalsIgnoreCase(getString(R.string.category)))// open product activity with this id
                        {
                            try
                            {
                                trackCategoryClick(categories.get(groupPosition), category);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                            Intent intent = new Intent(activity, ProductActivity.class);
                            intent.putExtra("ID", category.getCategory_id());
                            intent.putExtra(getString(R.string.title), category.getCategory_name());
                            category.setTags("");
                            intent.putExtra(getString(R.string.categorymodel), category);
                            activity.startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                        else if (category.getCategoryType().equalsIgnoreCase(getString(R.string.product)))// open product details activity
                        {
                            try
                            {
                                trackCategoryClick(categories.get(groupPosition), category);

                                Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                intent.putExtra("TAG", detailsBuilder.buildDetails(category));
                                intent.putExtra("ID", 0);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                            catch(Exception e)
                            {
                                new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                        else if(category.getCategoryType().equalsIgnoreCase(getString(R.string.webview)))// redirect to webview
                        {
                            try
                            {
                                String link = category.getTags();
                                if ((!TextUtils.isEmpty(category.getTags())) && (!category.getTags().equalsIgnoreCase("null")) && !TextUtils.isEmpty(link))
                                {
                                    //opening the webview
                                    trackFeatureEvent(getString(R.string.tag_analytics_webview));

                                    trackCategoryClick(categories.get(groupPosition), category);

                                    Uri webViewUrl = Uri.parse(link);
                                    CustomTabsIntent.Builder builder1 = new CustomTabsIntent.Builder();
                                    builder1.setToolbarColor(appUtils.getThemeColor());
                                    builder1.setShowTitle(true);
                                    Bitmap backArrow = BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow);
                                    builder1.setCloseButtonIcon(backArrow);
                                    builder1.addDefaultShareMenuItem();
                                    CustomTabsIntent customTabsIntent1 = builder1.build();
                                    customTabsIntent1.launchUrl(getActivity(), webViewUrl);
                                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                }
                            }
                            catch(Exception e)
                            {
                                new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }

                return false;
            }
        });
    }

    /**
     * Asks for the next page when the rows on screen come within three of the end, but not while
     * updates await the user's tap or when the cache reports no more to load; requestNextPage's
     * loading flag stops repeated scroll events from sending more than the first request.
     */
    private void onListScrolled(int firstVisibleItem, int visibleItemCount)
    {
        try
        {
            if(categoryCache.canLoadMore())
            {
                if(CategoryCache.hasNewUpdates())
                {

                }
                else
                {
                    // Example: with 20 groups, first visible 12 and 5 visible gives 12 + 5 + 3 =
                    // 20, which reaches 20 and requests; first visible 11 gives 19 and waits.
                    // Positions are flat list positions, which also count the header row and any
                    // open child rows, while the comparison uses the group count.
                    int threshold = firstVisibleItem + visibleItemCount + 3;
                    if(categories != null)
                    {
                        if (threshold >= categories.size())
                        {
                            requestNextPage();
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Acknowledging updates clears the flag first, so that displayCachedResponse takes its normal
     * path and requestNextPage is no longer blocked.
     */
    View.OnClickListener newUpdatesClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            newUpdatesText.setVisibility(View.INVISIBLE);
            CategoryCache.setNewUpdatesAvailable(false);

            String lastShownCategory = getPreference(getString(R.string.current_category_displayed_from), "");
            // With no saved key there is nothing to redraw, so the list is emptied and the
            // no-categories error is shown.
            if(TextUtils.isEmpty(lastShownCategory))
            {
                categories.clear();
                showError(getString(R.string.no_category_store));
            }
            else
            {
                displayCachedResponse();
                requestNextPage();
            }

            // Pending updates are cleared after redisplay, because displayCachedResponse would
            // otherwise read them.
            CategoryCache.getNewUpdates().clear();
            CategoryCache.setNewUpdatesFrom("");
        }
    };

    /**
     * Picks the next request from the cache state: the category request until categoriesFetched is
     * set, then custom collection pages until complete, then smart pages until complete; once both
     * are complete or collectionsFetched is set, nothing is sent. The loading flag, set before
     * sending and cleared by the reply handlers, holds back further calls while one is pending.
     */
    private void requestNextPage()
    {
        // Read before any change, so the spinner choice below reflects what was on screen when the
        // call began.
        int dataSize = categories.size();

        if(CategoryCache.isLoading())
        {
            // do nothing
        }
        else
        {
            if(CategoryCache.hasNewUpdates())
            {
                // do nothing
            }
            else
            {
                if(connectionDetector.isConnected())
                {
                    boolean load = false;

                    if(!CategoryCache.categoriesFetched)
                    {
                        // request 1st page category
                        CategoryCache.setLoading(true);
                        DebugLog.log(TAG, "Called category request");
                        sendRequest(4, null);
                        load = true;
                    }
                    else if(!CategoryCache.collectionsFetched)
                    {
                        // request next page custom collection
                        if(!categoryCache.isCustomCollectionsComplete())
                        {
                            // With rows on screen the footer spinner marks the extra page; with
                            // none the full-screen spinner below is used instead.
                            if(dataSize > 0)
                            {
                                loadMoreProgressBar.setVisibility(View.VISIBLE);
                            }

                            CategoryCache.setLoading(true);

                            DebugLog.log(TAG, "Called custom collection request Page no : "+(CategoryCache.customPageNo+1));
                            sendRequest(39, null);
                            load = true;
                        }
                        else if(!categoryCache.isSmartCollectionsComplete())
                        {
                            if(dataSize > 0)
                            {
                                loadMoreProgressBar.setVisibility(View.VISIBLE);
                            }

                            CategoryCache.setLoading(true);

                            DebugLog.log(TAG, "Called smart collection request Page no : "+(CategoryCache.smartPageNo+1));
                            sendRequest(40, null);
                            load = true;
                        }
                    }

                    // Example: a first launch with an empty list shows the central spinner and
                    // hides both lists, while a later page with 25 rows on screen only hides the
                    // error view.
                    if(load)
                    {
                        if(dataSize == 0)
                        {
                            progressBar.setVisibility(View.VISIBLE);
                            categoriesRecyclerView.setVisibility(View.INVISIBLE);
                            listView.setVisibility(View.INVISIBLE);
                        }
                        errorView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Offline with rows on screen keeps them and only shows the toast; offline
                    // with nothing shown also replaces the lists with the connection error.
                    if(dataSize == 0)
                    {
                        showError(getString(R.string.check_internet));
                    }

                    showToast(getResources().getString(R.string.check_internet));
                }
            }
        }
    }

    /**
     * Same event shape as trackScreenView, but the feature name comes from the caller; here it
     * marks webview opens.
     */
    private void trackFeatureEvent(String featureName)
    {
        try
        {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(getActivity());

            JSONObject featureCategoryObj = new JSONObject();

            featureCategoryObj.put(getString(R.string.tag_analytics_feature_name), featureName);

            featureCategoryObj.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));

            HashMap<String, Object> macromap = new HashMap<>();
            macromap.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            tracker.trackEvent(macromap, featureCategoryObj);
        }
        catch (Exception e)
        {
            new ErrorReportTask(getActivity(), e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * The group's id and name go into the macro map; the child's id and name and the sub-category
     * action are added only when a child was clicked, otherwise the category-click action is used.
     */
    private void trackCategoryClick(CategoryModel category, CategoryModel subCategory)
    {
        try
        {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);

            HashMap<String, Object> macroMap = new HashMap<>();

            macroMap.put(getString(R.string.tag_analytics_macro_category_id), category.getCategory_id());
            macroMap.put(getString(R.string.tag_analytics_macro_category_name), category.getCategory_name());

            if(subCategory != null)
            {
                macroMap.put(getString(R.string.tag_analytics_macro_sub_category_id), subCategory.getCategory_id());
                macroMap.put(getString(R.string.tag_analytics_macro_sub_category_name), subCategory.getCategory_name());
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_category));

            if(subCategory != null)
            {
                jsonObject.put(getString(R.string.tag_analytics_action), getString(R.string.action_subcategory_click));
            }
            else
            {
                jsonObject.put(getString(R.string.tag_analytics_action), getString(R.string.action_category_click));
            }

            tracker.trackEvent(macroMap, jsonObject);
        }
        catch(Exception e)
        {
            new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * After the view is updated, any pending updates are snapshotted from the current list and
     * key. A later displayCachedResponse can then redraw exactly this state.
     */
    public class CategoryBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The type extra names the collection the update came from and selects the branch in
            // handleCategoryUpdate.
            String type = intent.getStringExtra("type");
            DebugLog.log(TAG, "Broadcasted " + type);

            handleCategoryUpdate(type);

            // Only the list and key are copied here; the new-updates flag itself is set by
            // handleCategoryUpdate or checkForNewUpdates.
            if(CategoryCache.hasNewUpdates())
            {
                CategoryCache.setNewUpdatesFrom(currentCategoryKey);
                CategoryCache.getNewUpdates().clear();
                CategoryCache.getNewUpdates().addAll(categories);
            }
        }
    }

    /**
     * Shows the header, points its click at the banner's target and loads the image with Picasso;
     * without image info the header is hidden.
     */
    private void displayBanner()
    {
        ImageInfo image = banner.getImageInfo();
        if(image != null)
        {
            headerImage.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);

            headerImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Banner types reuse the category, product and webview strings used for
                        // list entries; a category banner passes the banner's own id and name, and
                        // the category model only when the banner has one.
                        if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.category)))
                        {
                            CategoryModel category = banner.getCategoryModel();
                            Intent intent = new Intent(view.getContext(), ProductActivity.class);
                            intent.putExtra("ID", banner.getBanner_id());
                            intent.putExtra(getString(R.string.title), banner.getBanner_name());
                            if (category != null)
                            {
                                intent.putExtra(getString(R.string.categorymodel), category);
                            }
                            startActivity(intent);
                        }
                        else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.product)))
                        {
                            try
                            {
                                Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                intent.putExtra("TAG", detailsBuilder.getProductFromBanner(banner));
                                intent.putExtra("ID", 0);
                                startActivity(intent);
                            }
                            catch(Exception e)
                            {
                                new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                        else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.webview)))
                        {
                            try
                            {
                                //open web view
                                if (!TextUtils.isEmpty(banner.getBanner_url()))
                                {
                                    // Webview banners open in MainActivityContainer rather than a
                                    // Custom Tab; the container receives a feature JSON with the
                                    // banner name, a fixed container_id, the app details and the
                                    // URL under elements_json.
                                    JSONObject featureObj = new JSONObject();

                                    featureObj.put("feature_name", banner.getBanner_name());
                                    featureObj.put("container_id", "4");
                                    featureObj.put("app_details", detailsBuilder.getAppDetails());

                                    JSONObject elementsObj = new JSONObject();
                                    elementsObj.put("webview_url", banner.getBanner_url());

                                    featureObj.put("elements_json", elementsObj);

                                    Intent webIntent = new Intent(activity, MainActivityContainer.class);
                                    webIntent.putExtra("feature_details", featureObj.toString());
                                    startActivity(webIntent);
                                }
                            }
                            catch(Exception e)
                            {
                                new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }
                }
            });

            // The image view is already visible before loading; onSuccess only repeats that, while
            // onError hides both header and image.
            Picasso.with(getActivity()).load(image.getSrc())
                    .into(headerImage, new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            headerImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError()
                        {
                            hideBanner();
                        }
                    });
        }
        else
        {
            hideBanner();
        }
    }

    /**
     * Hides both the header row and its image so the expandable list starts with the categories.
     */
    private void hideBanner()
    {
        headerView.setVisibility(View.GONE);
        headerImage.setVisibility(View.GONE);
    }

    /**
     * Skipped when the fragment is not added; otherwise every list and spinner gives way to the
     * error view and its message.
     */
    private void showError(String error)
    {
        if(isAdded())
        {
            loadMoreProgressBar.setVisibility(View.GONE);

            errorDescription.setText(error);
            errorView.setVisibility(View.VISIBLE);

            listView.setVisibility(View.GONE);
            categoriesRecyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Decides for one broadcast whether the latest categories are drawn, appended, saved for later
     * or announced as new updates. The JSON saved under category_json and the saved displayed-from
     * key record what is on screen; a differing list from another source raises the notice instead
     * of replacing the rows.
     */
    private void handleCategoryUpdate(String collectionType)
    {
        ArrayList<CategoryModel> latestCategories = CategoryCache.getLatestCategories();

        // Serialised first so it can be compared with, and stored as, the saved JSON.
        String json = gson.toJson(latestCategories);

        String key = "category_json";
        String prevJson = getPreference(key, "");

        // Re-read here so that checkForNewUpdates and the receiver's snapshot see the key saved by
        // earlier updates.
        currentCategoryKey = getPreference(getString(R.string.current_category_displayed_from), "");

        // collectionType must not be null, since a switch on a null String throws
        // NullPointerException.
        switch (collectionType)
        {
            case "category_mobile_categories":
            case "category_main_menu":
                // Mobile and main-menu lists: with nothing saved an empty list re-requests and a
                // non-empty one is saved and added; the same JSON replaces the rows; a different
                // JSON either resets the saved state when empty or is saved and announced.
                if(TextUtils.isEmpty(prevJson))
                {
                    // nothing saved yet, so store it locally
                    if(latestCategories.size() == 0)
                    {
                        // no data from server, so request 1st page of category

                        requestNextPage();
                        return; // don't populate categories
                    }
                    else
                    {
                        saveDisplayedFrom(collectionType);
                        savePreference(key, json);

                        categories.addAll(latestCategories);
                    }
                }
                else if(prevJson.equals(json))
                {
                    // prev json is same as current json. so this category is displayed.
                    categories.clear();
                    categories.addAll(latestCategories);
                }
                else if (latestCategories.size() == 0)
                {
                    // The old key is read before the reset below, so populateCategories at the end
                    // redraws the rows still on screen with their old layout.
                    collectionType = getPreference(getString(R.string.current_category_displayed_from), "");

                    // Reset everything
                    saveDisplayedFrom("");
                    savePreference(key, "");
                    newUpdatesText.setVisibility(View.VISIBLE);
                    CategoryCache.setNewUpdatesAvailable(true);
                }
                else
                {
                    // previously some other page of categories were displayed.so new updates available
                    saveDisplayedFrom(collectionType);
                    savePreference(key, json);
                    newUpdatesText.setVisibility(View.VISIBLE);
                    CategoryCache.setNewUpdatesAvailable(true);

                    return;  // return here as we don't need to populate currently visible category
                }
                break;

            // Custom and smart collections go through the source check first, then through the
            // mode-specific rules below.
            case "category_custom_categories":
            case "category_smart_categories":

                DebugLog.log(TAG, "Page cPageNo : "+CategoryCache.customPageNo);
                DebugLog.log(TAG, "Page sPageNo : "+CategoryCache.smartPageNo);

                // check if current category is same as previously displayed category. if not, we have new updates
                if(checkForNewUpdates(currentCategoryKey, collectionType))
                {
                    if(latestCategories.size() == 0)
                    {
                        // we got no categories from server, so reset the saved data
                        saveDisplayedFrom("");
                        savePreference(key, "");
                    }
                    else
                    {
                        // save data. don't populate currently visible category, as it will be replaces with new category
                        saveDisplayedFrom(collectionType);
                        savePreference(key, json);
                    }

                    return;
                }
                else
                {
                    // In custom-collections mode the latest list replaces the rows when nothing is
                    // saved or it equals the saved JSON; a changed list is only announced and not
                    // saved, so the redraw below shows the old rows.
                    if(CategoryCache.customCollectionsMode)
                    {
                        if(TextUtils.isEmpty(prevJson))
                        {
                            categories.clear();
                            categories.addAll(latestCategories);
                            saveDisplayedFrom(collectionType);
                            savePreference(key, json);
                        }
                        else if(prevJson.equals(json))
                        {
                            // prev json is same as current json. so this category is displayed.
                            DebugLog.log(TAG , "Json is same");
                            categories.clear();
                            categories.addAll(latestCategories);
                        }
                        else
                        {
                            // previously some other page of categories were displayed.so new updates available
                            DebugLog.log(TAG , "Json Changed");

                            newUpdatesText.setVisibility(View.VISIBLE);
                            CategoryCache.setNewUpdatesAvailable(true);
                        }
                    }
                    else if(CategoryCache.getCustomCollections().size() == 0 && CategoryCache.customCollectionsFinished)
                    {
                        if(TextUtils.isEmpty(prevJson))
                        {
                            if(latestCategories.size() > 0)
                            {
                                categories.clear();
                                categories.addAll(latestCategories);
                                saveDisplayedFrom(collectionType);
                                savePreference(key, json);
                            }
                        }
                        else if(prevJson.equals(json))
                        {
                            // prev json is same as current json. so this category is displayed.
                            DebugLog.log(TAG , "Json is same");
                            categories.clear();
                            categories.addAll(latestCategories);
                        }
                        else if(latestCategories.size() > 0)
                        {
                            // previously some other page of categories were displayed.so new updates available
                            DebugLog.log(TAG , "Json Changed");

                            newUpdatesText.setVisibility(View.VISIBLE);
                            CategoryCache.setNewUpdatesAvailable(true);

                            saveDisplayedFrom(collectionType);
                            savePreference(key, json);
                            return;
                        }
                        // got no custom collections
                        else
                        {
                            // json doesn't match
                            DebugLog.log(TAG , "Json Changed");

                            // some data was received. but empty. so reset the data
                            newUpdatesText.setVisibility(View.VISIBLE);
                            CategoryCache.setNewUpdatesAvailable(true);

                            saveDisplayedFrom("");
                            savePreference(key, "");
                        }
                    }
                    else
                    {
                        // append the fetched page
                        categories.addAll(latestCategories);
                    }
                }

                // The empty-store error is shown only after smart collections, the last step, have
                // been fetched and neither this list nor the cache list holds any rows.
                if(collectionType.equals("category_smart_categories"))
                {
                    if(categories.size() == 0 && CategoryCache.smartCollectionsFetched)
                    {
                        if (CategoryCache.getCategoryList().size() == 0)
                        {
                            showError(getString(R.string.no_category_store));
                            return;
                        }
                    }
                }
                break;
        }

        // show whatever categories are available
        populateCategories(collectionType);
    }

    /**
     * Reports whether collectionType counts as a change from the collection on screen, and when it
     * does also shows the notice and sets the cache flag, so calling it has side effects. Nothing
     * on screen or the same type is never new; any other change is new, except smart after custom.
     * Example: custom shown with collections present and a smart page arriving gives false, so the
     * caller appends it.
     */
    public boolean checkForNewUpdates(String currentCategoryKey, String collectionType)
    {
        boolean newUpdates = false;

        if(TextUtils.isEmpty(currentCategoryKey))
        {
            // currently nothing is being displayed
            newUpdates = false;
        }
        else
        {
            // got some categories to display

            if(currentCategoryKey.equals(collectionType))   // categories displayed and received are of same type.
            {
                newUpdates = false;
            }
            else if(collectionType.equals(getString(R.string.category_smart_categories))) // smart categories received after custom categories
            {
                if(CategoryCache.getCustomCollections().size() == 0 && CategoryCache.customCollectionsFinished)
                {
                    newUpdates = true;
                }
                else
                {
                    newUpdates = false;
                }
            }
            else
            {
                newUpdates = true;
            }
        }

        if(newUpdates)
        {
            newUpdatesText.setVisibility(View.VISIBLE);
            DebugLog.log(TAG, "New updates availalbe");
            CategoryCache.setNewUpdatesAvailable(true);
        }

        return newUpdates;
    }

    /**
     * Saves the displayed collection key that displayCachedResponse, the new-updates click and
     * handleCategoryUpdate read back; an empty string means nothing is displayed.
     */
    private void saveDisplayedFrom(String type)
    {
        savePreference(getString(R.string.current_category_displayed_from), type);
    }
}
