/*
 * A static helper that asks ConnectivityManager for the active network. init must run before
 * isAvailable.
 */
package com.selvilia.msror;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. AudioCacheService hands it its context when
 * it is created.
 */
public final class ConnectionChecker {

    private static Context context;

    static void init(Context context) {
        // The application context is kept, so the service that called init is not held in the
        // static field.
        ConnectionChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
