// Stand-in for the support library's ContextCompat (25.3.1) under its obfuscated name
// android.support.v4.b.a_2: c(Context, int) is getColor.
package android.support.v4.b;

import android.content.Context;

public class a_2 {

    /** getColor(Context, int) */
    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
