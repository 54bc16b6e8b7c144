/*
 * Tells whether the device has a connected network by asking the system's ConnectivityManager for
 * its active network.
 */
package com.b.a.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The ad component's view of the device state.
 */
public final class SdkController {

    private SdkController() { }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return network != null && network.isConnected();
    }
}
