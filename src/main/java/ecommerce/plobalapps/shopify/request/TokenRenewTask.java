/*
 * Renews a logged-in customer's access token when it is close to expiring. renewIfNeeded compares
 * the days left until expiry with a stored renew_days threshold and calls renewCustomer when
 * within it. Success stores the new token as JSON and refreshes the threshold, while failure
 * broadcasts a logout intent. Nothing happens when no user is logged in.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.CustomerToken;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.data.CategoryStore;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class TokenRenewTask {

    private static final String LOG_TAG = TokenRenewTask.class.getSimpleName();
    private int what;
    private Messenger replyTo = null;
    private Context context = null;
    private Utility utility = null;

    public TokenRenewTask(int what, Messenger replyTo, Context context) {
        this.what = what;
        this.replyTo = replyTo;
        this.context = context;
        utility = Utility.getInstance(this.context);
    }

    public void renewIfNeeded() {
        if (utility.IsUserLoggedIn()) {
            BuyClient service = SDKUtility.getBuyClient();
            CustomerToken token = service.getCustomerToken();
            // renew_days is the number of days before expiry at which renewal starts, kept as a
            // string in the user details.
            String serverStored = utility.getUserDetailsByKey("renew_days");
            // A threshold not stored yet is taken from the current token, as a login stores it.
            if (TextUtils.isEmpty(serverStored)) {
                utility.storeRenewDays(token);
                serverStored = utility.getUserDetailsByKey("renew_days");
            }

            // Whole days between now and the token's expiry, as CategoryStore.getDateDiff returns
            // them in TimeUnit.DAYS, cast to int.
            int dayDifference = (int)CategoryStore.getDateDiff(Calendar.getInstance().getTime(), token.getExpiresAt(), TimeUnit.DAYS);

            DebugLog.log(LOG_TAG, "Day Difference From Today : "+dayDifference);
            DebugLog.log(LOG_TAG, "Half Days Count : "+serverStored);

            // Renews when the days left are at or under the threshold: with 5 days left and a
            // stored 7, 5 <= 7 sends the request. The stored value must parse as an integer, or
            // parseInt throws.
            if (dayDifference <= Integer.parseInt(serverStored)) {
                DebugLog.log(LOG_TAG, "Sent Renew token request");
                service.renewCustomer(new Callback<CustomerToken>() {
                    @Override
                    public void success(CustomerToken customerToken) {
                        handleRenewed(customerToken);
                    }

                    @Override
                    public void failure(BuyClientError error) {
                        // A null error is passed on as -4000.
                        int errno = error != null ? error.getType() : -4000;
                        notifyFailure(errno);
                    }
                });
            }
            else {
                DebugLog.log(LOG_TAG, "Renewed token ignored as not required");
            }
        }
    }

    /**
     * Stores the new token under CUSTOMERTOKEN as Gson JSON, then recomputes the threshold from
     * that token. Any exception here is swallowed without a report.
     */
    private void handleRenewed(CustomerToken token) {
        try {
            DebugLog.log(LOG_TAG, "Token renewed successfully");
            String serializedToken = new Gson().toJson(token);
            utility.storeUserDetailsByKeyValuePair("CUSTOMERTOKEN", serializedToken);
            utility.storeRenewDays(token);
        }
        catch (Exception ignored) {}
    }

    /**
     * Every renewal failure, whatever its type, ends in the same logout_broadcast intent.
     */
    private void notifyFailure(int errorType) {
        try {
            DebugLog.log(LOG_TAG, "Failed to renew session");
            Intent intent = new Intent("logout_broadcast");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
                    getClass().getSimpleName()).execute();
        }
    }
}
