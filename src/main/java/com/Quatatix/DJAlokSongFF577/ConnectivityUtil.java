/*
 * Reports whether the device has a connected active network, using a context that has to be stored
 * statically beforehand.
 */
package com.Quatatix.DJAlokSongFF577;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity. AudioCacheService hands it the context.
 */
final class ConnectivityUtil {
    /**
     * Has to be set before isOnline runs, or getSystemService is called on null.
     */
    static Context context;

    static boolean isOnline() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline.
        return network != null && network.isConnected();
    }
}
