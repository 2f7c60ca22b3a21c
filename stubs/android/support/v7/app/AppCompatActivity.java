// Stand-in for the support library's android.support.v7.app.AppCompatActivity (25.3.1): a support
// FragmentActivity on the framework activity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Unlike the support class, there is no setSupportActionBar or getSupportActionBar here.
 */
public class AppCompatActivity extends FragmentActivity {
}
