// Stand-in for the support library's android.support.v4.app.FragmentActivity (25.3.1): a framework
// activity whose support fragment manager is the framework one.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * This builds a new wrapper on each call, while the support library always returns the same
     * manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
