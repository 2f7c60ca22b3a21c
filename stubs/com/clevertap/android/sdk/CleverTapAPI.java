// Stand-in for CleverTap's analytics API (CleverTapAPI; the 3.x SDK is not served).
// An analytics service is not rebuilt: this one only logs the profile it is given.
package com.clevertap.android.sdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class CleverTapAPI {

    public CleverTapAPI(Context context) {
    }

    /** Records the user's profile fields. */
    public void pushProfile(HashMap<String, Object> profile) {
        Log.i("CleverTap", "profile " + profile);
    }
}
