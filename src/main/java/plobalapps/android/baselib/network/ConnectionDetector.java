/*
 * Says whether the device has an active network that is connected, asking the system connectivity
 * service again on each call.
 */
package plobalapps.android.baselib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public class ConnectionDetector {
    private final Context context;

    private ConnectionDetector(Context context) {
        this.context = context;
    }

    /**
     * Returns a new detector each time, holding the Context it was given.
     */
    public static ConnectionDetector getInstance(Context context) {
        return new ConnectionDetector(context);
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null test makes that
        // case false.
        return network != null && network.isConnected();
    }
}
