/*
 * Builds the home screen as a vertical list of configurable sections (sliding banners, promo image
 * rows, staggered image grids and product rows) from a static list of LayoutModel objects that
 * outlives any one fragment instance. Requests go out through the hosting AppBaseActivity together
 * with this fragment's Messenger, and MessageHandler routes each reply by its what code to a
 * handler that swaps in layouts, fills a product row, or refreshes a cart or wishlist cell.
 * CollectionsAdapter chooses a holder for each layout type. For product sections it builds a
 * nested ProductAdapter and records the holder in collectionHolders, keyed by position, so later
 * replies can find that row. firstPendingPosition moves forward past sections found empty and
 * decides which section gets the top margins. VariantChooserDialog lets the user pick option
 * values before a product with several variants goes to the cart.
 */
package nornerio.android.app.categories;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import ecommerce.plobalapps.shopify.common.Utility;

import nornerio.android.app.R;
import nornerio.android.app.activities.AppBaseActivity;
import nornerio.android.app.activities.MainActivityContainer;
import nornerio.android.app.activities.ProductActivity;
import nornerio.android.app.activities.ProductDetailsActivity;
import nornerio.android.app.helpers.AppDetails;
import nornerio.android.app.helpers.MainTabController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.customView.EmptyStateView;
import plobalapps.android.baselib.customView.ErrorView;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ProductOptions;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class HomeFragment extends BaseFragment {

    /**
     * Static, so the list survives recreation of the fragment. onCreateView checks it to decide
     * whether the list must be requested again, and CollectionsAdapter reads it directly for every
     * position it binds.
     */
    public static ArrayList<LayoutModel> layouts;
    private static boolean isFirstLoad = false;
    private static boolean isRefreshPending = false;
    /**
     * Holds the newer layout list from an update reply until the user taps the updates banner.
     * Being static, it stays pending across fragment instances.
     */
    private static ArrayList<LayoutModel> pendingLayouts;
    /**
     * Static, so a recreated view can show the updates banner again in onCreateView without
     * waiting for a new reply.
     */
    public static boolean hasNewUpdates = false;
    private Picasso imageLoader;
    private TextView updatesBanner;
    /**
     * Maps the string form of a row's position to its holder, so cart, wishlist and product
     * replies can reach that row's ProductAdapter. Rebinding a position overwrites its entry.
     * notifyAdapters walks the entries in insertion order.
     */
    private LinkedHashMap<String, CollectionsAdapter.CollectionViewHolder> collectionHolders;
    /**
     * Half the full display width in pixels. It is the banner pager height and the base height for
     * promo images.
     */
    private int halfScreenWidth;
    private EmptyStateView emptyStateView;
    private ErrorView errorView;
    private AppDetails appDetailsHelper;
    private Utility utility;
    private CategoryCache sessionHelper;
    private RecyclerView collectionsRecycler;
    private CollectionsAdapter adapter;
    private MainTabController mainCallback;
    private Button retryButton;
    private View errorLayout;
    private TextView errorText;
    /**
     * Written by WishlistClickListener from the clicked view's tag before it looks up the product.
     */
    private int clickedPosition = -1;
    boolean isVisibleToUser = false;
    private Gson gson = new Gson();
    private String logTag = HomeFragment.class.getSimpleName();
    private boolean isReloading = false;
    /**
     * sendRequest drops action 2 while this is true; no other request is affected.
     */
    private boolean isStopped = false;
    /**
     * Position of the first section expected to show content; that section gets extra margins when
     * bound. Binders and handleProductResponse move it forward by one when the section at this
     * position turns out empty. For example, if section 0 has limit 0, binding it moves the value
     * to 1, so section 1 receives the top margin.
     */
    private int firstPendingPosition = 0;
    /**
     * Read once in onCreateView. When false, the variant dialog skips variants that track quantity
     * and have less than one in stock, both in the first option values and in the initial
     * selection.
     */
    private boolean showOutOfStock = true;
    /**
     * One non-cancelable dialog shared by every cart action. It is shown just before a cart
     * request is sent and dismissed in handleCartResponse when the reply arrives.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Applies a pending update only when one was flagged. firstPendingPosition is reset to 0
     * because the new list is laid out from its first section again. checkAllLayoutsEmpty(false)
     * counts only sections with limit 0, so a new list whose sections all have limit 0 falls back
     * to the error state.
     */
    private View.OnClickListener onUpdatesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (hasNewUpdates) {
                firstPendingPosition = 0;
                setLayouts(pendingLayouts);
                checkAllLayoutsEmpty(false);
                pendingLayouts = null;
                hasNewUpdates = false;
            }
            updatesBanner.setVisibility(View.GONE);

        }
    };
    /**
     * The Handler is created with no Looper argument, so replies are delivered on the Looper of
     * the thread that constructs this fragment. Every request carries this Messenger so its reply
     * comes back to MessageHandler.
     */
    private final Messenger messenger = new Messenger(new MessageHandler());

    /**
     * Wires the views and helpers, then sends three requests. When the static layouts list already
     * holds sections, the adapter is attached at once and request 34 is told not to send the list
     * back ("send_list" false). Otherwise the list is requested and attached later in
     * handleUpdateResponse. The cast of activity to MainTabController throws if the host does not
     * implement it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout params declared on the XML root are not
        // applied.
        View rootView = inflater.inflate(R.layout.home_screen_new, null);

        halfScreenWidth = getHalfScreenWidth();
        DebugLog.log(logTag, "Half Screen Width : " + halfScreenWidth);
        adapter = new CollectionsAdapter();

        imageLoader = Picasso.with(activity);

        sessionHelper = CategoryCache.getInstance(activity);

        appDetailsHelper = AppDetails.getInstance(activity);

        errorLayout = rootView.findViewById(R.id.error_HomeScreen);
        retryButton = (Button) rootView.findViewById(R.id.error_screen_retry_btn);
        errorText = (TextView) rootView.findViewById(R.id.error_screen_description);
        updatesBanner = (TextView) rootView.findViewById(R.id.home_new_updates_available);
        updatesBanner.setOnClickListener(onUpdatesClickListener);

        mainCallback = (MainTabController) activity;

        collectionsRecycler = (RecyclerView) rootView.findViewById(R.id.home_screen_collections_popular_product_gridview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        collectionsRecycler.setLayoutManager(linearLayoutManager);

        emptyStateView = new EmptyStateView(activity);

        errorView = new ErrorView(activity);

        collectionHolders = new LinkedHashMap<>();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);

        Bundle params = new Bundle();
        params.putString("TAG", getString(R.string.home_tab));
        // A list kept from an earlier instance is shown straight away, and the banner reappears if
        // an update was already flagged.
        if (layouts != null && layouts.size() > 0) {
            params.putBoolean("send_list", false);
            adapter = new CollectionsAdapter();
            collectionsRecycler.setAdapter(adapter);
            if (hasNewUpdates) {
                updatesBanner.setVisibility(View.VISIBLE);
            }
        } else {
            params.putBoolean("send_list", true);
        }
        // The reply to 34 is routed by MessageHandler to handleUpdateResponse, which installs the
        // list and may stash a newer one.
        sendRequest(34, params);
        sendRequest(11, null);
        sendRequest(38, null);

        // When connected, the retry hides the error panel, shows the list and rebinds every
        // section. It then rechecks the limits, which may bring the error back if every section
        // has limit 0. When offline, it only shows the connectivity message. Any exception is
        // swallowed.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (connectionDetector.isConnected()) {
                        errorLayout.setVisibility(View.GONE);
                        collectionsRecycler.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        checkAllLayoutsEmpty(false);
                    } else {
                        showError(getString(R.string.check_internet));
                    }
                } catch (Exception ex) {
                }
            }
        });

        utility = Utility.getInstance(activity);
        // The result is used later by VariantChooserDialog, whose instances are created after this
        // point.
        showOutOfStock = utility.showOutOfStockProducts(getString(R.string.show_out_of_stock_products_home));

        return rootView;
    }

    /**
     * Uses the system display metrics, so this is the whole display width rather than the window
     * width. For example, 1080 px gives 540.
     */
    private int getHalfScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels / 2;
    }

    /**
     * Only reveals the error panel and sets its text. Callers hide the list themselves when
     * needed.
     */
    private void showError(String error) {

        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(error);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Dispatches on the banner type, compared case-insensitively with string resources. Webview
     * banners open MainActivityContainer with a JSON payload, external ones open a Custom Tab,
     * product banners open ProductDetailsActivity, and category-like ones open ProductActivity.
     * The click is tracked afterwards for every type, even when no branch matched or the URL was
     * missing. Any exception is handed to ErrorReportTask.
     */
    private void onBannerClicked(String tag, BannerModel banner, int position) {
        try {
            if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.webview))) {
                // A URL equal to the text "null", in any case, counts as missing along with an
                // empty one.
                if (!TextUtils.isEmpty(banner.getWeb_url()) && !banner.getWeb_url().equalsIgnoreCase("null")) {
                    JSONObject jsonObject = new JSONObject();
                    // MainActivityContainer receives feature_name (a single space when the banner
                    // has no name), container_id, app details, and the URL nested under
                    // elements_json.webview_url.
                    if (!TextUtils.isEmpty(banner.getBanner_name()))
                        jsonObject.put("feature_name", banner.getBanner_name());
                    else jsonObject.put("feature_name", " ");

                    jsonObject.put("container_id", "4");

                    jsonObject.put("app_details", appDetailsHelper.getAppDetails());
                    JSONObject parentJson = new JSONObject();
                    parentJson.put("webview_url", banner.getWeb_url());
                    jsonObject.put("elements_json", parentJson);
                    Intent intent = new Intent(activity, MainActivityContainer.class);
                    intent.putExtra("feature_details", jsonObject.toString());
                    startActivity(intent);
                }
            } else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.external_webview))) {
                if (!TextUtils.isEmpty(banner.getWeb_url()) && !banner.getWeb_url().equalsIgnoreCase("null")) {
                    Uri uri = Uri.parse(banner.getWeb_url());
                    // The Custom Tab uses the theme colour as its toolbar colour, shows the page
                    // title, uses the back arrow as its close icon, and offers the default share
                    // item.
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(appUtils.getThemeColor());
                    builder.setShowTitle(true);
                    builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow));
                    builder.addDefaultShareMenuItem();
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(getActivity(), uri);
                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            } else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.product))) {
                Intent intent = new Intent(activity, ProductDetailsActivity.class);
                // The product passed on is built from the banner by AppDetails, not fetched here.
                intent.putExtra("TAG", appDetailsHelper.getProductFromBanner(banner));
                intent.putExtra("ID", 0);
                startActivity(intent);
            } else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.category))) {
                Intent intent = new Intent(activity, ProductActivity.class);
                intent.putExtra("ID", banner.getBanner_id());
                intent.putExtra(getString(R.string.title), banner.getBanner_name());
                intent.putExtra(getString(R.string.categorymodel), banner.getCategoryModel());
                startActivity(intent);

            } else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.sub_categories))
                    || banner.getType_of_banner().equalsIgnoreCase(getString(R.string.all_products))) {
                Intent intent = new Intent(activity, ProductActivity.class);
                intent.putExtra("ID", banner.getBanner_id());
                intent.putExtra(getString(R.string.title), banner.getBanner_name());
                intent.putExtra(getString(R.string.categorymodel), banner.getCategoryModel());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }

            // Runs after navigation, so a failure while building the intent skips tracking and
            // goes to the catch block.
            trackBannerClick(tag, banner, position);

        } catch (Exception e) {

            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Fills a promo row with one tappable image for each of the first getLimit() banners whose URL
     * is non-empty. It expects the list to hold at least getLimit() entries. Layout "2" uses the
     * circle item with its name label shown, and layout "1" fixes the image height. A null or
     * empty list hides the whole row.
     */
    private void populateBannerLayout(LinearLayout container, LayoutModel layout) {

        ArrayList<BannerModel> list = layout.getList();

        if (list != null && list.size() > 0) {
            container.setVisibility(View.VISIBLE);
            // The container is reused when a holder is rebound, so old children are removed before
            // new ones are added.
            container.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View child = null;
            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            Picasso picasso = Picasso.with(getContext());
            for (int i = 0; i < layout.getLimit(); i++) {
                final BannerModel banner = list.get(i);
                final String bannerUrl = banner.getBanner_url();
                if (!TextUtils.isEmpty(bannerUrl)) {
                    if (layout.getLayout_id().equalsIgnoreCase("2")) {
                        child = inflater.inflate(R.layout.home_page_new_collection_image_layout_for_circle, null);
                    } else {
                        child = inflater.inflate(R.layout.home_page_new_collection_image_layout, null);
                    }
                    TextView textView = (TextView) child.findViewById(R.id.home_page_collection_image_layout_textView);
                    if (layout.getLayout_id().equalsIgnoreCase("2")){
                        textView.setText(banner.getBanner_name());
                        textView.setVisibility(View.VISIBLE);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    float weightSum = 0.0f;

                    // Each child gets weight 1/limit so the images share the row equally. For
                    // example, limit 4 gives 0.25 each, and four children fill the row. The guard
                    // avoids division by zero.
                    if (layout.getLimit() > 0) {
                        weightSum = 1.0f / layout.getLimit();
                    }

                    params.weight = weightSum;
                    child.setLayoutParams(params);
                    ImageView category_Imgview = (ImageView) child.findViewById(R.id.popular_offer_1);
                    // The loop index is stored as the tag so the click handler can report the
                    // banner's position.
                    child.setTag(i);
                    // For example, with halfScreenWidth 540 and a 16 px margin dimension, images
                    // are 524 px tall.
                    int imageHeight = halfScreenWidth-(int)activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom);
                    if (layout.getLayout_id().equalsIgnoreCase("1")) {
                        category_Imgview.getLayoutParams().height = imageHeight;
                    }
                    // A width of 0 in resize lets Picasso scale the width to keep the aspect
                    // ratio. On failure the load is retried through ScaleToSizeTransformation at
                    // screen width by the same height. A second failure shows the no-image
                    // drawable.
                    picasso.load(bannerUrl).resize(0, imageHeight).into(category_Imgview, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // The callback can arrive after the fragment has been detached. The
                            // retry is skipped then, because it needs the fragment's activity.
                            if (isAdded()) {
                                picasso.load(bannerUrl).transform(new ru.truba.touchgallery.ScaleToSizeTransformation(activity, screenWidth, imageHeight)).into(category_Imgview, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError() {
                                        category_Imgview.setImageResource(R.drawable.icon_product_no_image);
                                    }
                                });
                            }
                        }
                    });
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // If the tag cannot be parsed, position 0 is reported instead.
                            int tag = 0;
                            try {
                                tag = Integer.parseInt(v.getTag().toString());
                            } catch (Exception ex) {

                            }
                            onBannerClicked(getString(R.string.tag_type_promo), banner, tag);
                        }
                    });
                    container.addView(child);
                }
            }
        } else {
            container.setVisibility(View.GONE);
        }


    }


    /**
     * Loads at the given height with the width scaled to keep the aspect ratio. On failure it
     * retries once through ScaleToSizeTransformation at width by height, and a second failure
     * shows the no-image drawable. The progress bar is hidden on every outcome except a first
     * failure after the fragment has been detached. The width is used only by the retry.
     */
    public void loadImage(String url, final ImageView imageView, final ProgressBar progressBar, final int width, final int height) {

        imageLoader.load(url).resize(0, height).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError() {

                if (isAdded()) {
                    imageLoader.load(url).transform(new ru.truba.touchgallery.ScaleToSizeTransformation(activity, width, height)).into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.INVISIBLE);
                            imageView.setImageResource(R.drawable.icon_product_no_image);
                        }
                    });
                }
            }
        });
    }

    /**
     * Routes replies by what: 10 to the wishlist handler, 9 to the cart handler, 55 to the
     * product-list handler and 34 to the layout update handler. Other codes go to the default
     * Handler behaviour.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 10:
                    handleWishlistResponse(msg);
                    break;

                case 9:
                    handleCartResponse(msg);
                    break;

                case 55:
                    handleProductResponse(msg);
                    break;

                case 34:
                    handleUpdateResponse(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Supplies the pages of a sliding banner section, one page per banner up to the layout's
     * limit.
     */
    public class BannerPagerAdapter extends PagerAdapter {

        private ArrayList<BannerModel> banners;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutModel layoutModel;

        public BannerPagerAdapter(LayoutModel layoutModel) {
            this.layoutModel = layoutModel;
            this.banners = layoutModel.getList();
        }

        @Override
        public int getCount() {
            // The page count is the layout's limit, not the list size, so instantiateItem expects
            // the list to hold at least that many banners.
            return layoutModel.getLimit();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, because PagerAdapter expects instantiateItem to add the
            // view itself, which happens just before the return.
            View view = inflater.inflate(R.layout.home_pager_new_item, container, false);

            final ImageView imageView = (ImageView) view.findViewById(R.id.pager_item_imageView);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pager_item_progressBar);
            final BannerModel banner = banners.get(position);
            // When the URL is null or the fragment is detached, no load starts and the progress
            // bar stays as inflated. An empty URL shows the placeholder straight away.
            if (banner.getBanner_url() != null && isAdded()) {

                if (!TextUtils.isEmpty(banner.getBanner_url())) {
                    final int width = getResources().getDisplayMetrics().widthPixels;
                    // Pages are cropped to the full display width and the home item height. A
                    // failed load is retried through ScaleToSizeTransformation at the same size
                    // before the placeholder is used.
                    imageLoader.load(banner.getBanner_url()).resize(width, (int) getResources().getDimension(R.dimen.home_page_item_height)).centerCrop().into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            if (isAdded()) {
                                imageLoader.load(banner.getBanner_url()).transform(new ru.truba.touchgallery.ScaleToSizeTransformation(activity, width, (int) getResources().getDimension(R.dimen.home_page_item_height))).into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        progressBar.setVisibility(View.GONE);
                                        imageView.setImageResource(R.drawable.icon_product_no_image);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    imageView.setImageResource(R.drawable.icon_product_no_image);
                    progressBar.setVisibility(View.GONE);
                }
            }

            // The page position stored here is read back in the click handler as the banner
            // position for tracking.
            imageView.setTag(position);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    int tag = 0;
                    try {
                        tag = Integer.parseInt(v.getTag().toString());

                    } catch (Exception ex) {

                    }

                    onBannerClicked(getString(R.string.tag_type_banner), banner, tag);


                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view returned as the key by instantiateItem.
            container.removeView(((View) object));
        }
    }

    /**
     * Rebinds every product row recorded so far, then runs the empty check in the mode that also
     * treats product sections without products as empty. Any exception is handed to
     * ErrorReportTask.
     */
    public void notifyAdapters() {

        try {
            for (Map.Entry<String, CollectionsAdapter.CollectionViewHolder> entry : collectionHolders.entrySet()) {
                entry.getValue().productAdapter.notifyDataSetChanged();
            }
            checkAllLayoutsEmpty(true);
        } catch (Exception e) {

            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

        }
    }

    /**
     * Builds a staggered section whose generic object is a list of column layouts. Each column
     * becomes a vertical LinearLayout of width w/2 and height w/2 plus the adjust dimension,
     * weighted 1 in a container with weight sum 2, so two columns fill the row. Each tile is sized
     * by its view_type, and types that match no branch are skipped. A failure, such as a null view
     * type, stops the build and goes to ErrorReportTask, leaving only the columns already added.
     */
    private void bindStaggeredLayout(CollectionsAdapter.StaggeredViewHolder holder, LayoutModel layout) {
        try {
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            ArrayList<LayoutModel> list = (ArrayList<LayoutModel>) layout.getGeneric_object();
            LinearLayout.LayoutParams layoutParams = null;
            holder.container.setWeightSum(2);
            for (int i = 0; i < list.size(); i++) {
                LayoutModel vertical_layout = list.get(i);
                ArrayList<BannerModel> banners_model = vertical_layout.getList();
                LinearLayout vertical = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.home_staggred_view_vertical, null);


                // For example, on a 1080 px display each column is 540 px wide and 540 px plus the
                // adjust dimension tall.
                layoutParams = new LinearLayout.LayoutParams(width / 2, (int) (width / 2 + getContext().getResources().getDimension(R.dimen.home_staggered_adjust_full)));
                layoutParams.weight = 1;
                vertical.setLayoutParams(layoutParams);
                for (int j = 0; j < banners_model.size(); j++) {


                    BannerModel banner = banners_model.get(j);
                    String type = banner.getView_type();
                    // A "full" tile fills its column: 540 px by (540 + adjust) px on a 1080 px
                    // display.
                    if (type.equalsIgnoreCase("full")) {
                        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int imageWidth = width / 2;
                        int imageHeight = (int) (width / 2 + getContext().getResources().getDimension(R.dimen.home_staggered_adjust_full));
                        relativeLayoutParams.width = imageWidth;
                        relativeLayoutParams.height = imageHeight;
                        View view = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                        ProgressBar bar = (ProgressBar) view.findViewById(R.id.home_staggered_normal_ProgressBar);
                        ImageView imageView = (ImageView) view.findViewById(R.id.home_staggered_normal_ImageView);
                        imageView.setLayoutParams(relativeLayoutParams);
                        setStaggeredClick(imageView, banner, j);
                        loadImage(banner.getBanner_url(), imageView, bar, imageWidth, imageHeight);
                        vertical.addView(view);
                    } else if (type.equalsIgnoreCase("horizantal_large")) {
                        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int imageWidth = width / 2;
                        int imageHeight = width / 4;

                        relativeLayoutParams.width = imageWidth;
                        relativeLayoutParams.height = imageHeight;

                        View view = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                        ProgressBar bar = (ProgressBar) view.findViewById(R.id.home_staggered_normal_ProgressBar);
                        ImageView imageView = (ImageView) view.findViewById(R.id.home_staggered_normal_ImageView);
                        imageView.setLayoutParams(relativeLayoutParams);
                        setStaggeredClick(imageView, banner, j);
                        loadImage(banner.getBanner_url(), imageView, bar, imageWidth, imageHeight);
                        vertical.addView(view);

                    } else if (type.equalsIgnoreCase("normal")) {
                        // A "normal" tile is a w/4 square, for example 270 by 270 on a 1080 px
                        // display, placed in its own horizontal row.
                        LinearLayout horizontal = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.home_staggred_view_horizontal, null);
                        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int imageWidth = width / 4;
                        int imageHeight = width / 4;

                        relativeLayoutParams.width = imageWidth;
                        relativeLayoutParams.height = imageHeight;
                        View view = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                        ProgressBar bar = (ProgressBar) view.findViewById(R.id.home_staggered_normal_ProgressBar);
                        ImageView imageView = (ImageView) view.findViewById(R.id.home_staggered_normal_ImageView);
                        imageView.setLayoutParams(relativeLayoutParams);
                        setStaggeredClick(imageView, banner, j);
                        loadImage(banner.getBanner_url(), imageView, bar, imageWidth, imageHeight);
                        horizontal.addView(view);
                        // Two consecutive "normal" tiles share one horizontal row
                        if ((j + 1) < banners_model.size()) {
                            BannerModel next = banners_model.get(j + 1);

                            if (next.getView_type().equalsIgnoreCase("normal")) {
                                RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                int nextImageWidth = width / 4;
                                int nextImageHeight = width / 4;
                                relativeLayoutParams1.width = nextImageWidth;
                                relativeLayoutParams1.height = nextImageHeight;
                                View nextView = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                                ProgressBar nextBar = (ProgressBar) nextView.findViewById(R.id.home_staggered_normal_ProgressBar);
                                ImageView nextImageView = (ImageView) nextView.findViewById(R.id.home_staggered_normal_ImageView);
                                nextImageView.setLayoutParams(relativeLayoutParams1);
                                // The second tile of a pair is registered with the first tile's
                                // index j, so both report the same position when clicked.
                                setStaggeredClick(nextImageView, next, j);
                                loadImage(next.getBanner_url(), nextImageView, nextBar, nextImageWidth, nextImageHeight);
                                horizontal.addView(nextView);
                                // Skips the tile just consumed, so the outer loop does not render
                                // it a second time.
                                j++;
                            }
                        }
                        vertical.addView(horizontal);
                    } else if (type.equalsIgnoreCase("vertical_large")) {
                        // "vertical_large" tiles are w/4 wide and w/2 tall, for example 270 by
                        // 540. A following "vertical_large" tile is placed beside it in the same
                        // row, as with "normal" tiles.
                        LinearLayout horizontal = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.home_staggred_view_horizontal, null);
                        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int imageWidth = width / 4;
                        int imageHeight = width / 2;

                        relativeLayoutParams.width = imageWidth;
                        relativeLayoutParams.height = imageHeight;

                        View view = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                        ProgressBar bar = (ProgressBar) view.findViewById(R.id.home_staggered_normal_ProgressBar);
                        ImageView imageView = (ImageView) view.findViewById(R.id.home_staggered_normal_ImageView);
                        imageView.setLayoutParams(relativeLayoutParams);
                        setStaggeredClick(imageView, banner, j);
                        loadImage(banner.getBanner_url(), imageView, bar, imageWidth, imageHeight);
                        horizontal.addView(view);
                        if ((j + 1) < banners_model.size()) {
                            BannerModel next = banners_model.get(j + 1);
                            if (next.getView_type().equalsIgnoreCase("vertical_large")) {
                                RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                int nextImageWidth = width / 4;
                                int nextImageHeight = width / 2;
                                relativeLayoutParams1.width = nextImageWidth;
                                relativeLayoutParams1.height = nextImageHeight;
                                View nextView = activity.getLayoutInflater().inflate(R.layout.home_staggered_normal, null);
                                ProgressBar nextBar = (ProgressBar) nextView.findViewById(R.id.home_staggered_normal_ProgressBar);
                                ImageView nextImageView = (ImageView) nextView.findViewById(R.id.home_staggered_normal_ImageView);
                                nextImageView.setLayoutParams(relativeLayoutParams1);
                                setStaggeredClick(nextImageView, next, j);
                                loadImage(next.getBanner_url(), nextImageView, nextBar, nextImageWidth, nextImageHeight);
                                horizontal.addView(nextView);
                                j++;
                            }
                        }
                        vertical.addView(horizontal);
                    }

                }
                holder.container.addView(vertical);
            }

        } catch (Exception e) {

            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

        }

    }

    /**
     * Every staggered tile reports the staggered tag. trackBannerClick maps any tag other than the
     * banner tag to the promo-clicked action.
     */
    private void setStaggeredClick(ImageView viewById, final BannerModel banner, final int position) {
        viewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBannerClicked(getString(R.string.tag_type_staggered), banner, position);

            }
        });
    }

    /**
     * The is_request_sent flag lives on the shared LayoutModel and is set before the request goes
     * out, so rebinding while a reply is pending does not send a duplicate. handleProductResponse
     * clears the flag on failure, so the next bind asks again.
     */
    private void requestProducts(LayoutModel l) {

        if (!l.isIs_request_sent()) {
            Bundle params = new Bundle();
            params.putSerializable("layout_model", l);
            l.setIs_request_sent(true);
            sendRequest(56, params);
            DebugLog.log(logTag, "sendProductsIdsRequest : " + l.getId());
        }
    }

    /**
     * Works like requestProducts, but sends request 55 with TAG "0" for collection sections.
     */
    private void requestCollectionProducts(LayoutModel l) {

        if (!l.isIs_request_sent()) {
            Bundle params = new Bundle();
            params.putString("TAG", "0");
            params.putSerializable("layout_model", l);
            l.setIs_request_sent(true);
            sendRequest(55, params);
            DebugLog.log(logTag, "sendCollectionProductsRequest : " + l.getId());
        }

    }

    /**
     * Loads a product image as a square of the home item height, resized, transformed and
     * centre-cropped. On failure it retries with only the transformation, and a second failure or
     * a null image shows the no-image drawable. The progress bar is hidden in every case except a
     * first failure after the fragment has been detached.
     */
    private void loadProductImage(Picasso imageLoader, final ImageView imageView, final ProgressBar progressBar, ImageInfo image) {
        if (image != null) {
            int mSize = (int) activity.getResources().getDimension(R.dimen.home_page_item_height);
            imageLoader.load(image.getSrc()).resize(mSize, mSize).transform(new ru.truba.touchgallery.ScaleToSizeTransformation(activity, mSize, mSize)).centerCrop().into(imageView, new Callback() {
                @Override
                public void onSuccess() {

                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    if (isAdded()) {
                        imageLoader.load(image.getSrc()).transform(new ru.truba.touchgallery.ScaleToSizeTransformation(activity, mSize, mSize)).into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                                imageView.setImageResource(R.drawable.icon_product_no_image);
                            }
                        });
                    }
                }
            });
        } else {
            imageView.setImageResource(R.drawable.icon_product_no_image);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Handles a product-list reply for one section, doing nothing when the fragment is not
     * attached. The holder is found in collectionHolders by the returned model's position. If no
     * holder is recorded there, the resulting exception goes to ErrorReportTask. After any success
     * or failure, the empty check runs in production mode, which can switch the screen to the
     * error state.
     */
    private void handleProductResponse(Message msg) {

        DebugLog.log(logTag, "_handleProductResponse");
        boolean isAdded = isAdded();
        try {
            if (isAdded) {
                Bundle bundle = msg.getData();


                LayoutModel layoutModel = (LayoutModel) bundle.getSerializable("layout_model");

                CollectionsAdapter.CollectionViewHolder h = collectionHolders.get(String.valueOf(layoutModel.getPosition()));

                boolean isSuccessful = bundle.getBoolean("REQUEST_STATUS");
                DebugLog.log(logTag, "didReceiveProductList : " + isSuccessful);

                if (isSuccessful) {
                    DebugLog.log(logTag, "Name : " + layoutModel.getName());
                    DebugLog.log(logTag, "Size : " + layoutModel.getProductModel().size());
                    // Only the product list reference is replaced, and getItemCount reads it, so
                    // rows with no products before now show cells.
                    h.productAdapter.updateProducts(layoutModel);

                    h.productAdapter.notifyDataSetChanged();
                    if (layoutModel.getProductModel() != null && layoutModel.getProductModel().size() > 0) {
                        h.progressBar.setVisibility(View.GONE);
                        // A row hidden by an earlier failed answer shows again.
                        h.contentLayout.setVisibility(View.VISIBLE);
                    } else {

                        // A section that loaded but came back empty is hidden. If it was the first
                        // pending section, the top margin moves on to the next one.
                        if (layoutModel.getPosition() == firstPendingPosition) {
                            firstPendingPosition++;
                        }
                        h.contentLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Clearing the flag lets the next bind of this section send the request again.
                    layoutModel.setIs_request_sent(false);
                    if (layoutModel.getPosition() == firstPendingPosition) {
                        firstPendingPosition++;
                    }
                    h.contentLayout.setVisibility(View.GONE);
                }
                checkAllLayoutsEmpty(true);
            }
        } catch (Exception e) {

            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    // Clears the cached home arrangement and shows the error state when no layout has content
    private void checkAllLayoutsEmpty(boolean production) {
        // A section counts as empty when its limit is 0. In production mode, any section that is
        // neither banner nor promo (staggered included) also counts when its product list is null
        // or empty. Only when every section counts does this clear the saved home_arrangement
        // preference and call setLayouts(null). That keeps the static list but hides the recycler
        // and shows an error. For example, three sections with limits 0, 4 and 6 give one empty
        // section out of three, so nothing changes. An empty list gives 0 of 0 and triggers the
        // fallback.
        if (layouts != null) {
            int count = layouts.size();
            int emptyCount = 0;
            for (int i = 0; i < count; i++) {
                LayoutModel layout = layouts.get(i);
                if (!layout.getType().equalsIgnoreCase("banner") && !layout.getType().equalsIgnoreCase("promo")) {
                    if (layout.getLimit() == 0)
                        emptyCount++;
                    else if (production) {
                        if (layout.getProductModel() == null)
                            emptyCount++;
                        else if (layout.getProductModel().size() == 0)
                            emptyCount++;
                    }
                } else {
                    if (layout.getLimit() == 0)
                        emptyCount++;
                }
            }
            if (emptyCount == count) {
                savePreference("caching", "home_arrangement", "");
                setLayouts(null);
            }

        }
    }

    /**
     * Dismisses the progress dialog, then acts on the TAG echoed back from the request. For add,
     * update and delete it refreshes the cart count on success and redraws the single product cell
     * named by adapter_position and product_position. An add reply may also carry a message under
     * the add key, which is shown as a toast.
     */
    private void handleCartResponse(Message msg) {
        try {
            if (progressDialog != null || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Bundle bundle = msg.getData();
            boolean isSuccessful = bundle.getBoolean("REQUEST_STATUS");
            if (bundle.containsKey("TAG")) {

                String tag = bundle.getString("TAG");
                if (tag.equalsIgnoreCase(getString(R.string.add))) {
                    if (isSuccessful) {
                        mainCallback.updateCartCount();
                        // The key matches the one used in bind: the string form of the section
                        // position.
                        collectionHolders.get(String.valueOf(bundle.getInt("adapter_position")))
                                .productAdapter
                                .notifyItemChanged(bundle.getInt("product_position"));
                    }

                    if (bundle.containsKey(getString(R.string.add))) {
                        showToast(bundle.getString(getString(R.string.add)));
                    }

                    if (bundle.containsKey("REQUEST_STATUS")) {
                        if (!bundle.getBoolean("REQUEST_STATUS")) {
                        }
                    }
                } else if (tag.equalsIgnoreCase(getString(R.string.tag_update))) {

                    if (isSuccessful) {
                        mainCallback.updateCartCount();
                        collectionHolders.get(String.valueOf(bundle.getInt("adapter_position")))
                                .productAdapter
                                .notifyItemChanged(bundle.getInt("product_position"));
                    }

                } else if (tag.equalsIgnoreCase(getString(R.string.delete))) {
                    if (isSuccessful) {
                        mainCallback.updateCartCount();
                        collectionHolders.get(String.valueOf(bundle.getInt("adapter_position")))
                                .productAdapter
                                .notifyItemChanged(bundle.getInt("product_position"));
                    }

                }
            }
        } catch (Exception e) {

            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

        }
    }

    /**
     * Applies a layout reply only when the fragment is attached and the request succeeded. The
     * updates flag is taken from the reply, and the banner is shown when it is true. It is not
     * hidden when the flag is false. When the reply carries a list, any newer list is stashed as
     * pending before the current one is installed.
     */
    private void handleUpdateResponse(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("REQUEST_STATUS")) {
                    if (bundle.containsKey("is_new_updates_available")) {
                        hasNewUpdates = bundle.getBoolean("is_new_updates_available");
                        if (hasNewUpdates) {
                            updatesBanner.setVisibility(View.VISIBLE);
                        }
                    }
                    if (bundle.containsKey(getString(R.string.list))) {


                        if (hasNewUpdates) {
                            pendingLayouts = (ArrayList<LayoutModel>) bundle.getSerializable("new_list");
                        }

                        // setLayouts ignores null, so a reply whose list is null keeps the
                        // previous sections but shows the error panel.
                        setLayouts((ArrayList<LayoutModel>) bundle.getSerializable(getString(R.string.list)));
                        checkAllLayoutsEmpty(false);

                    }
                }
            }

        } catch (Exception e) {

            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

        }
    }

    /**
     * A null argument leaves the static list untouched. A non-empty list re-sets the adapter,
     * which rebinds every section, and hides the error panel. A null or empty list hides the
     * recycler and shows either the generic error or the connectivity message, depending on the
     * connection.
     */
    private void setLayouts(ArrayList<LayoutModel> list) {
        if (list != null)
            layouts = list;

        if (list != null && list.size() > 0) {
            collectionsRecycler.setAdapter(adapter);
            errorLayout.setVisibility(View.GONE);
            collectionsRecycler.setVisibility(View.VISIBLE);
        } else {
            collectionsRecycler.setVisibility(View.GONE);
            if (connectionDetector.isConnected()) {
                showError(getString(R.string.error_msg));
            } else {
                showError(getString(R.string.check_internet));
            }
        }


    }

    /**
     * On success, redraws the product cell so its heart icon reflects the new wishlist state. The
     * row is found through collectionHolders as in the cart handler.
     */
    private void handleWishlistResponse(Message msg) {
        try {
            Bundle bundle = msg.getData();
            boolean isSuccessful = bundle.getBoolean("REQUEST_STATUS");

            if (isSuccessful) {
                collectionHolders.get(String.valueOf(bundle.getInt("adapter_position")))
                        .productAdapter
                        .notifyItemChanged(bundle.getInt("product_position"));
            }
        } catch (Exception e) {
            e.printStackTrace();

            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Requests are dropped when the fragment has no activity. The activity must be an
     * AppBaseActivity, which forwards the request together with this fragment's Messenger so the
     * reply returns to MessageHandler.
     */
    public void sendRequest(int action, Bundle data) {
        if ((action == 2 && isStopped) || getActivity() == null) {
            return;
        }
        ((AppBaseActivity) getActivity()).sendRequest(action, data, messenger);
    }

    /**
     * Reports a share event carrying the product id, title and first variant price. A product
     * without variants throws, and the exception goes to ErrorReportTask.
     */
    private void trackProductShare(ProductModel product) {
        try {
            Variant defaultVariant = product.getVariantList().get(0);
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
            JSONObject eventJson = new JSONObject();
            eventJson.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_home));
            eventJson.put(getString(R.string.tag_analytics_action), getString(R.string.action_product_share));
            HashMap<String, Object> macros = new HashMap<>();
            macros.put(activity.getString(R.string.tag_analytics_macro_product_id), product.getProduct_id());
            macros.put(activity.getString(R.string.tag_analytics_macro_product_title), product.getTitle());
            macros.put(activity.getString(R.string.tag_analytics_macro_product_price), String.valueOf(defaultVariant.getPrice()));
            tracker.trackEvent(macros, eventJson);
        } catch (Exception e) {

            new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

        }
    }

    /**
     * The action is banner-clicked only for the banner tag, and promo-clicked for every other tag.
     * The link type is Collection, Page or Product depending on the banner type, and empty for any
     * other type. The position is reported 1-based, so a click on index 0 is sent as "1".
     */
    private void trackBannerClick(String tag, BannerModel banner, int position) {
        try {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
            JSONObject eventJson = new JSONObject();
            eventJson.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_home));
            String action = tag.equals(getString(R.string.tag_type_banner)) ? getString(R.string.action_banner_clicked)
                    : getString(R.string.action_promo_clicked);
            eventJson.put(getString(R.string.tag_analytics_action), action);
            HashMap<String, Object> macros = new HashMap<>();
            macros.put(activity.getString(R.string.tag_analytics_macro_entity_type), tag);
            String linkType = "";
            if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.category))) {
                linkType = "Collection";
            } else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.sub_categories))) {
                linkType = "Collection";
            } else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.webview))) {
                linkType = "Page";
            } else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.external_webview))) {
                linkType = "Page";
            } else if (banner.getType_of_banner().equalsIgnoreCase(getString(R.string.product))) {
                linkType = "Product";
            }
            macros.put(activity.getString(R.string.tag_analytics_macro_link_type), linkType);
            macros.put(activity.getString(R.string.tag_analytics_macro_entity_name), banner.getType_of_banner());
            macros.put(activity.getString(R.string.tag_analytics_macro_banner_id), banner.getBanner_id());
            macros.put(activity.getString(R.string.tag_analytics_macro_banner_name), banner.getBanner_name());
            macros.put(activity.getString(R.string.tag_analytics_macro_banner_position), String.valueOf(position + 1));
            macros.put(getString(R.string.tag_analytics_macro_platform),
                    getString(R.string.tag_analytics_macro_value_platform));
            macros.put(getString(R.string.tag_analytics_macro_ecom_platform),
                    getString(R.string.tag_analytics_macro_value_ecom_platform));
            macros.put(getString(R.string.tag_analytics_macro_send_nothing), String.valueOf(1));
            tracker.trackEvent(macros, eventJson);
        } catch (Exception e) {

            new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

        }
    }

    /**
     * Lists the products of one section. Layout "1" uses grid cells and other layouts use list
     * rows. The product list reference comes from the LayoutModel and is replaced by
     * updateProducts. Action icons come from a JSON array stored in preferences. Shared click
     * listeners find the product through the position tag set on each clicked view.
     */
    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<ProductModel> products;
        private LayoutModel layoutModel;
        private String productActionsJson;
        private Bitmap likeBitmap = null;
        private Bitmap likeHoverBitmap = null;
        private WishlistClickListener wishlistListener = null;
        private AddToCartClickListener addToCartListener = null;
        private ShareClickListener shareListener = null;

        public ProductAdapter(LayoutModel layoutModel) {
            this.products = layoutModel.getProductModel();
            this.layoutModel = layoutModel;
            this.likeBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.like_icon);
            this.likeHoverBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.like_icon_hover);
            // These listeners carry the section position so cart and wishlist replies can locate
            // this row in collectionHolders.
            this.wishlistListener = new WishlistClickListener(layoutModel.getPosition());
            this.addToCartListener = new AddToCartClickListener(layoutModel.getPosition(), true);
            this.shareListener = new ShareClickListener();
            // When the stored string is empty, no action strip is built.
            this.productActionsJson = preferences.getString(getString(R.string.product_actions_home), "");
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 1 for every position, so onCreateViewHolder and onBindViewHolder only handle
            // case 1.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 1:
                    View view = null;
                    if (layoutModel.getLayout_id().equalsIgnoreCase("1")) {
                        view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.product_grid_item, null);
                    } else {
                        view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.product_list_item, null);
                    }
                    holder = new ProductViewHolder(view);
                    break;
            }
            return holder;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            try {

                switch (holder.getItemViewType()) {

                    case 1:

                        ProductViewHolder productHolder = (ProductViewHolder) holder;

                        final ProductModel product = products.get(position);


                        if (productHolder.addToCartButton != null)
                            productHolder.addToCartButton.setVisibility(View.GONE);

                        // In grid layout "1" the out-of-stock badge is made INVISIBLE rather than
                        // GONE, so cells keep the same height with or without it.
                        if (product.isOutOfStock()) {
                            productHolder.outOfStockView.setVisibility(View.VISIBLE);
                        } else if (layoutModel.getLayout_id().equalsIgnoreCase("1")) {
                            productHolder.outOfStockView.setVisibility(View.INVISIBLE);
                        } else {
                            productHolder.outOfStockView.setVisibility(View.GONE);
                        }


                        String ti = product.getTitle();
                        if (!TextUtils.isEmpty(ti))
                            productHolder.titleView.setText(Html.fromHtml(ti));
                        else productHolder.titleView.setText("");
                        productHolder.wishIcon.bringToFront();

                        loadProductImage(imageLoader, productHolder.imageView, productHolder.progressBar, product.getImageInfo());

                        // Each array entry has a "type" and a "layout_id". Entries with layout_id
                        // "1" add an icon (wishlist, share or add-to-cart, while unknown types add
                        // nothing). Any other layout_id clears everything added so far and inserts
                        // a quantity stepper instead. For example, if the second entry has
                        // layout_id "2", only the stepper remains.
                        if (!TextUtils.isEmpty(productActionsJson))
                            try {

                                // Holders are reused, so the strip is emptied before the actions
                                // are rebuilt.
                                productHolder.actionsLayout.removeAllViews();
                                if (!TextUtils.isEmpty(productActionsJson)) {
                                    JSONArray productActionJSONArray = new JSONArray(productActionsJson);

                                    int actionsCount = productActionJSONArray.length();

                                    LayoutInflater inflater = activity.getLayoutInflater();

                                    for (int j = 0; j < actionsCount; j++) {

                                        JSONObject actionObject = productActionJSONArray.getJSONObject(j);
                                        String id = actionObject.getString("type");
                                        if (actionObject.getString("layout_id").equals("1")) {
                                            View childView = inflater.inflate(R.layout.product_action_item, null);
                                            boolean isActionLayoutAdded = true;
                                            ImageView imageView = (ImageView) childView.findViewById(R.id.product_action_item_imgView);

                                            if (id.equals(getString(R.string.product_action_fav))) {
                                                int index = sessionHelper.getWishlistIndex(product);
                                                // The filled heart is used when the product is
                                                // already in the wishlist, that is when its index is
                                                // not -1.
                                                Bitmap bitmap = ((index != -1) ? likeHoverBitmap : likeBitmap);

                                                if (bitmap != null)
                                                    imageView.setImageBitmap(bitmap);
                                                else imageView.setImageResource(R.drawable.fav);

                                                childView.setOnClickListener(wishlistListener);
                                            } else if (id.equals(getString(R.string.product_action_share))) {
                                                imageView.setImageResource(R.drawable.share);

                                                childView.setOnClickListener(shareListener);
                                            } else if (id.equals(getString(R.string.product_action_addtocart))) {
                                                imageView.setImageResource(R.drawable.add_to_cart_icon_listing);

                                                childView.setOnClickListener(addToCartListener);
                                            } else {
                                                isActionLayoutAdded = false;
                                            }

                                            // The divider is hidden on the last array entry,
                                            // judged by index and not by which icons were actually
                                            // added.
                                            if (productActionJSONArray.length() - 1 == j) {
                                                TextView divider = (TextView) childView.findViewById(R.id.product_action_item_divider);
                                                divider.setVisibility(View.GONE);
                                            }
                                            // The tag is the product position. The shared
                                            // listeners use it to pick the product.
                                            childView.setTag(position);
                                            if (isActionLayoutAdded)
                                                productHolder.actionsLayout.addView(childView);
                                        } else {
                                            productHolder.actionsLayout.removeAllViews();
                                            int quantity = sessionHelper.getCartQuantity(product, 0);
                                            // The grid stepper layout is inflated first and
                                            // replaced by the list variant when the section uses
                                            // layout "2".
                                            View childView = inflater.inflate(R.layout.product_action_grid_addtocart_layout_2, null);


                                            if (layoutModel.getLayout_id().equalsIgnoreCase("2")) {
                                                childView = inflater.inflate(R.layout.product_action_addtocart_layout_2, null);
                                            }



                                            final ImageView plusIcon = (ImageView) childView
                                                    .findViewById(R.id.product_item_addtocart_plus);

                                            final ImageView minusIcon = (ImageView) childView
                                                    .findViewById(R.id.product_item_addtocart_minus);

                                            final TextView quantityView = (TextView) childView
                                                    .findViewById(R.id.product_item_addtocart_total_quantity);

                                            plusIcon.setTag(position);

                                            minusIcon.setTag(position);

                                            plusIcon.setColorFilter(ContextCompat.getColor(activity, R.color.green));
                                            minusIcon.setColorFilter(ContextCompat.getColor(activity, R.color.green));

                                            quantityView.setText(String.valueOf(quantity));

                                            // The plus icon uses a non-quick
                                            // AddToCartClickListener. That sets options to the
                                            // default title, so it always sends an add of quantity
                                            // 1 for the first variant.
                                            plusIcon.setOnClickListener(new AddToCartClickListener(layoutModel.getPosition(), false));

                                            // A clickable strip consumes taps in its gaps, so they
                                            // do not fall through to the cell and open the product
                                            // page.
                                            productHolder.actionsLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                }
                                            });

                                            // Decrements the displayed quantity for the first
                                            // variant. A result above 0 is sent as an update with
                                            // the new quantity in ID, and 0 is sent as a delete.
                                            // For example, a display of 2 sends an update to 1,
                                            // and a display of 1 sends a delete. A display of "0"
                                            // does nothing, offline shows a toast, and exceptions
                                            // are swallowed.
                                            minusIcon.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    try {

                                                        int updatedQuantity;
                                                        if (!quantityView.getText().toString().equals("0")) {

                                                            Integer index = (Integer) v.getTag();
                                                            if (index != null) {
                                                                if (connectionDetector.isConnected()) {
                                                                    updatedQuantity = Integer.parseInt(quantityView.getText()
                                                                            .toString()) - 1;

                                                                    if (products != null && products.size() > 0) {
                                                                        ProductModel selectedProduct = products.get(index);
                                                                        progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                                                        progressDialog.show();

                                                                        ShoppingCartItem item = new ShoppingCartItem();

                                                                        item.setProduct(selectedProduct);
                                                                        item.setQuantity(updatedQuantity);
                                                                        item.setVariantIndex(0);
                                                                        item.setVariant_id(selectedProduct.getVariantList().get(0).getVariants_Id());


                                                                        Bundle params = new Bundle();

                                                                        if (updatedQuantity > 0) {
                                                                            params.putString("TAG", getString(R.string.tag_update));
                                                                            params.putInt("ID", updatedQuantity);


                                                                        } else {
                                                                            params.putString("TAG", getString(R.string.delete));
                                                                        }
                                                                        params.putString(getString(R.string.tag_analytics_feature_name),
                                                                                getString(R.string.tag_analytics_home));
                                                                        params.putSerializable(getString(R.string.cart_item), item);
                                                                        params.putInt("adapter_position", layoutModel.getPosition());
                                                                        params.putInt("product_position", index);

                                                                        sendRequest(9, params);
                                                                    }

                                                                } else {
                                                                    showToast(getResources().getString(R.string.internet_unavailble));

                                                                }
                                                            }

                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            });
                                            productHolder.actionsLayout.addView(childView);
                                        }

                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        // The original price is always drawn struck through. Visibility decides
                        // whether it appears.
                        productHolder.originalPriceView.setPaintFlags(productHolder.originalPriceView.getPaintFlags() |
                                Paint.STRIKE_THRU_TEXT_FLAG);
                        // Prices come from the first variant. The struck original price stays
                        // visible only when it is positive and the discount is also positive,
                        // because a zero discount hides it again. For example, an original price
                        // of 50, a price of 40 and a discount of 20 show all three texts.
                        try {
                            if (product.getVariantList() != null &&
                                    product.getVariantList().size() > 0) {

                                Variant defaultVariant = product.getVariantList().get(0);

                                float originalPrice = defaultVariant.getOriginal_price();
                                float price = defaultVariant.getPrice();

                                if (originalPrice > 0) {
                                    productHolder.originalPriceView.setVisibility(View.VISIBLE);
                                    String op = appUtils.formatPrice(String.valueOf(originalPrice));

                                    productHolder.originalPriceView.setText(op);
                                } else {
                                    productHolder.originalPriceView.setVisibility(View.GONE);
                                }

                                String p = appUtils.formatPrice(String.valueOf(price));
                                productHolder.priceView.setText(p);


                                float d = defaultVariant.getTotal_discount();

                                if (d > 0) {
                                    String dp = appUtils.formatDiscount(String.valueOf(d));
                                    productHolder.discountView.setVisibility(View.VISIBLE);
                                    productHolder.discountView.setText(String.format(getString(R.string.msg_percentage_off), dp));
                                } else {
                                    productHolder.originalPriceView.setVisibility(View.GONE);
                                    productHolder.discountView.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception ex) {

                            new ErrorReportTask(activity, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

                        }

                        // Opens the product details screen with a scale-up animation starting from
                        // the tapped cell's bounds.
                        productHolder.itemView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                intent.putExtra("TAG", product);
                                intent.putExtra("ID", 0);
                                Bundle bundle;
                                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                                bundle = options.toBundle();

                                activity.startActivity(intent, bundle);
                            }
                        });

                        productHolder.boundPosition = position;

                        productHolder.itemView.setTag(productHolder);


                        break;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Shows getLimit() cells once the list is non-empty, so binding expects the list to hold
         * at least that many products. A null or empty list shows none.
         */
        @Override
        public int getItemCount() {

            if (products == null || products.size() == 0)
                return 0;
            else return layoutModel.getLimit();
        }

        public void updateProducts(LayoutModel layoutModel) {
            this.products = layoutModel.getProductModel();
        }

        /**
         * The title, image and wish icon ids differ between grid layout "1" and list layouts. The
         * other views share ids. A view missing from the inflated layout stays null.
         */
        public class ProductViewHolder extends RecyclerView.ViewHolder {

            TextView titleView, priceView, originalPriceView;
            TextView discountView;
            ImageView imageView, shareIcon;
            ImageView wishIcon;
            Button addToCartButton;
            ProgressBar progressBar;
            View itemView;
            LinearLayout actionsLayout, outOfStockView;
            int boundPosition;

            public ProductViewHolder(View rootLayout) {
                super(rootLayout);

                itemView = rootLayout;

                progressBar = (ProgressBar) rootLayout.findViewById(R.id.product_grid_item_image_progressBar);


                if (layoutModel.getLayout_id().equalsIgnoreCase("1")) {
                    titleView = (TextView) rootLayout.findViewById(R.id.txt_product_title);
                    imageView = (ImageView) rootLayout.findViewById(R.id.imageview_product);
                    wishIcon = (ImageView) rootLayout.findViewById(R.id.imageview_wish_icon);
                } else {
                    titleView = (TextView) rootLayout.findViewById(R.id.txtView_product_name);
                    imageView = (ImageView) rootLayout.findViewById(R.id.imgView_product_image);
                    wishIcon = (ImageView) rootLayout.findViewById(R.id.imgView_remove_product);
                }

                outOfStockView = (LinearLayout) rootLayout.findViewById(R.id.linear_layout_out_of_stock);

                actionsLayout = (LinearLayout) rootLayout.findViewById(R.id.product_action_linearLayout);

                shareIcon = (ImageView) rootLayout.findViewById(R.id.imageview_share_icon);

                priceView = (TextView) rootLayout.findViewById(R.id.txt_price_discounted);
                originalPriceView = (TextView) rootLayout.findViewById(R.id.txt_price_mrp);

                discountView = (TextView) rootLayout.findViewById(R.id.txt_discount_percent);

                addToCartButton = (Button) rootLayout.findViewById(R.id.btn_add_to_cart);

            }

        }

        /**
         * Looks up the product from the clicked view's position tag and shows a toast saying
         * whether it is being added or removed. It then sends request 10 with TAG add in both
         * cases, echoing the section and product positions so handleWishlistResponse can redraw
         * the cell.
         */
        class WishlistClickListener implements View.OnClickListener {

            int position;

            public WishlistClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {

                clickedPosition = (int) v.getTag();

                final ProductModel selectedProduct = products.get(clickedPosition);
                int index = sessionHelper.getWishlistIndex(selectedProduct);
                if (index != -1) {
                    showToast(getResources().getString(R.string.remove_from_wishlist));

                } else {
                    showToast(getResources().getString(R.string.adding_to_wishlist));

                }

                Bundle bundle = new Bundle();
                bundle.putString("TAG", getString(R.string.add));
                bundle.putInt("adapter_position", position);
                bundle.putInt("product_position", clickedPosition);
                bundle.putSerializable(getString(R.string.wish_list), selectedProduct);
                bundle.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_home));
                sendRequest(10, bundle);
            }

        }

        /**
         * Adds a product's first variant to the cart, or opens VariantChooserDialog when the
         * product needs a choice. In quick-add mode the decision uses a text built from the
         * product's option names paired by index with the first variant's option values. The
         * non-quick mode skips that text and always adds directly.
         */
        private class AddToCartClickListener implements View.OnClickListener {

            int position;
            boolean quickAdd;

            public AddToCartClickListener(int layoutPosition, boolean quickAdd) {
                this.position = layoutPosition;
                this.quickAdd = quickAdd;
            }

            @Override
            public void onClick(View view) {
                Integer index = (Integer) view.getTag();

                if (index != null) {

                    if (connectionDetector.isConnected()) {
                        if (products != null && products.size() > 0) {
                            ProductModel product = products.get(index);
                            String dialogoptions = "";
                            if (product.getVariantList() != null &&
                                    product.getVariantList().size() > 0) {

                                Variant defaultVariant = product.getVariantList().get(0);

                                ArrayList<ProductOptions> productOptionList = product.getOptionList();

                                ArrayList<ProductOptions> defaultVariantOptionList = defaultVariant.getOptionList();

                                if (defaultVariantOptionList != null && productOptionList != null) {
                                    if (defaultVariantOptionList.size() > 0 && productOptionList.size() > 0) {
                                        int i = 0;

                                        // Pairs options by index, so the product's option list
                                        // must be at least as long as the variant's.
                                        for (; i < defaultVariantOptionList.size(); i++) {
                                            dialogoptions += "\n" + productOptionList.get(i).getName() + " : " + defaultVariantOptionList.get(i).getName();
                                        }
                                    }
                                }
                            }
                            String options = "";
                            if (!quickAdd) {
                                options = getResources().getString(R.string.default_title);
                            } else {
                                options = dialogoptions;
                            }
                            // A product with no variants has nothing to add to the cart
                            if (product.getVariantList() == null || product.getVariantList().isEmpty()) {
                                showToast(getResources().getString(R.string.out_of_stock));
                            // Products with only the default variant go straight to the cart
                            } else if (options.contains(getResources().getString(R.string.default_title))) {

                                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                progressDialog.show();
                                ShoppingCartItem item = new ShoppingCartItem();
                                item.setProduct(product);
                                item.setQuantity(1);
                                item.setVariantIndex(0);
                                item.setVariant_id(product.getVariantList().get(0).getVariants_Id());
                                Bundle bundle = new Bundle();
                                bundle.putString("TAG", getString(R.string.add));
                                bundle.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_home));
                                bundle.putSerializable(getString(R.string.cart_item), item);
                                bundle.putInt("adapter_position", position);
                                bundle.putInt("product_position", index);
                                sendRequest(9, bundle);

                            } else {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                if (product.getOptionList() != null &&
                                        product.getOptionList().size() > 0) {
                                    // The product index is passed both as the dialog's product
                                    // index and as its product position.
                                    VariantChooserDialog dialog = new VariantChooserDialog(product, index, position, index);




                                    dialog.show();
                                }
                            }
                        }
                    } else {
                        showToast(getResources().getString(R.string.internet_unavailble));
                    }
                }

            }

        }

        /**
         * Shares a text built from the share message formatted with the app name and product
         * title. The deep-link host, path and product id are appended when deep linking is
         * enabled; otherwise the product URL is used, which also happens when AppConfig.settings
         * is null. The share is then tracked.
         */
        private class ShareClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {

                try {
                    Integer index = (Integer) v.getTag();
                    ProductModel product = products.get(index);
                    Spanned html;

                    if (!TextUtils.isEmpty(product.getTitle()))
                        html = Html.fromHtml(product.getTitle());
                    else html = Html.fromHtml(" ");

                    String link = "";
                    if (AppConfig.settings != null) {
                        if (AppConfig.settings.is_deep_linking_enable()) {
                            link = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), html) + getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + product.getProduct_id();
                        } else {
                            link = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), html) + product.getProductURL();
                        }
                    } else {
                        link = String.format(getString(R.string.product_share_message1), getString(R.string.app_name), html) + product.getProductURL();
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Sharing " + html + " via " + getString(R.string.app_name)));
                    trackProductShare(product);
                } catch (Exception e) {

                    new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

                }
            }

        }

        /**
         * Lets the user pick one value per product option and add the matching variant to the
         * cart. selections holds the chosen value for each option position. initSelection seeds it
         * from a starting variant, renderOptions draws chips from it, and findMatchingVariantIndex
         * turns it back into a variant index. The cart reply is handled by handleCartResponse
         * through the adapter and product positions given here.
         */
        private class VariantChooserDialog extends Dialog {
            int productIndex = 0;
            Variant defaultVariant = null;
            private int adapterPosition;
            private int productPosition;
            private ArrayList<ProductOptions> options;
            private boolean initialLoad;
            private String[] selections;
            private int selectedColor;
            private LinearLayout optionsContainer;
            private Variant currentVariant = null;
            private TextView addToCartButton;
            private TextView cancelButton;
            private ProductModel product = null;

            /**
             * Every add from this dialog uses quantity 1.
             */
            private int quantity = 1;
            int selectedVariantIndex = 0;

            public VariantChooserDialog(ProductModel product, int productIndex, int adapterPosition, int productPosition) {
                super(activity);
                this.productIndex = productIndex;
                this.product = product;
                this.adapterPosition = adapterPosition;
                this.productPosition = productPosition;

            }

            @Override

            protected void onCreate(Bundle savedInstanceState) {

                super.onCreate(savedInstanceState);

                // Window features must be requested before content is set, so this call comes
                // before setContentView.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.variants_chooser);


                addToCartButton = (TextView) findViewById(R.id.btn_add_edited_item);

                cancelButton = (TextView) findViewById(R.id.btn_cancel_edit_item);

                addToCartButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            // -1 means every option is chosen, or a variant already matched the
                            // partial choice. The cart item then uses currentVariant, which
                            // renderOptions refreshed after the last chip tap.
                            int i = findMatchingVariantIndex();
                            if (i == -1) {

                                ShoppingCartItem item = new ShoppingCartItem();
                                item.setProduct(product);
                                item.setQuantity(quantity);
                                item.setVariantIndex(selectedVariantIndex);
                                item.setVariant_id(currentVariant.getVariants_Id());
                                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                progressDialog.show();
                                Bundle bundle = new Bundle();
                                bundle.putString("TAG", getString(R.string.add));
                                bundle.putString(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_home));
                                bundle.putSerializable(getString(R.string.cart_item), item);
                                bundle.putInt("adapter_position", adapterPosition);
                                bundle.putInt("product_position", productPosition);
                                sendRequest(9, bundle);
                                cancel();
                            } else {
                                // Otherwise the toast names the first unselected option, or
                                // "Product" when its index is beyond the option list.
                                String optionName = "Product";
                                if (options.size() > i) {
                                    ProductOptions endOption = options.get(i);
                                    optionName = endOption.getName();
                                }
                                showToast(getString(R.string.please_select) + optionName);
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getContext().getClass().getSimpleName()).execute();

                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        cancel();
                    }
                });

                optionsContainer = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);

                selectedColor = getResources().getColor(R.color.title_background_color);

                // initSelection must run first because renderOptions reads selections. The
                // in-stock filter runs before rendering and changes the values of the product's
                // own first option, so the change persists on that product.
                initSelection();
                if (!showOutOfStock)
                    applyDependentFilter();
                renderOptions();
            }

            // Keeps only first-option values that have at least one variant in stock
            private void applyDependentFilter() {

                // A first-option value is kept when at least one variant with that first value
                // (case-insensitive) either does not track quantity or has at least one in stock.
                // For example, with values Red and Blue where every Blue variant tracks quantity
                // at 0, only Red remains.
                if (product.getVariantList() != null &&
                        product.getVariantList().size() > 0) {
                    ProductOptions first_option = product.getOptionList().get(0);
                    ArrayList<String> optionValues = first_option.getValues();
                    ArrayList<String> filteredOptions = new ArrayList<>();
                    for (int i = 0; i < optionValues.size(); i++) {
                        String value = optionValues.get(i);
                        ArrayList<Variant> variants = product.getVariantList();
                        ArrayList<Variant> requiredVariants = new ArrayList<>();
                        ArrayList<ProductOptions> variantOptionList;
                        Variant variant;
                        int x = 0;
                        for (; x < variants.size(); x++) {
                            variant = variants.get(x);
                            variantOptionList = variant.getOptionList();
                            if (variantOptionList.size() > 0) {
                                if (value.equalsIgnoreCase(variantOptionList.get(0).getName())) {
                                    if (!(variant.isQuantityCheck() && variant.getQuantity() < 1))
                                        requiredVariants.add(variants.get(x));
                                }
                            }
                        }
                        if (requiredVariants.size() > 0) {
                            filteredOptions.add(optionValues.get(i));
                        }
                    }
                    first_option.setValues(filteredOptions);
                }
            }

            /**
             * Sizes selections to the product's options and clears them. It then picks variant 0,
             * or, when out-of-stock variants are hidden, the first variant that does not track
             * quantity or has stock. If none qualifies, the index stays 0. That variant's option
             * values prefill selections.
             */
            private void initSelection() {
                options = product.getOptionList();
                if (options != null) {
                    selections = new String[options.size()];
                    Arrays.fill(selections, "");
                }
                initialLoad = true;
                if (selectedVariantIndex != -1 &&
                        product.getVariantList() != null &&
                        product.getVariantList().size() > selectedVariantIndex) {
                    selectedVariantIndex = 0;
                    if (!showOutOfStock) {
                        int i = 0;
                        Variant variant;
                        for (; i < product.getVariantList().size(); i++) {
                            variant = product.getVariantList().get(i);
                            if (variant.isQuantityCheck()) {
                                if (variant.getQuantity() < 1)
                                    continue;
                                else {
                                    selectedVariantIndex = i;
                                    break;
                                }
                            } else {
                                selectedVariantIndex = i;
                                break;
                            }
                        }
                    }
                    currentVariant = product.getVariantList().get(selectedVariantIndex);
                    fillSelectionsFromVariant();
                }
            }


            /**
             * Uses the dependent option list when settings ask for it, otherwise the raw options.
             * A single option named with the default title shows no chips. Each option with values
             * gets a label and one chip per value, and the chip equal to the current selection is
             * highlighted. After drawing, the variant index is recomputed on every render except
             * the first, where initSelection's choice is kept, and currentVariant is updated from
             * it.
             */
            private void renderOptions() {
                String prefix = getString(R.string.select_varient) + " ";
                ArrayList<ProductOptions> _options = null;
                boolean show_variants = true;
                if (AppConfig.settings.is_dependant_product_options()) {
                    _options = buildDependentOptions();
                } else _options = options;

                if (_options != null &&
                        _options.size() == 1 &&
                        _options.get(0).getName().equalsIgnoreCase(getResources().getString(R.string.default_title))) {
                    show_variants = false;
                }

                if (show_variants &&
                        _options != null &&
                        _options.size() > 0) {
                    LayoutInflater inflater = getLayoutInflater();

                    for (int i = 0; i < _options.size(); i++) {
                        ProductOptions option = _options.get(i);
                        if (option.getValues().size() > 0) {

                            View optionsView = inflater.inflate(R.layout.product_options_container, null);
                            FlowLayout flowLayout = (FlowLayout) optionsView
                                    .findViewById(R.id.action_product_details_option_1_FlowLayout);

                            ArrayList<String> values = option.getValues();
                            TextView optionName = (TextView) optionsView
                                    .findViewById(R.id.action_product_details_option_1_TextView);

                            optionName.setText(String.format("%s%s", prefix, option.getName()));
                            String selectedValue = selections[i];
                            int optionCount = values.size();
                            for (int j = 0; j < optionCount; j++) {
                                View child = inflater.inflate(R.layout.product_options_layout, null);

                                TextView child_textView = (TextView) child
                                        .findViewById(R.id.product_options_textView);

                                String value = values.get(j);

                                if (value.equals(selectedValue)) {
                                    child.setBackground(getResources()
                                            .getDrawable(R.drawable.selected_rectangle_border));
                                    child_textView.setTextColor(selectedColor);
                                }
                                if (!TextUtils.isEmpty(value))
                                    child_textView.setText(Html.fromHtml(value));
                                else child_textView.setText(" ");

                                FlowLayout.LayoutParams baseParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                baseParams.rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                                baseParams.topMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                                child.setLayoutParams(baseParams);
                                child.setTag(value);
                                final int chooserIndex = i;
                                child.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // The container is cleared because renderOptions
                                                // appends every option view again from scratch.
                                                optionsContainer.removeAllViews();

                                                // Choosing a value clears this and every later selection
                                                for (int x = chooserIndex; x < selections.length; x++) {
                                                    selections[x] = "";
                                                }

                                                String selValue = (String) v.getTag();
                                                selections[chooserIndex] = selValue;

                                                renderOptions();
                                            }
                                        }
                                );

                                flowLayout.addView(child);
                            }
                            optionsContainer.addView(optionsView);
                        }

                    }

                    if (!initialLoad)
                        findMatchingVariantIndex();
                    initialLoad = false;

                    updateSelectedVariant();
                } else if (!show_variants) {
                    if (!initialLoad)
                        findMatchingVariantIndex();
                    initialLoad = false;

                    updateSelectedVariant();
                }
                findMatchingVariantIndex();

            }

            /**
             * A -1 index or one beyond the variant list leaves currentVariant null.
             */
            private void updateSelectedVariant() {
                if (selectedVariantIndex != -1 &&
                        product.getVariantList() != null &&
                        product.getVariantList().size() > selectedVariantIndex) {
                    currentVariant = product.getVariantList().get(selectedVariantIndex);
                } else {
                    currentVariant = null;
                }
                float original_price = -1;
                float price = -1;

                if (currentVariant != null) {
                    original_price = currentVariant.getOriginal_price();
                    price = currentVariant.getPrice();
                }

            }

            // Stores the matching variant in selectedVariantIndex; returns the first unselected option's index, or -1
            private int findMatchingVariantIndex() {
                // Concatenates the chosen values in order until it reaches the first empty
                // selection. At that point the partial text is compared, ignoring case, with each
                // variant's concatenated option values; a hit counts as a full match and returns
                // -1, otherwise the empty option's index is returned. For example, selections Red
                // and M match a variant with options Red and M. When nothing matches after a full
                // selection, the method returns -1 with the index left at -1.
                selectedVariantIndex = -1;

                String selectionBuilder = "";

                for (int i = 0; i < selections.length; i++) {
                    String selectedValue = selections[i];
                    if (TextUtils.isEmpty(selectedValue)) {
                        ArrayList<Variant> variants = product.getVariantList();
                        for (int x = 0; x < variants.size(); x++) {
                            ArrayList<ProductOptions> options = variants.get(x).getOptionList();
                            String string = "";
                            int j = 0;
                            for (; j < options.size(); j++) {
                                String name = options.get(j).getName();
                                string += name;
                            }
                            if (selectionBuilder.equalsIgnoreCase(string)) {
                                selectedVariantIndex = x;
                                return -1;
                            }
                        }
                        return i;
                    } else {
                        selectionBuilder += selectedValue;
                    }
                }
                ArrayList<Variant> variants = product.getVariantList();
                for (int i = 0; i < variants.size(); i++) {
                    ArrayList<ProductOptions> options = variants.get(i).getOptionList();
                    String string = "";
                    int j = 0;
                    for (; j < options.size(); j++) {
                        String name = options.get(j).getName();
                        string += name;
                    }
                    if (selectionBuilder.equalsIgnoreCase(string)) {
                        selectedVariantIndex = i;
                        return -1;
                    }
                }
                return -1;
            }

            // Narrows the later options to values available for the chosen first option
            private ArrayList<ProductOptions> buildDependentOptions() {
                // Without a first selection the original options are returned. Otherwise the first
                // option is kept as is, and each later option i is rebuilt with its metadata
                // copied and its values set to the distinct names at position i among variants
                // sharing the chosen first value. From the third option on, variants are also
                // limited to those whose previous option equals the previous selection when one is
                // made. Out-of-stock variants are skipped when hidden. On error the original
                // options are returned.
                ArrayList<ProductOptions> optionList;
                try {
                    optionList = new ArrayList<>();
                    if (selections != null &&
                            selections.length > 0 &&
                            !TextUtils.isEmpty(selections[0])) {
                        if (product.getVariantList() != null &&
                                product.getVariantList().size() > 0) {

                            String firstOption = selections[0];
                            ProductOptions first_option = options.get(0);
                            optionList.add(first_option);

                            ArrayList<Variant> variants = product.getVariantList();
                            ArrayList<Variant> requiredVariants = new ArrayList<>();
                            ArrayList<ProductOptions> variantOptionList;
                            Variant variant;
                            int x = 0;
                            for (; x < variants.size(); x++) {
                                variant = variants.get(x);
                                variantOptionList = variant.getOptionList();
                                if (variantOptionList.size() > 0) {
                                    if (firstOption.equalsIgnoreCase(variantOptionList.get(0).getName())) {
                                        requiredVariants.add(variants.get(x));
                                    }
                                }
                            }

                            String seletionBuilder = "";

                            for (int i = 1; i < selections.length; i++) {
                                ProductOptions newOption = new ProductOptions();
                                ProductOptions oldproductOptions = options.get(i);
                                ArrayList<String> newOptionValues = new ArrayList<String>();
                                newOption.setName(oldproductOptions.getName());
                                newOption.setProduct_id(oldproductOptions.getProduct_id());
                                newOption.setPosition(oldproductOptions.getPosition());
                                newOption.setOptions_id(oldproductOptions
                                        .getOptions_id());
                                newOption.setVariant_id(oldproductOptions.getVariant_id());
                                ArrayList<ProductOptions> options;
                                // For example, with variants Red/S, Red/M and Blue/L and Red
                                // chosen, the second option offers S and M.
                                for (int j = 0; j < requiredVariants.size(); j++) {
                                    variant = requiredVariants.get(j);
                                    options = variant.getOptionList();
                                    if (options.size() > i) {
                                        String name = options.get(i).getName();
                                        String seletionname = options.get(i - 1).getName();
                                        if ((TextUtils.isEmpty(seletionBuilder) || seletionBuilder.equalsIgnoreCase(seletionname)) &&
                                                !newOptionValues.contains(name)) {
                                            if (!(variant.isQuantityCheck() && !showOutOfStock && variant.getQuantity() < 1))
                                                newOptionValues.add(name);
                                        }
                                    }
                                }
                                newOption.setValues(newOptionValues);
                                optionList.add(newOption);
                                // The next option is narrowed by the value chosen for this one,
                                // and an empty choice means no narrowing.
                                seletionBuilder = selections[i];
                            }
                        }
                    } else {
                        optionList = options;
                    }
                } catch (Exception e) {
                    new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    optionList = options;
                }
                return optionList;

            }

            /**
             * Copies the variant's option values into selections by position, ignoring any beyond
             * the number of product options. A failure goes to ErrorReportTask.
             */
            private void fillSelectionsFromVariant() {
                try {
                    if (currentVariant != null) {
                        ArrayList<ProductOptions> optionList = currentVariant.getOptionList();
                        int size = optionList.size();
                        String selectedValue;
                        for (int i = 0; i < size; i++) {
                            selectedValue = optionList.get(i).getName();
                            if (selections.length > i) {
                                selections[i] = selectedValue;
                            }
                        }
                    }
                } catch (Exception e) {
                    new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }

            }

        }

    }

    /**
     * Binds one row per entry of the static layouts list and chooses the holder from the layout
     * type. Promo sections become 0 for layout "1" and 1 otherwise, and banner, productcollection,
     * products and staggered become 2 to 5. Any other type falls back to 0. Binding a section with
     * limit 0 hides it and moves firstPendingPosition past it when it pointed there.
     */
    public class CollectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int extraItemCount = 0;

        @Override
        public int getItemViewType(int position) {
            LayoutModel layout = layouts.get(position);

            int viewType = 0;
            switch (layout.getType()) {
                case "promo":
                    viewType = layout.getLayout_id().equalsIgnoreCase("1") ? 0 : 1;
                    break;
                case "banner":
                    viewType = 2;
                    break;
                case "productcollection":
                    viewType = 3;
                    break;
                case "products":
                    viewType = 4;
                    break;
                case "staggered":
                    viewType = 5;
                    break;
            }

            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;

            switch (viewType) {

                case 2:
                    View bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_viewtype_banner, null);
                    holder = new BannerSliderViewHolder(bannerView);
                    break;

                case 0:
                    View promoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_viewtype_promobanner, null);
                    holder = new PromoViewHolder(promoView);
                    break;
                case 1:
                    View promoCircleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_viewtype_promobanner_circle, null);
                    holder = new PromoViewHolder(promoCircleView);
                    break;
                case 3:
                case 4:
                    View productCollectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_viewtype_collectionproducts, null);
                    holder = new CollectionViewHolder(productCollectionView);
                    break;

                case 5:
                    View staggeredView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_staggred_view_horizontal_main, null);
                    holder = new StaggeredViewHolder(staggeredView);
                    break;

            }

            return holder;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final LayoutModel layout = layouts.get(position);
            int limit = layout.getLimit();
            switch (holder.getItemViewType()) {
                case 0:
                case 1:
                    PromoViewHolder promoViewHolder = (PromoViewHolder) holder;
                    if (limit == 0) {
                        promoViewHolder.collectionsContainer.setVisibility(View.GONE);
                        if (layout.getPosition() == firstPendingPosition)
                            firstPendingPosition++;
                    } else {
                        // The first pending section gets extra margins: all four sides for circle
                        // layout "2", only the top otherwise.
                        if (position == firstPendingPosition) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) promoViewHolder.collectionsContainer.getLayoutParams();
                            if (layout.getLayout_id().equalsIgnoreCase("2")) {
                                params.setMargins((int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom),
                                        (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom),
                                        (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom),
                                        (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom));

                            } else {
                                params.setMargins(0, (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom), 0, 0);
                            }
                            promoViewHolder.collectionsContainer.setLayoutParams(params);


                        }
                        // Circle promos lay their images out side by side.
                        if (layout.getLayout_id().equalsIgnoreCase("2")){
                            promoViewHolder.collectionsContainer.setOrientation(LinearLayout.HORIZONTAL);
                        }
                        populateBannerLayout(promoViewHolder.collectionsContainer, layout);
                    }

                    break;
                case 2:
                    BannerSliderViewHolder bannerViewHolder = (BannerSliderViewHolder) holder;
                    // Marking the holder non-recyclable keeps it from being reused for another
                    // banner section. A fresh pager adapter is still built on every bind.
                    bannerViewHolder.setIsRecyclable(false);
                    if (layout.getLimit() == 0) {
                        bannerViewHolder.pager.setVisibility(View.GONE);
                        bannerViewHolder.indicator.setVisibility(View.GONE);
                        if (layout.getPosition() == firstPendingPosition)
                            firstPendingPosition++;
                    } else {
                        BannerPagerAdapter viewPager_adapter = new BannerPagerAdapter(layout);
                        // The pager is half the display width tall, for example 540 px on a 1080
                        // px display.
                        bannerViewHolder.pager.getLayoutParams().height = halfScreenWidth;
                        bannerViewHolder.pager.setAdapter(viewPager_adapter);
                        bannerViewHolder.indicator.setSnap(true);
                        bannerViewHolder.indicator.setFillColor(appUtils.getThemeColor());
                        bannerViewHolder.indicator.setRadius(getResources().getDimension(R.dimen.top_margin_4));
                        bannerViewHolder.indicator.setViewPager(bannerViewHolder.pager);
                    }

                    bannerViewHolder.itemView.setTag(bannerViewHolder);

                    break;


                // Product collection rows get a view-more link to the full category screen, with a
                // two-column grid for layout "1" and a single column otherwise. The holder is
                // recorded under its position before products are requested, so the reply can find
                // it. A null product list leaves the spinner and row visibility unchanged. The
                // request is sent only once per model thanks to its sent flag.
                case 3:

                    CollectionViewHolder ch = (CollectionViewHolder) holder;
                    if (layout.getLimit() == 0) {
                        ch.contentLayout.setVisibility(View.GONE);
                        if (layout.getPosition() == firstPendingPosition)
                            firstPendingPosition++;
                    } else {
                        ch.titleView.setText(layout.getName());

                        if (position == firstPendingPosition) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ch.contentLayout.getLayoutParams();
                            int i = (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom);
                            params.setMargins(i, i, i, i);
                            ch.contentLayout.setLayoutParams(params);
                        }

                        ch.viewMoreLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(activity, ProductActivity.class);
                                intent.putExtra(getString(R.string.categorymodel), layout.getCategoryModel());
                                intent.putExtra(getString(R.string.title), layout.getName());
                                intent.putExtra("ID", layout.getId());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                        });

                        ProductAdapter pa = new ProductAdapter(layout);
                        GridLayoutManager manager = null;
                        if (layout.getLayout_id().equalsIgnoreCase("1")) {
                            manager = new GridLayoutManager(getActivity(), 2);
                        } else manager = new GridLayoutManager(getActivity(), 1);

                        ch.recyclerView.setLayoutManager(manager);
                        ch.recyclerView.setHasFixedSize(true);
                        ch.recyclerView.setAdapter(pa);
                        ch.productAdapter = pa;

                        collectionHolders.put(String.valueOf(position), ch);
                        if (layout.getProductModel() != null) {
                            if (layout.getProductModel().size() == 0) {
                                ch.progressBar.setVisibility(View.VISIBLE);
                            } else {
                                ch.progressBar.setVisibility(View.GONE);
                                ch.contentLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        requestCollectionProducts(layout);

                    }

                    break;
                // Product sections bind like collections but hide the view-more link, mark the
                // model as decorated and fetch through requestProducts instead.
                case 4:

                    CollectionViewHolder pch = (CollectionViewHolder) holder;
                    if (layout.getLimit() == 0) {
                        pch.contentLayout.setVisibility(View.GONE);
                        if (layout.getPosition() == firstPendingPosition)
                            firstPendingPosition++;
                    } else {
                        if (position == firstPendingPosition) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pch.contentLayout.getLayoutParams();
                            int i = (int) activity.getResources().getDimension(R.dimen.home_layout_2_margin_bottom);
                            params.setMargins(i, i, i, i);
                            pch.contentLayout.setLayoutParams(params);
                        }

                        pch.titleView.setText(layout.getName());
                        pch.viewMoreLayout.setVisibility(View.GONE);
                        ProductAdapter pa = new ProductAdapter(layout);
                        GridLayoutManager gridLayoutManager = null;

                        if (layout.getLayout_id().equalsIgnoreCase("1")) {
                            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                        } else gridLayoutManager = new GridLayoutManager(getActivity(), 1);

                        layout.setIs_item_decorated(true);
                        pch.recyclerView.setLayoutManager(gridLayoutManager);
                        pch.recyclerView.setHasFixedSize(true);
                        pch.recyclerView.setAdapter(pa);
                        pch.productAdapter = pa;
                        collectionHolders.put(String.valueOf(position), pch);
                        if (layout.getProductModel() != null) {
                            if (layout.getProductModel().size() == 0) {
                                pch.progressBar.setVisibility(View.VISIBLE);
                            } else {
                                pch.progressBar.setVisibility(View.GONE);
                                pch.contentLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        requestProducts(layout);

                    }

                    break;

                case 5:
                    StaggeredViewHolder sh = (StaggeredViewHolder) holder;
                    // Only the pending-position bookkeeping looks at the limit. The staggered
                    // columns are built regardless of it.
                    if (layout.getLimit() == 0 && layout.getPosition() == firstPendingPosition)
                        firstPendingPosition++;
                    // A rebound holder drops its earlier columns before they are added again.
                    sh.container.removeAllViews();
                    bindStaggeredLayout(sh, layout);
                    break;

            }
        }

        @Override
        public int getItemCount() {
            // extraItemCount is added to the section count and stays 0 in this adapter.
            return layouts == null || layouts.size() == 0 ? extraItemCount : layouts.size() + extraItemCount;
        }

        public class PromoViewHolder extends RecyclerView.ViewHolder {
            LinearLayout collectionsContainer;

            public PromoViewHolder(View view) {
                super(view);
                collectionsContainer = (LinearLayout) view.findViewById(R.id.home_screen_collections_LinearLayout);
            }
        }

        public class StaggeredViewHolder extends RecyclerView.ViewHolder {

            LinearLayout container;

            public StaggeredViewHolder(View view) {
                super(view);
                container = (LinearLayout) view.findViewById(R.id.home_staggered_view_horizontal_LinearLayout);
            }
        }

        /**
         * productAdapter is assigned during bind, and replies reach it through collectionHolders.
         * The view-more arrow is tinted once, when the holder is created.
         */
        public class CollectionViewHolder extends RecyclerView.ViewHolder {
            RecyclerView recyclerView;
            TextView titleView;
            RelativeLayout viewMoreLayout;
            ProductAdapter productAdapter;
            ProgressBar progressBar;
            RelativeLayout contentLayout;
            ImageView arrowView;

            public CollectionViewHolder(View rootLayout) {
                super(rootLayout);

                recyclerView = (RecyclerView) rootLayout.findViewById(R.id.home_viewtype_collectionproduct_recylerview);
                titleView = (TextView) rootLayout.findViewById(R.id.home_viewtype_collectionproduct_title_text);
                viewMoreLayout = (RelativeLayout) rootLayout.findViewById(R.id.thome_viewtype_collectionproduct_viewmore_RelativeLayout);
                progressBar = (ProgressBar) rootLayout.findViewById(R.id.home_viewtype_collectionproduct_pb);
                contentLayout = (RelativeLayout) rootLayout.findViewById(R.id.home_viewtype_collectionproduct_relativelayout);
                arrowView = (ImageView) rootLayout.findViewById(R.id.home_viewtype_collectionproduct_arrow_imageView);
                arrowView.setColorFilter(ContextCompat.getColor(activity, R.color.register_button_color));
            }
        }

        /**
         * The itemView field holds the same view that the base class's itemView refers to.
         */
        public class BannerSliderViewHolder extends RecyclerView.ViewHolder {
            ViewPager pager;
            CirclePageIndicator indicator;
            View itemView;

            public BannerSliderViewHolder(View view) {
                super(view);
                itemView = view;
                pager = (ViewPager) view.findViewById(R.id.pager);
                indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
            }
        }
    }

}
