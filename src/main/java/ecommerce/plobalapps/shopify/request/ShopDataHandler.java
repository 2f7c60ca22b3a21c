/*
 * Downloads shop data over HTTP, stores it, and tells a Messenger whether that worked, using
 * message type 9. fetchShopData sends a GET with the app key and token to URL number 9 from
 * Utility. The ResponseHandler base then calls onSuccess or onFailure. On success the body is
 * saved to shared preferences and loaded into Utility before the reply, whose REQUEST_STATUS is
 * the save result. On failure the reply carries false.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.common.Utility;

import org.apache.http.Header;

import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class ShopDataHandler extends ResponseHandler {
    private Messenger messenger = null;
    private Context context = null;
    private Utility utility;

    public ShopDataHandler(Messenger messenger,
                           Context context) {
        this.messenger = messenger;
        this.context = context;
        this.utility = Utility.getInstance(this.context);
    }

    public void fetchShopData() {
        HttpRequest request = new HttpRequest(this);
        // Credentials are set before get so the request goes out with the app key and token.
        request.setCredentials(utility.getApp_api_key(), utility.getApp_token());

        // The same number 9 is used as the reply's message type.
        String url = utility.getURL(9);
        request.get(url);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (responseBody != null) {
            // The body is decoded but only a log line is written; its content does not reach the
            // reply.
            String jsonData = new String(responseBody);
            DebugLog.log("TransactionHandler", "onFailure");
        }
        Message msg = Message.obtain(null, 9);
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean("REQUEST_STATUS", false);
        msg.setData(dataBundle);
        try {
            messenger.send(msg);
        } catch (RemoteException e1) {
            e1.printStackTrace();
            new ErrorReportTask(context, e1, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        try {
            String responseString = new String(response);
            // An empty body sends no reply.
            if (!TextUtils.isEmpty(responseString)) {
                // The shop data is saved before the reply, so a receiver reading shop data after a
                // success reply sees the new value; data that could not be saved is a failure.
                boolean saved = saveShopResponse(responseString);

                Message msg = Message.obtain(null, 9);
                Bundle dataBundle = new Bundle();
                dataBundle.putBoolean("REQUEST_STATUS", saved);
                msg.setData(dataBundle);
                messenger.send(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }

    private boolean saveShopResponse(String responseString) {
        try {
            // The preferences file is named after the app package and opened in private mode; key
            // SHOP_RESPONSE holds the raw body.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SHOP_RESPONSE" , responseString);
            // commit writes synchronously, so the stored copy exists before initShopData parses
            // it; an exception in either step makes the method return false.
            editor.commit();
            utility.initShopData(responseString);
            return true;
        } catch (Exception exception) {
            new ErrorReportTask(context, exception, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
            return false;
        }
    }

}
