/*
 * Queries the connectivity service for network state. It reports whether the active network is
 * connected, and returns the info of the first WiFi network among all networks.
 */
package com.torsarix.connectivity.android.util.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * Utilities for network state.
 */
public class NetworkUtil {

  private NetworkUtil() {
    // Utility class
  }

  /**
   * Returns false when the service is unavailable or there is no active network.
   */
  public static boolean isOnline(Context context) {

    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean isConnected = false;
    if (cm != null) {
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      isConnected = netInfo != null && netInfo.isConnected();
    }

    return isConnected;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public static NetworkInfo getWifiNetworkInfo(Context context) {

    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Starting from an empty array lets a missing service skip the loop and reach the null return.
    Network[] networks = new Network[0];
    if (cm != null) {
      networks = cm.getAllNetworks();
    }
    for (Network network : networks) {

      NetworkInfo netInfo = cm.getNetworkInfo(network);
      // Returns the first WiFi match, whereas HttpUtils.bindProcessToWifiNetwork keeps the last.
      if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        return netInfo;
      }
    }
    return null;
  }
}
