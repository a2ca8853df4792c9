/*
 * Reports whether the active network declares internet capability. It returns false when there is
 * no connectivity service, no active network or no capabilities object.
 */
package io.dcloud.uniplugin.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkUtil {
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {

            Network n = connectivityManager.getActiveNetwork();

            if (n != null) {

                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(n);

                //是否有网

                return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            }

        }

        return false;

    }

}
