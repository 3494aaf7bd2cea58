/*
 * Reports the current connection type by reading the active network from ConnectivityManager,
 * giving NONE when the service or an active network is missing.
 */
package net.lanvotro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) return NetworkType.NONE;
        NetworkInfo network = conn.getActiveNetworkInfo();
        if (network == null) return NetworkType.NONE;
        // Any transport other than mobile or Wi-Fi, such as Ethernet, is reported as NONE.
        switch (network.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            default:
                return NetworkType.NONE;
        }
    }
}
