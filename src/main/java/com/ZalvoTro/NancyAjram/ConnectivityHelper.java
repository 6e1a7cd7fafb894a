/*
 * Asks ConnectivityManager for the active network and answers whether it is connected, and whether
 * it is connected over Wi-Fi. setContext must have run first, as both checks use the stored
 * context.
 */
package com.ZalvoTro.NancyAjram;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's network connection. Its callers pass no Context: AudioCacheService hands
 * it the application's when it is created, before any caller can ask.
 */
final class ConnectivityHelper {
    private static Context context;

    private ConnectivityHelper() {
    }

    static void setContext(Context c) {
        // The application context lives as long as the process, so keeping it in a static field
        // holds on to no screen.
        context = c.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        // getActiveNetworkInfo gives null when there is no network, and both checks treat that as
        // not connected.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
