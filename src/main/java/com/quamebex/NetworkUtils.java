/*
 * Checks connectivity through ConnectivityManager with the application context from
 * AudioPlayerApp, so callers need no Context.
 */
package com.quamebex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * True when Android reports an active network that is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) AudioPlayerApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when there is no default network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
