/*
 * Fetches the signed-in customer's orders through the SDK utility and reports the outcome to a
 * Messenger as a message with what code 48. load starts the asynchronous request. Its callback
 * routes a list of orders to sendOrders and a BuyClientError to sendError. Both replies carry
 * REQUEST_STATUS and the order_list string as TAG, so the receiver tells success from failure by
 * that flag rather than by the what code. Exceptions raised while building or sending a reply are
 * not rethrown; they are handed to ErrorReportTask, and in that case no reply reaches the
 * receiver.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Order;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Provides functionality to load the order history of authenticated user.
 */
public class OrderHistoryHandler extends ResponseHandler {

    /**
     * Receives every reply; it is set only by the constructor, and if it is null, send throws into
     * the report path and the receiver hears nothing.
     */
    private Messenger messenger = null;
    private Utility utility;
    private SDKUtility sdkUtility;
    private Context context = null;
    private int what;

    public OrderHistoryHandler(int otherwhat, Messenger mes, Context ct) {
        what = otherwhat;
        messenger = mes;
        context = ct;
        utility = Utility.getInstance(context);
        sdkUtility = SDKUtility.getInstance(context);
    }

    /**
     * Returns at once; the result arrives later through the Messenger, from the SDK callback.
     */
    public void load() {
        requestOrders();
    }

    private void requestOrders() {
        sdkUtility.getOrders(new Callback<List<Order>>() {
            @Override
            public void success(List<Order> orders) {
                handleOrders(orders);
            }

            @Override
            public void failure(BuyClientError error) {
                // -1 stays when no error object is passed, and sendError treats -1 as the
                // no-connection case.
                int status = -1;
                try {
                    if (error != null) {
                        status = error.getType();
                        DebugLog.log("Order History", error.getRetrofitErrorBody());
                    }
                    // sendError runs inside this try, so an exception it lets escape is reported
                    // here instead of crashing the callback.
                    sendError(status, error);
                } catch (Exception e) {
                    new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
                            this.getClass().getSimpleName()).execute();
                }
            }

            public void handleOrders(List<Order> orders) {
                try {
                    sendOrders(orders);
                } catch (Exception e) {
                    new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
                            this.getClass().getSimpleName()).execute();
                }
            }
        });
    }

    private void sendOrders(List<Order> orderList) {
        try {
            // Success and failure both use what code 48, so REQUEST_STATUS is the only field that
            // separates them.
            Message message = Message.obtain(null, 48);
            Bundle extras = new Bundle();
            extras.putString("TAG", context.getString(StringResources.order_list));
            extras.putBoolean("REQUEST_STATUS", true);
            // The list is cast to Serializable for the Bundle; if the SDK's list type is not
            // Serializable, the cast throws, the catch below reports it and no reply is sent.
            extras.putSerializable(context.getString(StringResources.order_history), (Serializable) orderList);
            message.setData(extras);
            messenger.send(message);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
                    this.getClass().getSimpleName()).execute();
        }
    }

    private void sendError(int status, BuyClientError error) {
        try {
            DebugLog.log("appdebug", "Failed to get order history");
            Message message = Message.obtain(null, 48);
            Bundle extras = new Bundle();
            String msg = "";
            try {
                // Status mapping: -1 gives check_internet, -2 gives email_password_error, and 0 or
                // any other value gives unexpected_error.
                if (status == -1) {
                    msg = context.getResources().getString(StringResources.check_internet);
                } else {
                    if (status == -2) {
                        msg = context.getResources().getString(StringResources.email_password_error);
                    } else if (status == 0) {
                        msg = context.getResources().getString(StringResources.unexpected_error);
                    } else {
                        msg = context.getResources().getString(StringResources.unexpected_error);
                    }
                }
                // A non-empty Retrofit body that parses as JSON and has an error field overrides
                // the status text; for example, a body of {"error":"Unauthorized"} sends
                // Unauthorized. Unparsable JSON, or a null error object, ends in the inner catch
                // and yields unexpected_error.
                if (!TextUtils.isEmpty(error.getRetrofitErrorBody())) {
                    JSONObject errResponse = new JSONObject(error.getRetrofitErrorBody());
                    if (errResponse != null && errResponse.has("error")) {
                        msg = errResponse.getString("error");
                    }
                }
            } catch (Exception e) {
                msg = context.getResources().getString(StringResources.unexpected_error);
            }
            // The text key is read from resources, while REQUEST_STATUS and TAG are literal keys.
            extras.putString(context.getResources().getString(StringResources.message), msg);
            extras.putBoolean("REQUEST_STATUS", false);
            extras.putString("TAG", context.getString(StringResources.order_list));
            message.setData(extras);
            messenger.send(message);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
                    this.getClass().getSimpleName()).execute();
        }
    }
}
