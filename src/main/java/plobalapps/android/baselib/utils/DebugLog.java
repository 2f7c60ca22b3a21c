/*
 * Writes debug lines to the Android log, turning a null message into the text "null" first.
 */
package plobalapps.android.baselib.utils;

import android.util.Log;

/** Debug logging through android.util.Log. */
public class DebugLog {
    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
