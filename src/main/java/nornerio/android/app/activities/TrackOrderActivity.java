/*
 * Shows a list of orders fetched through a bound service, each with its line items and a button
 * that opens the order's status page. When the service connects, loadOrders sends request code 48
 * through this activity's messenger. The reply arrives on MessageHandler, and handleOrderResponse
 * either attaches a new OrderAdapter or shows the error screen. That screen has two modes: a
 * retryable failure, or a plain "no orders" message. A screen-view analytics event is sent on
 * every resume, and a separate event is sent when a status page is opened.
 */
package nornerio.android.app.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.Order;
import com.squareup.picasso.Picasso;

import nornerio.android.app.R;
import nornerio.android.app.helpers.AppDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Activity to track order
 */

public class TrackOrderActivity extends AppBaseActivity {

  private ProgressBar progressBar;
  /**
   * Starts as an adapter over an empty list that is never attached to the RecyclerView; each
   * successful reply replaces it with a new adapter, and that new one is what the list shows.
   */
  private OrderAdapter orderAdapter = null;
  private RecyclerView recyclerView;
  /**
   * Passed with every request so that service replies are delivered to MessageHandler.
   */
  private Messenger messenger;
  private LinearLayoutManager layoutManager = null;
  private RelativeLayout errorScreenView;
  private Button retryButton;
  private TextView errorDescription, errorTitle;
  private ImageView errorImage;
  private AppDetails appDetails;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_track_order);

    initViews();
  }

  private void initViews() {
    // The no-argument Handler binds to the looper of the thread running onCreate, the main thread,
    // so replies can touch views directly.
    messenger = new Messenger(new MessageHandler());
    appDetails = AppDetails.getInstance(this);

    errorScreenView = (RelativeLayout) findViewById(R.id.error_screen_view);

    retryButton = (Button) findViewById(R.id.error_screen_retry_btn);
    errorDescription = (TextView) findViewById(R.id.error_screen_description);
    errorImage = (ImageView) findViewById(R.id.error_screen_image);
    errorTitle = (TextView) findViewById(R.id.error_screen_title);

    recyclerView = (RecyclerView) findViewById(R.id.recyclerview_track_order);
    ArrayList<Order> listOrders = new ArrayList<>();
    orderAdapter = new OrderAdapter(TrackOrderActivity.this, listOrders);
    progressBar= (ProgressBar) findViewById(R.id.track_order_progressBar);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setNestedScrollingEnabled(false);
    // The RecyclerView's own size does not depend on the adapter's contents, so item changes need
    // no relayout of the list itself.
    recyclerView.setHasFixedSize(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so coming back from the status page's custom tab logs another screen
    // view.
    trackScreenView();
  }

  /**
   * Analytics screen view call
   */
  private void trackScreenView() {
    // Any failure while building or sending the event is reported instead of thrown, so analytics
    // problems never interrupt the screen.
    try {
      AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);
      JSONObject mClickEvents = new JSONObject();
      String featureName = getString(R.string.tag_analytics_trackorder);
      mClickEvents.put(getString(R.string.tag_analytics_feature_name), featureName);
      mClickEvents.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
      HashMap<String, Object> macros = new HashMap<>();
      macros.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
      analyticsTracker.trackEvent(macros, mClickEvents);
    } catch (Exception e) {
      new ErrorReportTask(this, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Slides left-in/right-out, the reverse of the right-in/left-out pair played when the status
    // page opens.
    overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
  }

  @Override
  public void sendRequest(int requestCode, Bundle bundle) {
    // Always attaches this activity's messenger, so every reply comes back through MessageHandler.
    sendRequest(requestCode, bundle, messenger);
  }

  @Override
  protected void onServiceConnected(ComponentName name, IBinder binder) {
    loadOrders();
    // The title string is parsed as HTML, so markup inside my_orders is rendered rather than shown
    // literally.
    setToolbarTitle(Html.fromHtml(getString(R.string.my_orders)));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @SuppressLint("HandlerLeak")
  private class MessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Only code 48, the same code loadOrders sends, is handled; all other messages are ignored.
      switch (msg.what) {
        case 48:
          handleOrderResponse(msg);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Picks one of three outcomes. If REQUEST_STATUS is false, or absent (getBoolean then gives
   * false), the retryable error screen appears. If it is true and a non-empty list is stored under
   * the order_history key, the orders are shown. If the list is null or empty, the no-orders
   * screen appears. When the status is true but the bundle has no TAG key, the list is made
   * visible but its adapter stays unchanged. Exceptions here, such as a failed cast, are reported
   * rather than thrown.
   */
  private void handleOrderResponse(Message msg) {
    try {
      Bundle bundle = msg.getData();
      if (bundle.getBoolean("REQUEST_STATUS")) {
        progressBar.setVisibility(View.GONE);
        errorScreenView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if (bundle.containsKey("TAG")) {
          // Unchecked cast; the key is the text of the order_history string resource, not a fixed
          // literal.
          ArrayList<Order> orderList = (ArrayList<Order>) bundle.getSerializable(getResources().getString(R.string.order_history));
          if (orderList != null && orderList.size() > 0) {
            orderAdapter = new OrderAdapter(TrackOrderActivity.this, orderList);
            recyclerView.setAdapter(orderAdapter);
            orderAdapter.notifyDataSetChanged();
          } else {
            showErrorScreen(false);
          }
        }
      } else {
        showErrorScreen(true);
      }
    } catch (Exception e) {
      new ErrorReportTask(TrackOrderActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
    }
  }

  /**
   * Runs each time the service is bound and again from the retry button. With no network it never
   * contacts the service and shows the failure screen, with its retry button, along with a message.
   */
  private void loadOrders() {
    if (connectionDetector.isConnected()) {
      errorScreenView.setVisibility(View.GONE);
      // Hides any earlier error screen first, so a retry returns to the plain progress state.
      progressBar.setVisibility(View.VISIBLE);
      Bundle bundle = new Bundle();
      // handleOrderResponse reads the order list only when the reply bundle carries a TAG key.
      bundle.putString("TAG", getString(R.string.order_list));
      sendRequest(48, bundle);
    } else {
      showMessage(getString(R.string.internet_unavailble));
      showErrorScreen(true);
    }
  }

  /**
   * true means failure or offline: the retry button and title are shown, while the image and
   * description keep their current state. false means no orders: the retry button, title and image
   * are hidden and the description shows no_track_order. The click listener is set again on each
   * call and replaces the previous one, so a tap triggers one loadOrders, which checks
   * connectivity again.
   */
  private void showErrorScreen(boolean checkErrorType) {
    progressBar.setVisibility(View.GONE);
    errorScreenView.setVisibility(View.VISIBLE);
    if (checkErrorType) {
      retryButton.setVisibility(View.VISIBLE);
      errorTitle.setVisibility(View.VISIBLE);
    } else {
      retryButton.setVisibility(View.GONE);
      errorTitle.setVisibility(View.GONE);
      errorImage.setVisibility(View.GONE);
      errorDescription.setText(getString(R.string.no_track_order));
    }
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadOrders();
      }
    });
  }

  /**
   * Class to populate orders list into adapter
   */
  public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
    private final Context context;
    private Picasso imageLoader;
    /**
     * Kept as the list passed in; getItemCount and bindOrder both read it.
     */
    private ArrayList<Order> orders;

    public OrderAdapter(Context context, ArrayList<Order> orders) {
      super();
      this.context = context;
      this.imageLoader = Picasso.with(this.context);
      this.orders = orders;
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
      bindOrder(holder, position);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return inflateItemView(parent, viewType);
    }

    public OrderViewHolder inflateItemView(ViewGroup parent, int viewType) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with no parent, so the root's XML layout_* attributes are not resolved against
      // the RecyclerView.
      View view = inflater.inflate(R.layout.my_orders_layout, null);
      return new OrderViewHolder(view);
    }

    /**
     * Holders are reused, so every bind first resets the cell's fixed views. It then fills the
     * header, rebuilds the item rows from the fulfilled list followed by the unfulfilled list, and
     * sets up the track button for this order.
     */
    public void bindOrder(OrderViewHolder holder, int position) {

      // The progress, view-more and separator views are always hidden and the cell is always
      // shown, so nothing from another use of this holder stays visible.
      holder.progressBarLayout.setVisibility(View.GONE);
      holder.viewMoreLayout.setVisibility(View.GONE);
      holder.lineSeparator.setVisibility(View.GONE);
      holder.cellLayout.setVisibility(View.VISIBLE);

      final Order order = orders.get(position);
      holder.orderIdText.setText(String.format(getString(R.string.myorders_tab_order_no), order.getName()));
      Date dateProcessed = order.getProcessedAt();
      // A new formatter is built on each bind. The pattern gives a two-digit day, the full month
      // name in the default locale, and a four-digit year, joined by dashes.
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy");
      String output = sdf.format(dateProcessed);
      holder.orderDateText.setText(getString(R.string.ordered_on) + " " + output);

      List<LineItem> fulfilledLineItems = order.getFulfilledLineItems();
      // A single clear before both loops; without it, rows from the order last bound to this
      // recycled holder would stay above the new ones.
      holder.orderItemsContainer.removeAllViews();
      if (fulfilledLineItems != null && fulfilledLineItems.size() != 0) {
        for (int i = 0; i < fulfilledLineItems.size(); i++) {
          LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View childView = vi.inflate(R.layout.order_item, null);

          // Set on every pass of the loop with the same value. When the order also has unfulfilled
          // items, the later loop sets it again with the count of both lists.
          holder.orderItemText.setText(getString(R.string.item) + " " + fulfilledLineItems.size());
          if (!TextUtils.isEmpty(order.getTotalPrice())) {
            holder.orderTotalText.setText(getString(R.string.order_total) + " " + utility.formatPrice(order.getTotalPrice()));
          }

          ImageView productImage = (ImageView) childView.findViewById(R.id.imageView_product);
          TextView productName = (TextView) childView.findViewById(R.id.textview_product_name);
          TextView productVariant = (TextView) childView.findViewById(R.id.textview_product_variant);
          TextView productQuantity = (TextView) childView.findViewById(R.id.textview_quantity);
          TextView productPrice = (TextView) childView.findViewById(R.id.textView_product_price);
          View productDivider = childView.findViewById(R.id.view_order_item);

          productName.setText(fulfilledLineItems.get(i).getTitle());
          if (!TextUtils.isEmpty(fulfilledLineItems.get(i).getVariantTitle())) {
            productVariant.setVisibility(View.VISIBLE);
            productVariant.setText(fulfilledLineItems.get(i).getVariantTitle());
          } else {
            productVariant.setVisibility(View.GONE);
          }
          productQuantity.setText(String.format(getString(R.string.msg_quantity), String.valueOf(fulfilledLineItems.get(i).getQuantity())));
          // When the price is empty the row keeps its layout default, because each row is freshly
          // inflated.
          if (!TextUtils.isEmpty(fulfilledLineItems.get(i).getPrice())) {
            productPrice.setText(utility.formatPrice(fulfilledLineItems.get(i).getPrice()));
          }

          // Every row except the last in this list gets a divider; with 3 items, rows 0 and 1 show
          // one and row 2 does not.
          if (i != fulfilledLineItems.size() - 1) {
            productDivider.setVisibility(View.VISIBLE);
          } else {
            productDivider.setVisibility(View.GONE);
          }

          holder.orderItemsContainer.addView(childView);
        }
      }

      List<LineItem> unfulfilledLineItems = order.getUnfulfilledLineItems();
      if (unfulfilledLineItems != null && unfulfilledLineItems.size() > 0) {
        for (int i = 0; i < unfulfilledLineItems.size(); i++) {
          // The count covers both lists: 2 fulfilled plus 3 unfulfilled gives "item 5"; a null
          // fulfilled list counts as 0, so 3 unfulfilled alone gives 3.
          holder.orderItemText.setText(getString(R.string.item) + " " + (unfulfilledLineItems.size()
              + (fulfilledLineItems == null ? 0 : fulfilledLineItems.size())));
          if (!TextUtils.isEmpty(order.getTotalPrice())) {
            holder.orderTotalText.setText(getString(R.string.order_total) + " " + utility.formatPrice(order.getTotalPrice()));
          }

          LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View childView = vi.inflate(R.layout.order_item, null);
          View productDivider = childView.findViewById(R.id.view_order_item);
          ImageView productImage = (ImageView) childView.findViewById(R.id.imageView_product);
          TextView productName = (TextView) childView.findViewById(R.id.textview_product_name);
          TextView productVariant = (TextView) childView.findViewById(R.id.textview_product_variant);
          TextView productQuantity = (TextView) childView.findViewById(R.id.textview_quantity);
          TextView productPrice = (TextView) childView.findViewById(R.id.textView_product_price);

          productName.setText(unfulfilledLineItems.get(i).getTitle());
          if (!TextUtils.isEmpty(unfulfilledLineItems.get(i).getVariantTitle())) {
            productVariant.setVisibility(View.VISIBLE);
            productVariant.setText(unfulfilledLineItems.get(i).getVariantTitle());
          } else {
            productVariant.setVisibility(View.GONE);
          }
          productQuantity.setText(String.format(getString(R.string.msg_quantity), String.valueOf(unfulfilledLineItems.get(i).getQuantity())));
          if (!TextUtils.isEmpty(unfulfilledLineItems.get(i).getPrice())) {
            productPrice.setText(utility.formatPrice(unfulfilledLineItems.get(i).getPrice()));
          }

          if (i != unfulfilledLineItems.size() - 1) {
            productDivider.setVisibility(View.VISIBLE);
          } else {
            productDivider.setVisibility(View.GONE);
          }

          holder.orderItemsContainer.addView(childView);
        }
      }

      // The listener captures this position's order; if its status URL is null or empty, a tap
      // does nothing.
      holder.trackOrderButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          String orderUrl = order.getOrderStatusUrl();
          if (!TextUtils.isEmpty(orderUrl)) {
            Uri uri = Uri.parse(orderUrl);
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            // The custom tab uses the app theme colour for its toolbar, shows the page title, uses
            // back_arrow as its close icon and adds the default share item.
            intentBuilder.setToolbarColor(utility.getThemeColor());
            intentBuilder.setShowTitle(true);
            intentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow));
            intentBuilder.addDefaultShareMenuItem();
            intentBuilder.build().launchUrl(TrackOrderActivity.this, uri);
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            // The analytics event is sent only when a status page was actually opened.
            sendTrackOrderEvent(order);
          }
        }
      });

      holder.position = position;
      holder.itemView.setTag(holder);
    }

    @Override
    public int getItemCount() {
      // A null list and an empty list both give 0 items.
      return orders != null && orders.size() > 0 ? orders.size() : 0;
    }

    /**
     * Looks up each header view once per inflated row, so binding does not search the view tree
     * for them again.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
      View itemView;
      int position;
      TextView orderIdText, orderDateText, orderTotalText, lineSeparator, orderItemText;
      LinearLayout orderItemsContainer;
      RelativeLayout trackOrderButton, viewMoreLayout, progressBarLayout, cellLayout;

      public OrderViewHolder(View v) {
        super(v);
        this.itemView = v;
        cellLayout = (RelativeLayout) itemView.findViewById(R.id.relative_myorder_cell);
        orderIdText = (TextView) itemView.findViewById(R.id.textview_orderId);
        orderDateText = (TextView) itemView.findViewById(R.id.textview_order_date);
        orderTotalText = (TextView) itemView.findViewById(R.id.textview_order_total);
        lineSeparator = (TextView) itemView.findViewById(R.id.textview_line_seperator);
        orderItemText = (TextView) itemView.findViewById(R.id.textview_order_item);
        orderItemsContainer = (LinearLayout) itemView.findViewById(R.id.linearLayout_order_list);
        trackOrderButton = (RelativeLayout) itemView.findViewById(R.id.relative_order_track_order);
        viewMoreLayout = (RelativeLayout) itemView.findViewById(R.id.relative_order_view_more);
        progressBarLayout = (RelativeLayout) itemView.findViewById(R.id.layout_order_progress_bar);
      }
    }
  }

  /**
   * Logs a track-order action with the order name, total price and the my-orders source screen as
   * macros; failures are reported, not thrown.
   */
  private void sendTrackOrderEvent(Order order) {
    try {
      AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);
      JSONObject mClickEvents = new JSONObject();
      mClickEvents.put(getString(R.string.tag_analytics_feature_name), getString(R.string.tag_analytics_trackorder));
      mClickEvents.put(getString(R.string.tag_analytics_action), getString(R.string.action_track_order));
      HashMap<String, Object> macros = new HashMap<>();
      macros.put(getString(R.string.tag_analytics_macro_order_id), order.getName());
      macros.put(getString(R.string.tag_analytics_macro_cart_amount), order.getTotalPrice());
      macros.put(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_my_orders));
      analyticsTracker.trackEvent(macros, mClickEvents);
    } catch (Exception e) {
      new ErrorReportTask(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
    }
  }
}
