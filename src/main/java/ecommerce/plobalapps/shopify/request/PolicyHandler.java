/*
 * Downloads the store's policies over HTTP and forwards the ones that have text to a Messenger as
 * a message with what code 38. loadPolicies issues a GET with the app credentials, and the HTTP
 * layer then calls onSuccess or onFailure on this object. onSuccess filters the JSON through
 * parsePolicies and sends the surviving array as a string under TAG. REQUEST_STATUS tells whether
 * usable JSON came back.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.common.Utility;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class PolicyHandler extends ResponseHandler {

    private Messenger messenger = null;
    private Utility utility;
    private Context context = null;
    private static final String TAG = PolicyHandler.class.getSimpleName();

    public PolicyHandler( Messenger mes, Context ct) {
        messenger = mes;
        context = ct;
        utility = Utility.getInstance(context);
    }

    public void loadPolicies() {
        // Passing this handler routes the response back to onSuccess or onFailure below.
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        httpRequest.get(utility.getURL(12));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
        Message message = Message.obtain(null, 38);
        Bundle extras = new Bundle();
        // A failure reply carries only the status flag, with no message text and no TAG.
        extras.putBoolean("REQUEST_STATUS", false);
        message.setData(extras);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(),"",this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        try {
            // The bytes are decoded with the platform default charset.
            String responseBody = new String(response);
            // An empty body sends nothing at all, so the receiver gets no reply in that case.
            if (!TextUtils.isEmpty(responseBody)) {
                Message message = Message.obtain(null, 38);
                Bundle extras = new Bundle();
                String policyList = parsePolicies(responseBody);
                // parsePolicies returns null when the policies key is missing or parsing fails. A
                // list in which no entry has a body still yields "[]", which is not empty and so
                // is sent with REQUEST_STATUS true.
                if (!TextUtils.isEmpty(policyList)) {
                    extras.putBoolean("REQUEST_STATUS", true);
                    extras.putString("TAG", policyList);
                } else {
                    extras.putBoolean("REQUEST_STATUS", false);
                }
                message.setData(extras);
                messenger.send(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }

    }

    private String parsePolicies(String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            if (jObject.has("policies")) {
                JSONArray jArray = jObject.getJSONArray("policies");
                JSONArray array = new JSONArray();
                for (int i = 0; i < jArray.length(); i++) {
                    // Keeps an entry only if its body field exists and is non-empty, in the
                    // original order; for example, of three policies where one has body "", two
                    // are kept.
                    if (jArray.getJSONObject(i).has("body") && !TextUtils.isEmpty(jArray.getJSONObject(i).getString("body"))) {
                        array.put(jArray.getJSONObject(i));
                    }
                }
                return array.toString();
            }
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(),"",this.getClass().getSimpleName()).execute();
        }
        return null;
    }

}
