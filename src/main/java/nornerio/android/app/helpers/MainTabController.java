package nornerio.android.app.helpers;

/** The tab host: a tab tells it when the cart changed, and it shows the new count. */
public interface MainTabController {
    /**
     * A tab calls this after changing the cart. The host reads the count itself.
     */
    void updateCartCount();
}
