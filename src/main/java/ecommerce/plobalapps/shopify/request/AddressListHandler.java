/*
 * Requests the address list through SDKUtility and reports the outcome to a Messenger. On success
 * the list is stored in CategoryCache, and then a message with REQUEST_STATUS true and the
 * caller's tag is sent. On failure a message with REQUEST_STATUS false and the tag is sent. Both
 * replies use the messageWhat given to the constructor, and exceptions on either path are passed
 * to ErrorReportTask instead of being thrown.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.List;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class AddressListHandler {

	/**
	 * The what value of each reply Message, so the receiver can tell this reply apart from others
	 * on the same Messenger.
	 */
	private int messageWhat;
	private Messenger replyTo = null;
	private Context context = null;
	private SDKUtility sdkUtility;
	/**
	 * Echoed back under "TAG" in every reply so the receiver can match the reply to its request.
	 */
	private String tag;

	
	public AddressListHandler(int messageWhat, Messenger replyTo, Context context, String tag) {
		this.messageWhat = messageWhat;
		this.replyTo = replyTo;
		this.context = context;
		sdkUtility = SDKUtility.getInstance(context);
		this.tag = tag;
	}
	
	/**
	 * Returns nothing; the outcome reaches the caller only as a Message sent from one of the
	 * callback methods below.
	 */
	public void fetchAddresses() {
		sdkUtility.getAddresses(new Callback() {

			@Override
			public void success(Object result) {
				// The cast is unchecked, so the element type of the list is not verified at this
				// point.
				handleAddresses((List<Address>)result);
			}
			
			public void handleAddresses(List<Address> addresses){
				try{
					sendAddresses(addresses);
				}catch(Exception exe){
					new ErrorReportTask(context, exe,
							AppConfig.settings.getApp_id(), "", this.getClass()
									.getSimpleName()).execute();
				}
			}

			@Override
			public void failure(BuyClientError error) {
				// Stays -1 when error is null, which sendFailure treats as its connectivity case.
				int code = -1;
				try{
					if(error != null){
						code = error.getType();
						DebugLog.log("Login fail", error.getRetrofitErrorBody());
					}
					sendFailure(code);
				}catch(Exception exe){
					new ErrorReportTask(context, exe,
							AppConfig.settings.getApp_id(), "", this.getClass()
									.getSimpleName()).execute();
				}
			}
		});
	} 
	
	private void sendAddresses(List<Address> addresses) {
		try {
			Message message = Message.obtain(null, messageWhat);
			Bundle bundle = new Bundle();
			bundle.putString("TAG", tag);
			
			// The cache is filled before the message is sent, so a receiver that reads
			// CategoryCache on arrival already sees the new list.
			CategoryCache.getInstance(context).setAddresses(addresses);

			bundle.putBoolean("REQUEST_STATUS", true);
			bundle.putString("TAG", tag);

			
			message.setData(bundle);
			// If sending fails, for example because the receiving side is gone, the exception is
			// reported and the reply is not retried.
			replyTo.send(message);
		} catch (Exception e) {
			new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
					this.getClass().getSimpleName()).execute();
		}
	}

	private void sendFailure(int code) {
		try {
			DebugLog.log("appdebug", "Failed to login");
			Message message = Message.obtain(null, messageWhat);
			Bundle bundle = new Bundle();
			if (code == -1) {
				try {
					context.getResources().getString(
							R.string.check_internet);
				} catch (Exception e) {
				}
			}
			// The failure reply carries only the status and the tag, not the error code.
			bundle.putBoolean("REQUEST_STATUS", false);
			bundle.putString("TAG", tag);
			message.setData(bundle);
			replyTo.send(message);
		} catch (Exception e) {
			new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "",
					this.getClass().getSimpleName()).execute();
		}
	}
}
