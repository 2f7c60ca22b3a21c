// Stand-in for the support library's android.support.v4.app.Fragment (25.3.1): the framework
// fragment, which the support activity's fragment manager below hosts.
package android.support.v4.app;

/**
 * Unlike the support library's Fragment, this one is a framework Fragment.
 */
public class Fragment extends android.app.Fragment {
}
