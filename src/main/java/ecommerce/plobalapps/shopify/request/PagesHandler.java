/*
 * Requests the shop's page list, keeps only published pages and sends them as a JSON array string
 * under the key "TAG" in a message with code 11. requestPages sets credentials and issues the GET.
 * onSuccess passes a non-empty body through filterPages, which filters the pages and turns
 * relative urls into absolute ones. onFailure and a null filter result both send REQUEST_STATUS
 * false.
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

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;

/**
 * Class for parsing response of pages web service
 */
public class PagesHandler extends ResponseHandler {

    private Messenger messenger = null;
    private Context context = null;
    private static final String TAG = PagesHandler.class.getSimpleName();
    private Utility utility;
    /**
     * Constructor
     *
     * @param m   - Messenger for responding to activity
     * @param ctx - context of the application
     */
    public PagesHandler(Messenger m, Context ctx) {
        messenger = m;
        context = ctx;
        utility = Utility.getInstance(context);
    }

    /**
     * Function for requesting the list of pages
     */
    public void requestPages() {
        HttpRequest pagesRequest = new HttpRequest(this);
        pagesRequest.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        // The API key and token go both into the request credentials and onto the end of the URL,
        // in key:token form, after whatever getURL(20) returns.
        pagesRequest.get(utility.getURL(20) + utility.getApp_api_key() + ":" + utility.getApp_token());

    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        DebugLog.log(TAG, "onFailure");
        Message mMessage = Message.obtain(null, 11);
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", false);
        mMessage.setData(b);
        try {
            messenger.send(mMessage);
        } catch (RemoteException e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }

    // returned when request succeeds
    @Override
    public void onSuccess(int i, Header[] headers, byte[] bytes) {
        try {
            String pages = (new String(bytes));
            // An empty body sends no message at all, so the receiver gets no reply.
            if (!TextUtils.isEmpty(pages)) {
                String filteredPages = null;
                Message mMessage = Message.obtain(null, 11);
                Bundle b = new Bundle();
                filteredPages = filterPages(pages);
                // filterPages returns null when the "pages" key is missing or parsing fails, which
                // gives REQUEST_STATUS false. An empty array "[]" is non-empty text, so it is sent
                // with status true.
                if (!TextUtils.isEmpty(filteredPages)) {
                    b.putBoolean("REQUEST_STATUS", true);
                    b.putString("TAG", filteredPages);
                } else {
                    b.putBoolean("REQUEST_STATUS", false);
                }
                mMessage.setData(b);
                messenger.send(mMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
    }

    private String filterPages(String pages) {
        String pagesJson = null;
        try {
            JSONObject json = new JSONObject(pages);
            if (json.has("pages")) {
                JSONArray jsonArray = json.getJSONArray("pages");
                JSONArray filteredArr = new JSONArray();
                for (int x = 0; x < jsonArray.length(); x++) {
                    // Pages whose published_at is missing or JSON null are left out of the result.
                    if (!jsonArray.getJSONObject(x).isNull("published_at")) {
                        filteredArr.put(jsonArray.getJSONObject(x));
                    }
                    if (jsonArray.getJSONObject(x).has("url")) {
                        if (!jsonArray.getJSONObject(x).isNull("url")) {
                            String url = jsonArray.getJSONObject(x).getString("url");
                            if (url.startsWith("/")) {
                                url = utility.getShop_url() + url;
                                if (!url.contains("http")) {
                                    url = "http://" + url;
                                }
                                jsonArray.getJSONObject(x).put("url", url);
                            }
                        }
                    }
                }
                pagesJson = filteredArr.toString();
            }
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", this.getClass().getSimpleName()).execute();
        }
        return pagesJson;
    }


}
