// Stand-in for the support library's android.support.v4.content.ContextCompat (25.3.1): colour
// lookup through the framework Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Context.getColor needs API 23. The support library also covers older versions.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
