// Stand-in for the support library's FragmentTransaction (25.3.1, obfuscated member names):
// b(int, Fragment) replaces, c() commits, both on the framework transaction.
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** replace(containerViewId, fragment) */
    public FragmentTransaction b(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** commit() */
    public int c() {
        return transaction.commit();
    }
}
