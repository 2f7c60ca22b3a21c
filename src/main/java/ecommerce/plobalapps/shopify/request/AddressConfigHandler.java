/*
 * Fetches the customer account settings over HTTP and posts the outcome to a Messenger.
 * requestConfig starts the call, and the success or failure callback answers it through one reply
 * helper.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.Utility;

import org.apache.http.Header;

import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Reads the customer account settings, which say whether saved addresses may be edited and
 * removed, and replies with TAG config and the settings' JSON string under config.
 */
public class AddressConfigHandler extends ResponseHandler {
    private int what;
    private Messenger replyTo;
    private Context context;

    public AddressConfigHandler(int what, Messenger replyTo, Context context) {
        this.what = what;
        this.replyTo = replyTo;
        this.context = context;
    }

    public void requestConfig() {
        // The address comes from Utility.getURL, which returns null for request types it does not
        // know.
        new HttpRequest(this).get(Utility.getInstance(context).getURL(22));
    }

    /**
     * The body is passed on as text, without parsing.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // The settings answer carries my_address_edit_avail and my_address_remove_avail.
        reply(true, new String(responseBody));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Every failure, whatever its status code, answers with status false and a null config.
        reply(false, null);
    }

    private void reply(boolean status, String config) {
        try {
            // The message keeps the what given to the constructor, so the receiver can match the
            // reply.
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putString("TAG", context.getString(StringResources.config));
            data.putBoolean("REQUEST_STATUS", status);
            data.putString(context.getString(StringResources.config), config);
            msg.setData(data);
            replyTo.send(msg);
        } catch (Exception e) {
            // A send that throws is reported instead of rethrown, so the callback itself does not
            // fail.
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }
}
