// Stand-in for the support library's AppCompatActivity (25.3.1, obfuscated as
// android.support.v7.app.d): a support FragmentActivity on the framework activity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class d extends FragmentActivity {
}
