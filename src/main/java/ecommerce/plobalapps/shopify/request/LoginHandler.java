/*
 * Logs a customer in through the Buy SDK client and reports the outcome to a caller-supplied
 * Messenger as a Message whose what is the constructor's messageWhat. login starts an asynchronous
 * loginCustomer call. On a non-null customer, storeCustomer sets it on SDKUtility and sends a
 * reply whose REQUEST_STATUS is true only when the customer has an email; renewal days are then
 * stored and a CleverTap profile is pushed. A null result, a failure callback or an exception
 * while starting the call ends in sendLoginError, which replies with REQUEST_STATUS false and a
 * localized message chosen from the error code.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.clevertap.android.sdk.CleverTapAPI;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.AccountCredentials;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class LoginHandler {

    /**
     * Stamped as the what of every reply Message, so the receiver can match replies to this
     * request.
     */
    private int messageWhat;
    private Messenger messenger = null;
    private Context context = null;
    private String email;
    private String password;
    Utility utility=null;
    private SDKUtility sdkUtility;

    public LoginHandler(int messageWhat, Messenger messenger, Context context,String email, String password) {
        this.messageWhat = messageWhat;
        this.messenger = messenger;
        this.context = context;
        this.email = email;
        this.password = password;
        this.sdkUtility=SDKUtility.getInstance(this.context);
        utility = Utility.getInstance(context);
    }

    public void login() {

        requestLogin();
    }

    private void requestLogin() {
        try {

            final AccountCredentials accountCredentials = new AccountCredentials( email, password);

            // The callback runs later, so the surrounding catch covers only exceptions thrown
            // while building and starting the request, not ones raised inside success or failure.
            sdkUtility.getBuyClient().loginCustomer(accountCredentials,new Callback<Customer>() {
                public void success(Customer result) {

                    if(result!=null){
                        DebugLog.log("Login success",result.getEmail());
                        // storeCustomer sends the reply first, so the receiver may act on it
                        // before renewal days are stored on the lines below.
                        storeCustomer(result);
                        CustomerToken token=sdkUtility.getBuyClient().getCustomerToken();
                        utility.storeRenewDays(token);

                        // Analytics run last and their failures are only reported, so they never
                        // change the reply already sent.
                        reportLoginAnalytics(result);
                    }else{
                        sendLoginError(SDKUtility.ERROR_TYPE_DEFAULT);
                    }
                }
                public void failure(BuyClientError error) {
                    if(error!=null){
                        // The error type is passed through unchanged; sendLoginError maps it to
                        // the text shown to the user.
                        int errorCode = error.getType();
                        DebugLog.log("Login fail", error.getRetrofitErrorBody());

                        sendLoginError(errorCode);
                    }else{
                        sendLoginError(SDKUtility.ERROR_TYPE_DEFAULT);

                    }

                }
            });


        } catch (Exception e) {

            sendLoginError(SDKUtility.ERROR_TYPE_DEFAULT);
            // The caller still gets a failure reply before the exception is reported with the app
            // id and this class's name.
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }


    /**
     * Pushes name, email, id and three messaging opt-in flags to the CleverTap profile, then logs
     * each entry; a null email makes the logging loop's toString throw after the push, and the
     * catch only reports it.
     */
    private void reportLoginAnalytics(Customer customer){
        try{
            CleverTapAPI clevertap = CategoryCache.getCleverTapInstance(context);
            HashMap<String, Object> profileUpdate = new HashMap<String, Object>();
            // A missing first or last name becomes the text null through string concatenation,
            // e.g. first name Ann with no last name gives "Ann null".
            profileUpdate.put("Name", customer.getFirstName()+" "+customer.getLastName());    // String
            profileUpdate.put("Email", customer.getEmail());      // Email address of the user
            profileUpdate.put("Identity", customer.getId());      // String or number
            profileUpdate.put("MSG-email", true);
            profileUpdate.put("MSG-push", true);                  // Enable push notifications
            profileUpdate.put("MSG-sms", true);
            clevertap.pushProfile(profileUpdate);
            DebugLog.log("Analytics","Analytics : Clevertap");
            for (Map.Entry<String, Object> entry : profileUpdate.entrySet()) {
                DebugLog.log("Analytics",entry.getKey().toString()+" : "+entry.getValue().toString());
            }
        }catch (Exception e){
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * The customer is set on SDKUtility before the reply is sent, so a receiver reading it back
     * sees the logged-in customer.
     */
    private void storeCustomer(Customer customer) {
        this.sdkUtility.setCustomer(customer);
        sendCustomerResult(customer);
    }

    private void sendCustomerResult(Customer customer) {
        try {

            // obtain gives a pooled Message with no target handler; the Messenger delivers it to
            // its own handler.
            Message msg = Message.obtain(null, messageWhat);
            Bundle data = new Bundle();

            // An empty or null email is answered as a failure with the unexpected-error text,
            // although storeCustomer has already set the customer on SDKUtility.
            if(!TextUtils.isEmpty(customer.getEmail())){

                Utility user = Utility.getInstance(context);
                long id = customer.getId();
                Date dateCreated = customer.getCreatedAtDate();
                String emailId = customer.getEmail();
                String firstname = customer.getFirstName();
                String lastname = customer.getLastName();
                CustomerToken token=sdkUtility.getBuyClient().getCustomerToken();
                user.storeUserDetails(id, dateCreated, emailId, firstname, lastname,token,customer);
                // The bundle key is itself a string resource, so the receiver must look the
                // message up with the same resource text.
                data.putString(context.getResources().getString(R.string.message), context.getResources().getString(R.string.login_success));
                data.putBoolean("REQUEST_STATUS", true);

            }else{
                data.putString(context.getResources().getString(R.string.message), context.getResources().getString(R.string.unexpected_error));
                data.putBoolean("REQUEST_STATUS", false);
            }
            msg.setData(data);
            // A RemoteException from send lands in the catch and is reported; nothing is resent.
            messenger.send(msg);

        } catch (Exception e) {

            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }


    /**
     * Maps the code to text: -1 gives check_internet, -2 gives email_password_error, and every
     * other value, including 0 and ERROR_TYPE_DEFAULT, gives unexpected_error; for example a code
     * of -2 shows the email or password error.
     */
    private void sendLoginError(int errorCode) {

        try {

            DebugLog.log("appdebug", "Failed to login");
            Message msg = Message.obtain(null, messageWhat);
            Bundle data = new Bundle();

            String displayMessage = null;

            try {

                if (errorCode == -1) {
                    displayMessage = context.getResources().getString(R.string.check_internet);

                } else if (errorCode == -2) {

                    displayMessage = context.getResources().getString(R.string.email_password_error);

                }else if (errorCode == 0 || errorCode == SDKUtility.ERROR_TYPE_DEFAULT) {
                    displayMessage = context.getResources().getString(R.string.unexpected_error);

                } else {
                    displayMessage = context.getResources().getString(R.string.unexpected_error);
                }

            } catch (Exception e) {
                // If a lookup above throws, the generic text is used so a reply is still sent.
                displayMessage = context.getResources().getString(R.string.unexpected_error);
            }

            data.putString(context.getResources().getString(R.string.message), displayMessage);

            data.putBoolean("REQUEST_STATUS", false);

            msg.setData(data);
            messenger.send(msg);

        } catch (Exception e) {

            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

}
