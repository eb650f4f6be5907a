/*
 * Answers whether the device has a connected active network, through a static application context
 * that init must set before isConnected is first called.
 */
package com.prinemex.mhlaba;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * The application context, handed in once as the app starts.
     */
    private static Context context;

    static void init(Context context) {
        NetworkUtil.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
