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
import ecommerce.plobalapps.shopify.data.CategoryStore;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.ImageInfo;
import plobalapps.android.baselib.model.LayoutModel;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Loads the home page's layouts and answers with the caller's what. The arrangement of the last
 * load is kept in the "caching" preferences under "home_arrangement" (the home tab clears it when
 * every layout comes out empty). When the kept one has another layout_version than the shop's,
 * the kept list is the one to show and the shop's goes with it as "new_list", flagged by
 * "is_new_updates_available". Otherwise the shop's list goes only when the caller asked for it
 * with send_list. With no answer from the shop, the kept list (or an empty one) is shown.
 */
public class HomeLayoutHandler extends ResponseHandler {

    private int what;
    private Messenger messenger;
    private Context context;
    private boolean sendList;
    private Utility utility;
    private CategoryStore linkResolver;
    private SharedPreferences cache;

    public HomeLayoutHandler(int what, Messenger mes, Context ct, boolean sendList) {
        this.what = what;
        messenger = mes;
        context = ct;
        this.sendList = sendList;
        utility = Utility.getInstance(context);
        linkResolver = new CategoryStore(context);
        cache = context.getSharedPreferences("caching", Context.MODE_PRIVATE);
    }

    public void loadLayouts() {
        // Preview apps add app=preview to the query.
        String preview = AppConfig.settings.is_preview_app() ? "&app=preview" : "";
        new HttpRequest(this).get(utility.getURL(19) + preview + "&" + context.getString(StringResources.version_liquid));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        String body = new String(response);
        String kept = cache.getString("home_arrangement", "");
        try {
            // An empty cache never flags an update, so the first load always counts as current.
            // optInt reads a missing layout_version as 0. For example, kept version 2 against shop
            // version 3 shows the kept list and sends the shop's as new_list.
            boolean newUpdates = !TextUtils.isEmpty(kept)
                    && new JSONObject(kept).optInt("layout_version") != new JSONObject(body).optInt("layout_version");
            Bundle extras = new Bundle();
            extras.putBoolean("is_new_updates_available", newUpdates);
            if (newUpdates)
                extras.putSerializable("new_list", toLayouts(body));
            if (sendList || newUpdates)
                extras.putSerializable(context.getString(StringResources.list), toLayouts(newUpdates ? kept : body));
            // The body is stored only after the parses above succeed, so a body they reject is
            // never kept. With an empty cache and no send_list, it is stored without being parsed.
            // The next load compares against this body, so an update is flagged once.
            cache.edit().putString("home_arrangement", body).apply();
            send(extras, true);
        } catch (JSONException e) {
            // A body that cannot be parsed falls back to the kept list, just as a failed request
            // does.
            onFailure(statusCode, headers, response, e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
        Bundle extras = new Bundle();
        try {
            // Without send_list, the failure reply carries no list and REQUEST_STATUS false.
            if (sendList)
                extras.putSerializable(context.getString(StringResources.list), toLayouts(cache.getString("home_arrangement", "")));
        } catch (JSONException e) {
            // A kept arrangement that cannot be parsed becomes an empty list. The reply is still
            // true, because send_list asked for a list.
            extras.putSerializable(context.getString(StringResources.list), new ArrayList<LayoutModel>());
        }
        // The answer stands when it carries a list for the tab to show.
        send(extras, sendList);
    }

    private void send(Bundle extras, boolean status) {
        Message message = Message.obtain(null, what);
        extras.putBoolean("REQUEST_STATUS", status);
        message.setData(extras);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * One model per layout, at its position. Banner and promo layouts carry their banners and
     * staggered ones their columns, and show no more of them than there are; product rows keep
     * the limit the shop gives.
     */
    private ArrayList<LayoutModel> toLayouts(String json) throws JSONException {
        ArrayList<LayoutModel> layouts = new ArrayList<>();
        // An empty string gives no layouts. A body without a layouts array throws.
        JSONArray array = TextUtils.isEmpty(json) ? new JSONArray() : new JSONObject(json).getJSONArray("layouts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            LayoutModel layout = new LayoutModel();
            layout.setId(object.optString("id"));
            layout.setName(object.optString("name"));
            layout.setType(object.optString("type"));
            layout.setLayout_id(object.optString("layout_id"));
            layout.setPosition(i);
            JSONArray list = object.optJSONArray("list");
            JSONArray columns = object.optJSONArray("columns");
            if (list != null)
                layout.setList(toBanners(list));
            if (columns != null) {
                ArrayList<LayoutModel> columnLayouts = new ArrayList<>();
                for (int j = 0; j < columns.length(); j++) {
                    LayoutModel column = new LayoutModel();
                    // Every column must itself be an array. Anything else throws and fails the
                    // whole load.
                    column.setList(toBanners(columns.getJSONArray(j)));
                    columnLayouts.add(column);
                }
                layout.setGeneric_object(columnLayouts);
            }
            // The limit is capped by the tile count. With 4 banners and a limit of 6 the limit
            // becomes 4. With neither list nor columns, a limit of 8 stays 8, and a missing limit
            // becomes Integer.MAX_VALUE.
            int count = list != null ? list.length() : columns != null ? columns.length() : Integer.MAX_VALUE;
            layout.setLimit(Math.min(object.optInt("limit", count), count));
            layouts.add(layout);
        }
        return layouts;
    }

    /**
     * A tile's image goes in banner_url; its link, resolved as the menu's links are, goes in the
     * category model's tags and, as an address for web pages, in web_url.
     */
    private ArrayList<BannerModel> toBanners(JSONArray array) throws JSONException {
        ArrayList<BannerModel> banners = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String type = object.optString("type");
            // Any other link type keeps the shop's own string as the banner type.
            switch (type) {
                case "collection_link":
                    type = context.getString(StringResources.category);
                    break;
                case "product_link":
                    type = context.getString(StringResources.product);
                    break;
                case "page_link":
                case "http_link":
                case "blog_link":
                    type = context.getString(StringResources.webview);
                    break;
            }
            CategoryModel category = new CategoryModel();
            category.setCategory_id(object.optString("id"));
            category.setCategory_name(object.optString("title"));
            category.setSortOrder(object.optString("sort_order"));
            linkResolver.applyLink(category, object.optString("url"));
            ImageInfo image = new ImageInfo();
            image.setSrc(object.optString("image"));
            BannerModel banner = new BannerModel();
            banner.setType_of_banner(type);
            // The banner's id and name are taken from the category model, not read again from the
            // JSON.
            banner.setBanner_id(category.getCategory_id());
            banner.setBanner_name(category.getCategory_name());
            banner.setBanner_url(image.getSrc());
            banner.setImageInfo(image);
            banner.setWeb_url(category.getTags());
            banner.setView_type(object.optString("view_type"));
            banner.setPosition(i);
            banner.setCategoryModel(category);
            banners.add(banner);
        }
        return banners;
    }
}
