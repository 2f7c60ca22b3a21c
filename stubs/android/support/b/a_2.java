// Stand-in for the support library's CustomTabsIntent (25.3.1) under its obfuscated name
// android.support.b.a_2, with its Builder a_3 (see CustomTabsIntent).
package android.support.b;

import android.content.Intent;
import android.support.customtabs.CustomTabsIntent;

public class a_2 extends CustomTabsIntent {

    a_2(Intent intent) {
        super(intent);
    }

    public static class a_3 extends CustomTabsIntent.Builder {

        /** build() */
        @Override
        public a_2 b() {
            return new a_2(intent);
        }
    }
}
