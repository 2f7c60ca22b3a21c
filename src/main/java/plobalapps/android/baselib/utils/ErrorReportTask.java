/*
 * Builds a JSON report from an exception's stack trace plus the given app id, key and source, then
 * posts it with HttpRequest to an address taken from the loaded settings. The reply goes to a
 * plain ResponseHandler, whose callbacks do nothing, so the caller never learns whether sending
 * worked.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;

/**
 * An error report for the maker's endpoint. Building one does nothing; {@link #execute()} posts
 * it in the background to proxy_url + "?func=reportError".
 */
public class ErrorReportTask {
    private final Context context;
    private final Exception error;
    private final String appId;
    private final String apiKey;
    private final String source;

    public ErrorReportTask(Context context, Exception error, String appId, String apiKey, String source) {
        this.context = context;
        this.error = error;
        this.appId = appId;
        this.apiKey = apiKey;
        this.source = source;
    }

    public void execute() {
        try {
            JSONObject report = new JSONObject();
            report.put("app_id", appId);
            report.put("api_key", apiKey);
            report.put("source", source);
            // getStackTraceString gives the whole trace as text, including causes, and an empty
            // string for a null error.
            report.put("error", Log.getStackTraceString(error));
            // load can throw IllegalStateException when the settings asset can't be read; only
            // JSONException is caught below.
            String url = AppConfig.load(context).values.getProperty("proxy_url") + "?func=reportError";
            new HttpRequest(new ResponseHandler()).post(context, url, report.toString());
        } catch (JSONException e) {
            // If building the JSON fails, no request is sent and the error is only logged.
            Log.e("ErrorReportTask", "report not sent", e);
        }
    }
}
