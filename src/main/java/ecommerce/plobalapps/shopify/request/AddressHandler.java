/*
 * Runs one customer-address request (create, update or delete) through the shared SDKUtility and
 * reports the outcome to a Messenger. The constructor stores the reply target, the Message what
 * code, the address and a tag. process() picks the operation by matching the tag against string
 * resources and passes an anonymous Callback to SDKUtility. Each callback ends in sendSuccess or
 * sendError, which build a Bundle keyed by the tag plus TAG and REQUEST_STATUS and send it as one
 * Message. A successful delete also removes the address id from CategoryCache before replying.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class AddressHandler {

    private Messenger messenger = null;
    private Context context = null;
    /**
     * Copied into every reply Message so the receiver can tell which request the reply answers.
     */
    private int what;
    /**
     * Chooses the operation in process() and is also the Bundle key for the result in every reply,
     * so the receiver reads the result under the same tag it sent.
     */
    private String tag;
    /**
     * Sent whole for create and update; for delete, only its id is used, both for the request and
     * for the cache removal.
     */
    private Address address;
    private SDKUtility sdkUtility;

    public AddressHandler(int what, Messenger messenger, Context context, Address address, String tag) {
        this.what = what;
        this.messenger = messenger;
        this.context = context;
        this.tag = tag;
        this.address = address;
        sdkUtility = SDKUtility.getInstance(context);
    }

    public void process() {
        // Tags are compared case-insensitively with localized resource strings; a tag that matches
        // none of add, update or delete starts no request and sends no reply.
        if (this.tag.equalsIgnoreCase(context.getResources().getString(StringResources.add))) {
            sdkUtility.createAddresses(address, new Callback<Address>() {
                @Override
                public void success(Address address) {
                    handleSuccess(address);
                }

                @Override
                public void failure(BuyClientError error) {
                    // Stays -1 unless the error supplies a type; sendError treats -1 as a
                    // connectivity problem and shows the check-internet text.
                    int errorCode = -1;
                    try {
                        if (error != null) {
                            errorCode = error.getType();
                            DebugLog.log("Login fail", error.getRetrofitErrorBody());
                        }
                        sendError(errorCode, error.getRetrofitErrorBody());
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }

                public void handleSuccess(Address responseParams) {
                    try {
                        sendSuccess();
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }
            });
        } else if (this.tag.equalsIgnoreCase(context.getResources().getString(StringResources.tag_update))) {
            sdkUtility.updateAddress(this.address, new Callback<Address>() {
                @Override
                public void success(Address address) {
                    handleSuccess(address);
                }

                @Override
                public void failure(BuyClientError error) {
                    int errorCode = -1;
                    try {
                        if (error != null) {
                            errorCode = error.getType();
                            DebugLog.log("Login fail", error.getRetrofitErrorBody());
                        }
                        sendError(errorCode, error.getRetrofitErrorBody());
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }

                public void handleSuccess(Address responseParams) {
                    try {
                        sendSuccess();
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }
            });
        } else if (tag.equalsIgnoreCase(context.getResources().getString(StringResources.delete))) {
            sdkUtility.deleteAddress(address.getId(), new Callback<Void>() {
                @Override
                public void success(Void aVoid) {
                    handleSuccess(aVoid);
                }

                public void handleSuccess(Void responseParams) {
                    try {
                        // The cached entry keyed by the address id is dropped only after the
                        // server confirms the delete, and before the reply is sent, so a receiver
                        // that reloads on the reply no longer finds it in the cache.
                        CategoryCache cache = CategoryCache.getInstance(context);
                        cache.remove(address.getId());
                        sendSuccess();
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }
                }

                @Override
                public void failure(BuyClientError error) {
                    int errorCode = -1;
                    try {
                        if (error != null) {
                            errorCode = error.getType();
                            DebugLog.log("Login fail", error.getRetrofitErrorBody());
                        }
                        sendError(errorCode, error.getRetrofitErrorBody());
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
                    }

                }
            });
        }
    }

    /**
     * A success reply carries an empty string under the tag key, REQUEST_STATUS true, and the tag
     * again under TAG; a failed send is only reported through ErrorReportTask.
     */
    private void sendSuccess() {
        try {
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putString(this.tag, "");
            data.putBoolean("REQUEST_STATUS", true);
            data.putString("TAG", this.tag);
            msg.setData(data);
            messenger.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Builds the user-facing text in three tiers: code -1 gives the check-internet text, an empty
     * body gives the unexpected-error text, and any other body is parsed as a JSON error document.
     */
    private void sendError(int errorCode, String responseBody) {
        try {
            DebugLog.log("appdebug", "Failed to login");
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            String errorMessage = "";
            try {
                if (errorCode == -1) {
                    errorMessage = context.getResources().getString(StringResources.check_internet);
                } else if (TextUtils.isEmpty(responseBody) || responseBody.length() <= 0) {
                    errorMessage = context.getResources().getString(StringResources.unexpected_error);
                } else {
                    try {
                        JSONObject obj = new JSONObject(responseBody);
                        JSONObject object = obj.getJSONObject("errors");
                        // Only errors under the address key are read; if that key is absent the
                        // message stays empty and the reply carries an empty string with
                        // REQUEST_STATUS false.
                        if (object.length() > 0 && object != null && object.has("address")) {
                            JSONObject details = object.getJSONObject("address");
                            if (details.length() > 0 && details != null) { //key and value array pair
                                Iterator<String> keys = details.keys();
                                // Only the first field key is used. For
                                // {"errors":{"address":{"zip":[{"message":"is invalid"}]}}} the
                                // message becomes "zip is invalid".
                                if (keys != null && keys.hasNext()) {
                                    String key = keys.next();
                                    JSONArray value = details.getJSONArray(key);
                                    if (value.length() > 0 && value != null) {
                                        // Each pass overwrites errorMessage, so when a field has
                                        // several messages only the last one reaches the reply.
                                        for (int j = 0; j < value.length(); j++) {
                                            errorMessage = key + " " + value.getJSONObject(j).getString("message");
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a missing errors object falls back to the
                        // unexpected-error text.
                        errorMessage = context.getResources().getString(StringResources.unexpected_error);
                    }
                }
            } catch (Exception ignored) {
            }
            // Reached even if building the text threw, since that exception is swallowed; the
            // reply then carries whatever text was set so far.
            data.putString(this.tag, errorMessage);
            data.putBoolean("REQUEST_STATUS", false);
            data.putString("TAG", this.tag);
            msg.setData(data);
            messenger.send(msg);

        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }
}
