/*
 * Asks the Buy SDK client to send a password-recovery request for the given email and reports back
 * to a Messenger using the caller's messageWhat. A success reply carries the forgot-password
 * success text. A failure reply carries a message chosen from the error type, where type -2 tells
 * an invalid account apart from a request-limit case found in the server's JSON body. Exceptions
 * while building or sending either reply go to ErrorReportTask.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class PasswordHandler{

	private int messageWhat;
	private Messenger replyTo = null;
	private Context context = null;
	private Utility utility;
	private String email;

	public PasswordHandler(int messageWhat, Messenger replyTo,
			Context context, String email) {
		this.messageWhat = messageWhat;
		this.replyTo = replyTo;
		this.context = context;
		this.email = email;
		utility = Utility.getInstance(context);
	}

	public void recoverPassword() {
		// Uses the client from the static SDKUtility.getBuyClient rather than an SDKUtility
		// instance.
		SDKUtility.getBuyClient().recoverPassword(email,new Callback() {
			
			@Override
			public void success(Object result) {
				// Recovery returns no payload, so the Void result carries no data and is not read.
				onRecoverySuccess((Void)result);
				
			}
			
			public void onRecoverySuccess(Void v){
				try{
					Message message;
					message = Message.obtain(null, messageWhat);
					Bundle bundle = new Bundle();
					bundle.putBoolean("REQUEST_STATUS",true);
					bundle.putString(context.getString(R.string.message), context.getString(R.string.msg_forgot_pass_api_success));
					message.setData(bundle);
					replyTo.send(message);
				}catch(Exception exe){
					new ErrorReportTask(context, exe,
							AppConfig.settings.getApp_id(), "", this.getClass()
									.getSimpleName()).execute();
				}
				
			}
			
			@Override
			public void failure(BuyClientError error) {
				try{
					Message message;
					message = Message.obtain(null, messageWhat);
					Bundle bundle = new Bundle();
					bundle.putBoolean("REQUEST_STATUS",true);
					// For type -2 the invalid-account text is the default. It is replaced by the
					// request-limit text only when the body's "error" value equals the
					// exceeded_limit string, ignoring case.
					if(error.getType()==-2){
						String msg_invalid_account = context.getString(R.string.msg_reset_password_invalid_account);
						String jsonString = error.getRetrofitErrorBody();
						try{
							if(!TextUtils.isEmpty(jsonString)){
				                JSONObject jsonObject = new JSONObject(jsonString);
				                if(jsonObject.has("error")){
					                String errorText = jsonObject.getString("error");
					                if(!TextUtils.isEmpty(errorText)){
					                	if(errorText.equalsIgnoreCase(context.getString(R.string.exceeded_limit))){
					                		msg_invalid_account = context.getString(R.string.max_request_limit_exceeded);
					                	}
					                }
				                }
				            }
						}catch(Exception e){
							e.printStackTrace();
						}
						bundle.putString(context.getString(R.string.message), msg_invalid_account);
					} else
					bundle.putString(context.getString(R.string.message), context.getString(R.string.unexpected_error));
					message.setData(bundle);
					replyTo.send(message);
				}catch(Exception exe){
					new ErrorReportTask(context, exe,
							AppConfig.settings.getApp_id(), "", this.getClass()
									.getSimpleName()).execute();
				}
			}
		});
	}
}
