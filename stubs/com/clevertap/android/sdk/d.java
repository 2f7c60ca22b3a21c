// Stand-in for CleverTap's analytics API (CleverTapAPI, obfuscated as d; the 3.x SDK is not served).
// An analytics service is not rebuilt: this one only logs the profile it is given.
package com.clevertap.android.sdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class d {

    public d(Context context) {
    }

    /** pushProfile: records the user's profile fields. */
    public void a(HashMap<String, Object> profile) {
        Log.i("CleverTap", "profile " + profile);
    }
}
