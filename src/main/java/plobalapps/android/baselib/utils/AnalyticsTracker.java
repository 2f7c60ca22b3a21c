package plobalapps.android.baselib.utils;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * Records the screens and events the app reports. The event names its feature and action; the
 * macros carry values such as the platform or a product id.
 */
public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    /**
     * The same tracker for every call; the context is neither used nor kept.
     */
    public static AnalyticsTracker getInstance(Context context) {
        return instance;
    }

    public void trackEvent(Map<String, ?> macros, JSONObject event) {
        DebugLog.log("AnalyticsTracker", event + " " + macros);
    }
}
