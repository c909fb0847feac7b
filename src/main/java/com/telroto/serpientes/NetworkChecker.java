/*
 * One static flag shared by the whole process: each receiver instance overwrites it on every
 * broadcast, and isAvailable reads it from any thread, hence volatile.
 */
package com.telroto.serpientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps what ConnectivityManager last reported, from the CONNECTIVITY_CHANGE broadcast that the
 * manifest registers it for. Until the first report the network counts as available.
 */
public class NetworkChecker extends BroadcastReceiver {
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        // No ConnectivityManager, no active network, or a network still connecting all count as
        // unavailable.
        available = networkInfo != null && networkInfo.isConnected();
    }
}
