// Stand-in for the support library's FragmentManager (25.3.1, obfuscated member names):
// a() begins a transaction on the framework fragment manager.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction() */
    public FragmentTransaction a() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
