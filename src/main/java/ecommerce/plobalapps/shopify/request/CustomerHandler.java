/*
 * Fetches a customer through SDKUtility and reports it to a Messenger, tagged with the
 * customer_details resource string. On success the Customer is serialized to JSON with Gson and
 * put in the bundle under that same string as its key. On failure a user-facing message is chosen
 * from the error type and replaced by the "error" field of the server's JSON body when there is
 * one. startFetch is the public entry point and simply starts the request.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Customer;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import org.json.JSONObject;

import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class CustomerHandler extends ResponseHandler {
	
	private int requestCode;
	private Messenger replyTo = null;
	private Context context = null;
	private Utility utility;
	private SDKUtility sdkUtility;
	
	public CustomerHandler(int requestCode, Messenger replyTo,
			Context context) {
		this.requestCode = requestCode;
		this.replyTo = replyTo;
		this.context = context;
		utility = Utility.getInstance(context);
		sdkUtility = SDKUtility.getInstance(context);
	}
	
	public void startFetch(){
		requestCustomer();
	}
	
	private void requestCustomer(){
		sdkUtility.fetchCustomer(new Callback() {
			
			@Override
			public void success(Object result) {
				Customer customer = (Customer)result;
				handleCustomer(customer);
			}
			
			@Override
			public void failure(BuyClientError error) {
				error.getType();
				sendError(error.getType(), error);
			}
			
			public void handleCustomer(Customer customer){
				sendCustomer(customer);
			}
		});
	}
	private void sendCustomer(Customer customer) {
		try {
			Message message = Message.obtain(null, 49);
			Bundle bundle = new Bundle();
			bundle.putString("TAG",context.getResources().getString(R.string.customer_details));
			// A null customer still gets a reply, with status false and no JSON.
			if(customer!=null){
				Gson gson=new Gson();
				String json= gson.toJson(customer);
				// The JSON is stored under the same resource string that is used as the TAG value,
				// so the receiver reads it with that key.
				bundle.putString(context.getString(R.string.customer_details),json);
				bundle.putBoolean("REQUEST_STATUS", true);
				
			} else{
				bundle.putBoolean("REQUEST_STATUS", false);
			}
				
			message.setData(bundle);
			replyTo.send(message);
		} catch (Exception e) {
				new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
		}
	}
	
	private void sendError(int code,BuyClientError error){
		try {
			DebugLog.log("appdebug","Failed to get customer details");
			Message message = Message.obtain(null, 49);
			Bundle bundle = new Bundle();
			try {
				String message_str = "";
				// -1 maps to check_internet and -2 to email_password_error; 0 and every other type
				// share unexpected_error.
				if(code == -1)
					message_str = context.getResources().getString(R.string.check_internet);
				else if(code == -2)
					message_str = context.getResources().getString(R.string.email_password_error);
				else if(code == 0)
					message_str = context.getResources().getString(R.string.unexpected_error);
				else
					message_str = context.getResources().getString(R.string.unexpected_error);

				// The server's own text takes precedence: a body holding an "error" field replaces
				// the mapped message, and a body without one keeps it.
				if(!TextUtils.isEmpty(error.getRetrofitErrorBody())){
					JSONObject jsonObject = new JSONObject(error.getRetrofitErrorBody());
					if(jsonObject != null && jsonObject.has("error")){
						message_str = jsonObject.getString("error");
					}
				}
				bundle.putString(context.getResources().getString(R.string.message),message_str);
			} catch (Exception e) {
				// Any failure while building the message, such as a body that is not JSON, falls
				// back to unexpected_error, so the message key is always present.
				bundle.putString(context.getResources().getString(R.string.message),context.getResources().getString(R.string.unexpected_error));
			}
			// Set outside the inner try so the status and tag are present whichever message path
			// was taken.
			bundle.putBoolean("REQUEST_STATUS", false);
			bundle.putString("TAG",context.getResources().getString(R.string.customer_details));
			message.setData(bundle);
			replyTo.send(message);
		}catch(Exception exe){
			new ErrorReportTask(context, exe, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
		}
		
	}
}
