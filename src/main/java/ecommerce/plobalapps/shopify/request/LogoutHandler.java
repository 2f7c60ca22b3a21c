/*
 * Logs the customer out through the Buy SDK client and reports the result to a Messenger under the
 * code given in the constructor. logout starts the SDK call. Success runs onLogoutSuccess, while
 * an SDK failure or an exception thrown while starting the call runs onLogoutFailed. Both paths
 * log out locally, clear checkout and customer data and send REQUEST_STATUS true; only the failure
 * path adds a message text, and only the success path records an analytics event.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.AppResources;
import ecommerce.plobalapps.shopify.AppResources.StringResources;

import java.util.HashMap;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Class that handles logout process
 */
public class LogoutHandler {
    private int messageType;
    private SDKUtility sdkUtility;
    private Messenger messenger = null;
    private Context context = null;
    /**
     * Compared in trackLogout against the my-profile tag; any other value is tracked as the "more"
     * feature. A null value throws inside trackLogout's try, so only the analytics event is lost.
     */
    private String sourceScreen;

    /**
     * Constructor
     *
     * @param code - Code for messenger
     * @param m    - Messenger instance
     * @param ctx  - Application context
     */
    public LogoutHandler(int code, Messenger m, Context ctx, String sourceScreen) {
        messageType = code;
        messenger = m;
        context = ctx;
        sdkUtility = SDKUtility.getInstance(context);
        this.sourceScreen = sourceScreen;
    }


    public void logout() {
        requestLogout();
    }


    /**
     * Function for sending a logout request
     */
    private void requestLogout() {

        try {
            sdkUtility.getBuyClient().logoutCustomer(new Callback<Void>() {
                @Override
                public void success(Void aVoid) {
                    handleSuccess(aVoid);
                }

                public void handleSuccess(Void aVoid) {
                    onLogoutSuccess();
                }

                @Override
                public void failure(BuyClientError buyClientError) {
                    // in case logout failed, get the error type
                    if (buyClientError != null) {
                        // The error type decides the message text in onLogoutFailed, where -1
                        // selects the internet-check message.
                        int errorType = buyClientError.getType();
                        DebugLog.log("Login fail",
                                buyClientError.getRetrofitErrorBody());
                        // log out the customer
                        onLogoutFailed(errorType);
                    } else {
                        // A null error is treated as the default error type.
                        onLogoutFailed(SDKUtility.ERROR_TYPE_DEFAULT);
                    }
                }

            });
        } catch (Exception e) {
            // An exception thrown while starting the call is handled like an SDK failure, so the
            // caller still gets a reply.
            onLogoutFailed(SDKUtility.ERROR_TYPE_DEFAULT);
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }

    }

    /**
     * Callback in case of successful logout
     */
    public void onLogoutSuccess() {
        try {
            Message mMessage = Message.obtain(null, messageType);
            Bundle b = new Bundle();
            DebugLog.log("appdebug", "Logout Successful");
            Utility util = Utility.getInstance(context);
            // Tracking runs before the local logout and the SDK clears, so it reads the user
            // details as they stood before logout.
            trackLogout();
            util.logoutLocally();
            // Reports the login state as read after logoutLocally.
            b.putBoolean(context.getString(StringResources.is_user_loged_in), util.IsUserLoggedIn());
            sdkUtility.clearCheckOut();
            sdkUtility.clearCustomer();
            b.putBoolean("REQUEST_STATUS", true);
            mMessage.setData(b);
            messenger.send(mMessage);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }

    private void trackLogout() {
        try {

            AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
            JSONObject object = new JSONObject();
            // Picks the feature name from the source screen: the my-profile tag gives my_profile,
            // and anything else gives more.
            if (sourceScreen.equalsIgnoreCase(context.getString(StringResources.tag_source_screen_my_profile))) {
                object.put(context.getString(StringResources.tag_analytics_feature_name), context.getString(StringResources.tag_analytics_my_profile));

            } else {
                object.put(context.getString(StringResources.tag_analytics_feature_name), context.getString(StringResources.tag_analytics_more));
            }

            object.put(context.getString(StringResources.tag_analytics_action),
                    context.getString(StringResources.action_logout));
            Utility util = Utility.getInstance(context);
            HashMap<String, String> macros = new HashMap<String, String>();
            // A missing name part shows up as whatever getUserDetailsByKey returns, joined with a
            // space.
            String name = util.getUserDetailsByKey("FIRSTNAME") + " " + util.getUserDetailsByKey("LASTNAME");
            macros.put(context.getString(StringResources.tag_analytics_macro_cust_name), name);
            macros.put(context.getString(StringResources.tag_analytics_macro_cust_email), util.getUserDetailsByKey("EMAIL"));
            macros.put(context.getString(StringResources.tag_analytics_macro_source_screen), sourceScreen);
            macros.put(context.getString(StringResources.tag_analytics_macro_cust_id), util.getUserDetailsByKey("ID"));

            tracker.trackEvent(macros, object);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Callback in case of failure of logout operation
     *
     * @param errorType - Error Type
     */
    public void onLogoutFailed(int errorType) {
        try {
            DebugLog.log("appdebug", "Failed to login");
            Message mMessage;
            mMessage = Message.obtain(null, messageType);
            Bundle b = new Bundle();

            String serviceError = "";
            try {
                // -1 selects the check-internet text and any other type selects unable_log_out; if
                // the lookup throws, unable_log_out is used as well.
                if (errorType == -1) {
                    serviceError = context.getResources().getString(
                            AppResources.StringResources.check_internet);
                } else {
                    serviceError = context.getResources().getString(AppResources.StringResources.unable_log_out);
                }
            } catch (Exception e) {
                serviceError = context.getResources().getString(AppResources.StringResources.unable_log_out);
            }
            // Only this failure path puts a message string in the bundle, under the key held by
            // the message resource.
            b.putString(context.getResources().getString(
                    AppResources.StringResources.message), serviceError);

            DebugLog.log("appdebug", "Logout Successful");
            Utility util = Utility.getInstance(context);
            // The failure path also logs out locally and clears SDK state, and it sends
            // REQUEST_STATUS true, so the app ends logged out either way.
            util.logoutLocally();
            b.putBoolean(context.getString(StringResources.is_user_loged_in), util.IsUserLoggedIn());
            sdkUtility.clearCheckOut();
            sdkUtility.clearCustomer();
            b.putBoolean("REQUEST_STATUS", true);
            mMessage.setData(b);
            messenger.send(mMessage);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }
}
