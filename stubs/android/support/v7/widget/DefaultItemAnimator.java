// Stand-in for the support library's android.support.v7.widget.DefaultItemAnimator (25.3.1):
// the RecyclerView stand-in shows item changes at once, without animations.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
