/*
 * Captures payment for the stored order and reports the result to a Messenger. requestCapture
 * loads the order through OrderLoader, fills the @order_id placeholder in the URL and posts the
 * body built by buildCaptureBody. HttpRequest then calls back onSuccess or onFailure on this same
 * object. Both callbacks send a Message with what = 5 whose Bundle holds REQUEST_STATUS; on
 * success it also holds, under ID, the transaction status read by TransactionStatusParser.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.data.OrderInfo;
import ecommerce.plobalapps.shopify.data.OrderLoader;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;

//this is used for capturing the payment.
/* Bundle will have the following keys
 ID - will have the transaction status.
 REQUEST_STATUS - this will have the boolean value indicate the request completion. */

public class CapturePaymentRequest extends ResponseHandler {
    private static final String TAG = CapturePaymentRequest.class.getSimpleName();
    private Messenger messenger = null;
    private Context context = null;
    private Utility utility;

    public CapturePaymentRequest(Messenger messenger, Context context) {
        this.messenger = messenger;
        this.context = context;
        utility = Utility.getInstance(context);
    }

    /**
     * The order is loaded here for the URL and loaded again inside buildCaptureBody for the
     * amount, so both loads must return the same order for the URL and the body to agree.
     */
    public void requestCapture() {
        HttpRequest request = new HttpRequest(this);
        request.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        String url = utility.getURL(5);
        OrderLoader loader = new OrderLoader(context);
        OrderInfo orderInfo = loader.load();
        url = url.replaceAll("@order_id", orderInfo.getOrderId());
        String content = buildCaptureBody(orderInfo.getOrderId());
        request.post(context, url, content);
    }

    /**
     * Builds {"transaction":{"amount":…, "kind":"capture", "order_id":id}}, where the amount is
     * the loaded order's amount turned into text with String.valueOf. The transaction object is
     * attached last, so a JSONException on any earlier put makes the method return "{}".
     */
    String buildCaptureBody(String id) {
        JSONObject orderJSON = new JSONObject();
        JSONObject orderObject = new JSONObject();
        try {
            orderObject.put("amount", String.valueOf(new OrderLoader(context).load().getAmount()));
            // A capture on the order's own gateway, the one its authorization used.
            orderObject.put("kind", "capture");
            orderObject.put("order_id", id);
            orderJSON.put("transaction", orderObject);
        } catch (JSONException e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
        return orderJSON.toString();
    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        if (bytes != null) {
            final String response = new String(bytes);
            DebugLog.log(TAG, "onFailure");
        }

        // A failure reply carries only REQUEST_STATUS false and no ID key, under the same what = 5
        // as a success reply.
        Message message = Message.obtain(null, 5);
        Bundle bundle = new Bundle();
        bundle.putBoolean("REQUEST_STATUS", false);
        message.setData(bundle);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            final String response = new String(responseBody);
            // status is null when the body is empty, has no transaction key or fails to parse, and
            // is empty when the transaction has no status field; REQUEST_STATUS is still true in
            // all of these cases.
            String status = new TransactionStatusParser(response).getStatus();
            Message message = Message.obtain(null, 5);

            Bundle bundle = new Bundle();
            bundle.putBoolean("REQUEST_STATUS", true);
            bundle.putString("ID", status);
            message.setData(bundle);
            messenger.send(message);

        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    class TransactionStatusParser extends StringHolder {
        String json = null;

        TransactionStatusParser(String json) {
            super(json);
            this.json = json;
        }

        /**
         * Parses the stored text again on every call; nothing is cached.
         */
        public String getStatus() {
            return parseStatus();
        }

        String parseStatus() {
            String status = null;
            try {
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("transaction")) {
                        // optJSONObject gives null when transaction is not an object, so the
                        // optString call below throws and the catch turns that into a null status.
                        JSONObject transactionObj = jsonObject.optJSONObject("transaction");
                        status = transactionObj.optString("status");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
            }
            return status;
        }
    }

}
