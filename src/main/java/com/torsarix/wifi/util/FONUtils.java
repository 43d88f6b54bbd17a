package com.torsarix.wifi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.connectivity.android.wifi.api.WifiUtils;
import com.torsarix.wifi.R;

/**
 * Wi-Fi helpers of the app.
 */
public class FONUtils {

    /**
     * @return the SSID without the quotes Android puts around it: "\"Home\"" gives "Home".
     */
    public static String cleanSSID(String ssid) {
        return WifiUtils.convertAndroidSsidToSsid(ssid);
    }

    /**
     * @return true when the Wi-Fi network already reaches the Internet, as the system has validated
     * it. Behind a captive portal that is not logged in yet it is false. Before Android 6 the system
     * tells no such thing, so it is false and the hotspot login finds out for itself.
     */
    public static boolean isConnectedWifi(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the text that tells the user what a hotspot login error code means.
     */
    public static String getConnectionError(Context context, int error) {
        if (error == ConnectionManager.WISPR_BAD_CREDENTIALS) {
            return context.getString(R.string.error_bad_credentials);
        } else if (error == ConnectionManager.WISPR_NOT_CREDENTIALS) {
            return context.getString(R.string.error_no_credentials);
        } else if (error == ConnectionManager.WISPR_NOT_ENOUGH_CREDIT
                || (error >= ConnectionManager.WISPR_USER_HAS_PASSES && error <= ConnectionManager.WISPR_NOT_ENOUGH_CREDIT_2)) {
            return context.getString(R.string.notif_not_enough_credit_message);
        }
        return context.getString(R.string.error_login_code, error);
    }
}
