/*
 * Reuses HomeBannerHandler's request and banner parsing, but neither callback calls the parent's.
 * Only the first parsed banner goes back, and the status tells whether one was found.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import ecommerce.plobalapps.shopify.AppResources.StringResources;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.model.BannerModel;

/**
 * The categories tab's header banner: the first banner of the home page resources that
 * HomeBannerHandler would keep, sent back to replyMessenger with messageWhat under get_banners.
 */
public class CategoryBannerHandler extends HomeBannerHandler {

    /**
     * Kept here as well as passed to the superclass, because the reply below reads them directly.
     */
    private int messageWhat;
    private Messenger replyMessenger = null;
    private Context context = null;

    public CategoryBannerHandler(int what, Messenger messenger, Context context) {
        super(what, messenger, context);
        messageWhat = what;
        replyMessenger = messenger;
        this.context = context;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        // A failed request is answered the same way as an empty banner list.
        reply(null);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // toBannerModels is inherited. A body that is not JSON or lacks a banners array throws
            // and is answered as no banner.
            ArrayList<BannerModel> banners = toBannerModels(new JSONObject(new String(responseBody)).getJSONArray("banners"));
            reply(banners.size() > 0 ? banners.get(0) : null);
        } catch (Exception exception) {
            reply(null);
        }
    }

    private void reply(BannerModel banner) {
        try {
            Message message = Message.obtain(null, messageWhat);
            Bundle bundle = new Bundle();
            // Status is true only when a banner is sent; otherwise the bundle carries null under
            // get_banners.
            bundle.putBoolean("REQUEST_STATUS", banner != null);
            bundle.putSerializable(context.getString(StringResources.get_banners), banner);
            message.setData(bundle);
            replyMessenger.send(message);
        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }
}
