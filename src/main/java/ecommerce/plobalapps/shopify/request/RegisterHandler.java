/*
 * Creates a store customer account through the Buy SDK client from form fields and reports the
 * result to a Messenger using the caller's messageWhat, with a TAG entry holding the register
 * string. registerFromForm picks first name, last name, email and password out of the FormModel
 * list by id, then register calls createCustomer asynchronously. On a non-null customer,
 * saveCustomer sets it on SDKUtility and sendSuccess stores renewal days and user details and
 * sends the reply before the CleverTap profile push. A null customer or a non-null error goes to
 * sendError, which turns the server's JSON error body into a display message.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.model.FormModel;

public class RegisterHandler{

    private int messageWhat;
    private Messenger messenger = null;
    private Context context = null;
    /**
     * Matched by id, ignoring case, in registerFromForm.
     */
    ArrayList<FormModel> formModels;
    private SDKUtility sdkUtility;

    public RegisterHandler(int messageWhat, Messenger messenger, Context context, ArrayList<FormModel> formModels) {
        this.messageWhat = messageWhat;
        this.messenger = messenger;
        this.context = context;
        this.sdkUtility=SDKUtility.getInstance(this.context);
        this.formModels=formModels;
    }

    public void registerFromForm() {

        String fname="";
        String lname="";
        String email="";
        String password="";

        // Unmatched ids are ignored, a later duplicate id overwrites an earlier one, and a missing
        // field stays ""; for example ids "Name" and "email" fill fname and email and leave lname
        // and password empty. A null id throws here.
        for(int i=0;i<formModels.size();i++){
            String id=formModels.get(i).getId();
            if(id.equalsIgnoreCase("name")){
                fname=formModels.get(i).getValue();
            }else if(id.equalsIgnoreCase("lastName")){
                lname=formModels.get(i).getValue();
            }else if(id.equalsIgnoreCase("email")){
                email=formModels.get(i).getValue();
            }else if(id.equalsIgnoreCase("password")){
                password=formModels.get(i).getValue();
            }
        }
        register(fname,lname,email,password);
    }

    private void register(String fname,String lname,String email,String password) {

        final AccountCredentials accountCredentials = new AccountCredentials( email, password,fname,lname);
        sdkUtility.getBuyClient().createCustomer(accountCredentials,new Callback<Customer>() {
            public void success(Customer result) {

                if(result!=null){
                    DebugLog.log("Register success",result.getEmail());
                    saveCustomer(result);
                    reportRegisterAnalytics(result);
                }else{
                    // An empty body makes sendError fall back to the unexpected-error text.
                    sendError("");
                }
            }
            public void failure(BuyClientError error) {

                // When the error is null no reply is sent, so the receiver waits without an
                // answer.
                if(error!=null){
                    sendError(error.getRetrofitErrorBody());
                    DebugLog.log("Register fail",error.getRetrofitErrorBody());
                }


            }
        });
    }

    /**
     * Pushes the same CleverTap profile fields as on login; a null email makes the logging loop
     * throw after the push, and the catch only reports it.
     */
    private void reportRegisterAnalytics(Customer customer){
        try{
            CleverTapAPI clevertap = CategoryCache.getCleverTapInstance(context);
            HashMap<String, Object> profileUpdate = new HashMap<String, Object>();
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
     * The customer is set on SDKUtility before the reply, so it is available once the receiver
     * handles it.
     */
    private void saveCustomer(Customer customer) {
        this.sdkUtility.setCustomer(customer);
        sendSuccess(customer);
    }

    public void  sendSuccess(Customer result){

        try {
            Message msg = Message.obtain(null, messageWhat);
            Bundle data = new Bundle();
            // TAG carries the register string on both success and error replies.
            data.putString("TAG", context.getString(R.string.register));
            // An empty or null email sends REQUEST_STATUS false with no message text.
            if(!TextUtils.isEmpty(result.getEmail())){
                Utility user = Utility.getInstance(context);
                long id = result.getId();
                Date dateCreated = result.getCreatedAtDate();
                String emailId = result.getEmail();
                String firstname = result.getFirstName();
                String lastname = result.getLastName();
                CustomerToken token=sdkUtility.getBuyClient().getCustomerToken();
                // Here renewal days are stored before the reply is sent.
                user.storeRenewDays(token);
                user.storeUserDetails(id, dateCreated, emailId, firstname, lastname,token,result);
                data.putBoolean("REQUEST_STATUS", true);
                data.putString(context.getResources().getString(R.string.message), context.getResources().getString(R.string.register_success));

            }else{
                data.putBoolean("REQUEST_STATUS", false);
            }
            msg.setData(data);
            messenger.send(msg);
        } catch (Exception e) {

            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }

    }

    /**
     * Turns a JSON error body into one line of text, falling back to unexpected_error for an empty
     * body, invalid JSON or a missing errors key.
     */
    public void sendError(String error){

        DebugLog.log("shopify","Failed to register");
        Message msg = Message.obtain(null, messageWhat);
        Bundle data = new Bundle();
        data.putBoolean("REQUEST_STATUS", false);
        data.putString("TAG",context.getString(R.string.register));
        try{
            String errorMessage =context.getResources().getString(R.string.unexpected_error);
            // TextUtils.isEmpty already covers both null and "".
            if (TextUtils.isEmpty(error) || error.length() <= 0) {
                errorMessage =context.getResources().getString(R.string.unexpected_error);
            } else {
                try {

                    JSONObject json = new JSONObject(error);

                    // Only errors.customer is read; email messages win over base messages, and
                    // within an array the last entry overwrites earlier ones.
                    if (json.has("errors")) {
                        JSONObject jsonError = json.getJSONObject("errors");

                        if (jsonError.length() > 0 && jsonError != null) {

                            if (jsonError.has("customer")) {
                                jsonError = jsonError.getJSONObject("customer");

                                if (jsonError.length() > 0 && jsonError != null) {

                                    if (jsonError.has("email")) {
                                        JSONArray email_array = jsonError.getJSONArray("email");
                                        if (email_array.length() > 0 && email_array != null) {
                                            for (int i = 0; i < email_array.length(); i++) {
                                                JSONObject j = email_array.getJSONObject(i);
                                                // For example
                                                // {"errors":{"customer":{"email":[{"message":"has
                                                // already been taken"}]}}} yields "Email has already
                                                // been taken".
                                                errorMessage = "Email "+j.getString("message");
                                            }
                                        }
                                    }
                                    else if (jsonError.has("base")) {
                                        JSONArray base_array = jsonError.getJSONArray("base");
                                        if (base_array.length() > 0 && base_array != null) {
                                            for (int i = 0; i < base_array.length(); i++) {
                                                JSONObject j = base_array.getJSONObject(i);
                                                errorMessage = j.getString("message");
                                            }
                                        }
                                    }

                                }
                            }

                        }

                    }else{
                        errorMessage =context.getResources().getString(R.string.unexpected_error);
                    }
                } catch (Exception e) {
                    // Any parse or type error, such as errors holding an array instead of an
                    // object, falls back to the generic text.
                    errorMessage =context.getResources().getString(R.string.unexpected_error);
                }
            }
            // Stored under the resource-named message key, as in the login and success replies.
            data.putString(context.getString(R.string.message), errorMessage);
            msg.setData(data);
            messenger.send(msg);
        }catch (Exception e){

            // A failed send is only reported; the receiver gets no reply.
            new ErrorReportTask(context,e,AppConfig.settings.getApp_id(),"",getClass().getSimpleName()).execute();
        }


    }
}
