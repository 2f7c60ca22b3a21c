/*
 * Fetches the shop's customer account setting with a GET, stores it through Utility and reports
 * the result to a Messenger. It sends logout_broadcast when accounts are disabled while a user is
 * logged in. requestCustomerAccount starts the request, and HttpRequest calls back onSuccess or
 * onFailure on this object. Both callbacks send a Message with what = 42. onSuccess also puts the
 * get_view_type string under ID and, when the answer is usable, the raw setting under TAG.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;

/**
 * Make a http based request to get the customer account settings whether it is disabled, optional,
 * required
 */
public class CustomerAccountRequest extends ResponseHandler {
    private static final String TAG = CustomerAccountRequest.class.getSimpleName();
    private Messenger messenger = null;
    private Context context = null;
    private int requestCode;
    private Utility utility;

    public CustomerAccountRequest(int id, Messenger messenger, Context context) {
        this.requestCode = id;
        this.messenger = messenger;
        this.context = context;
        utility = Utility.getInstance(context);
    }

    public void requestCustomerAccount() {
        try {
            HttpRequest request = new HttpRequest(this);
            request.get(utility.getURL(22));
            DebugLog.log("Customer URL", utility.getURL(22));
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }


    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        try {
            if (bytes != null) {
                DebugLog.log(TAG, "onFailure");
            }

            // A failure reply carries only REQUEST_STATUS false, with no ID or TAG key.
            Message message = Message.obtain(null, 42);
            Bundle bundle = new Bundle();
            bundle.putBoolean("REQUEST_STATUS", false);
            message.setData(bundle);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
            }
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            final String response = new String(responseBody);
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(response)) {
                // Any body that contains "html" in any letter case, such as an HTML error page, is
                // rejected before JSON parsing. This includes a JSON body with a value that
                // mentions html.
                Pattern pattern = Pattern.compile(Pattern.quote("html"), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(response);
                if (!matcher.find()) {
                    JSONObject customerObj = new JSONObject(response);
                    // A missing or null customer_account gives REQUEST_STATUS false, and nothing
                    // is stored.
                    if (!customerObj.isNull("customer_account")) {
                        String customer_account = customerObj.getString("customer_account");
                        // The value is stored first and then read back, so the checks below use
                        // the value as Utility keeps it.
                        utility.storeCustomerAccountSettings(customer_account);
                        String customerAccountSettings = Utility.getInstance(context).getCustomerAccountSettings();
                        boolean isLoggedOn = Utility.getInstance(context).IsUserLoggedIn();
                        if (!TextUtils.isEmpty(customerAccountSettings)) {
                            // Only optional and required add the login flag, and disabled
                            // broadcasts a logout when a user is logged in. Any other non-empty
                            // value still counts as success, with neither action taken.
                            if (customerAccountSettings.equalsIgnoreCase(context.getString(StringResources.optional)) || customerAccountSettings.equalsIgnoreCase(context.getString(StringResources.required))) {
                                bundle.putBoolean(context.getString(StringResources.is_user_loged_in), isLoggedOn);
                            } else if (customerAccountSettings.equalsIgnoreCase(context.getString(StringResources.disabled))) {
                                if (isLoggedOn) {
                                    Intent intent = new Intent("logout_broadcast");
                                    context.sendBroadcast(intent);
                                }
                            }
                            bundle.putBoolean("REQUEST_STATUS", true);
                            bundle.putString("TAG", customer_account);
                        } else {
                            bundle.putBoolean("REQUEST_STATUS", false);
                        }
                    } else {
                        bundle.putBoolean("REQUEST_STATUS", false);
                    }
                } else {
                    bundle.putBoolean("REQUEST_STATUS", false);
                }
            } else {
                bundle.putBoolean("REQUEST_STATUS", false);
            }

            // ID is set on every reply from this callback, including replies whose REQUEST_STATUS
            // is false.
            bundle.putString("ID", context.getString(StringResources.get_view_type));
            Message message = Message.obtain(null, 42);

            // With no messenger, the storing and the logout broadcast above still happen, but no
            // reply is sent.
            if (messenger != null) {
                message.setData(bundle);
                messenger.send(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

}
