// Stand-in for the support library's ScrollingView interface (25.3.1, obfuscated as
// android.support.v4.view.q): marks a view that scrolls its own content.
package android.support.v4.view;

public interface q {
}
