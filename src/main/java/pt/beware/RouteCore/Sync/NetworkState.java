/*
 * Lazily creates one holder of the system ConnectivityManager, taken from the RouteCore context,
 * and reports whether the active network is connected.
 */
package pt.beware.RouteCore.Sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pt.beware.RouteCore.RouteCore;

public class NetworkState {

    private static NetworkState instance;
    private final ConnectivityManager connectivityManager;

    private NetworkState(Context ctx) {
        connectivityManager = (ConnectivityManager)ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The first call needs RouteCore.getInstance().context to be set, since the manager is fetched
     * once and kept.
     */
    public static NetworkState Get() {
        if (instance == null) {
            instance = new NetworkState(RouteCore.getInstance().context);
        }
        return instance;
    }


    public static boolean isConnected() {
        NetworkInfo networkInfo = Get().connectivityManager.getActiveNetworkInfo();
        // A missing active network gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

}
