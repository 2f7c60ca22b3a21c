// Stand-in for the support library's android.support.v4.view.ScrollingView interface (25.3.1):
// marks a view that scrolls its own content.
package android.support.v4.view;

/**
 * This is empty here. The support interface declares the computeVertical and computeHorizontal
 * scroll range, offset and extent methods.
 */
public interface ScrollingView {
}
