/*
 * Turns each connectivity broadcast into exactly one listener call, lost or available; it keeps no
 * state, so repeated broadcasts give repeated calls.
 */
package com.ew.commonlogsdk.bean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Tells its listener, on each connectivity broadcast, whether the network is there.
 */
public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {

    public interface NetworkListener {

        void onNetworkAvailable();

        void onNetworkLost();
    }

    private final NetworkListener listener;

    public NetworkChangeBroadcastReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra defaults to false, so a broadcast that lacks it counts as available.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            listener.onNetworkLost();
        } else {
            listener.onNetworkAvailable();
        }
    }
}
