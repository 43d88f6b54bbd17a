/*
 * Helpers for HTTP work: form-encoding a parameter map into a request body, binding the whole
 * process's traffic to a WiFi network, and classifying status codes by their hundreds range. The
 * bind and unbind methods form a pair, and both pick the binding API by OS level. Unbind resets
 * the process to no specific network.
 */
package com.torsarix.connectivity.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.torsarix.connectivity.android.util.api.DeviceUtils;
import com.torsarix.connectivity.android.util.log.FonLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Http utility methods.
 */
public class HttpUtils {

  private static final int CODE200 = 200;
  private static final int CODE300 = 300;
  private static final int CODE400 = 400;
  private static final int CODE500 = 500;
  private static final int CODE600 = 600;

  /**
   * Joins entries as key=value pairs separated by '&', each part URL-encoded as UTF-8; e.g. {a: "x
   * y"} gives "a=x+y". Entry order follows HashMap iteration, and an empty map yields "".
   */
  public static String getPostDataString(HashMap<String, String> params) {

    StringBuilder result = new StringBuilder();
    boolean first = true;

    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (first)
        first = false;
      else
        result.append("&");

      try {
        String key = URLEncoder.encode(entry.getKey(), "UTF-8");
        String value = URLEncoder.encode(entry.getValue(), "UTF-8");
        result.append(key);
        result.append("=");
        result.append(value);
      } catch (UnsupportedEncodingException e) {
        FonLog.printError(HttpUtils.class, "GET POST DATA STRING",
            "Exception parsing key and values of post data", e);
      }
    }
    return result.toString();
  }

  /**
   * Returns null below Lollipop. Otherwise it scans all networks, keeps one whose type is WiFi and
   * binds the process to it. It uses bindProcessToNetwork on Marshmallow and later and the static
   * setProcessDefaultNetwork before that. Null means no WiFi network was found or the bind was
   * refused.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public static Network bindProcessToWifiNetwork(Context context) {

    if (!DeviceUtils.isPostLollipop()) {
      return null;
    }

    final ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);

    Network wifiNetwork = null;
    for (Network activeNetwork : connectivityManager.getAllNetworks()) {
      if (activeNetwork == null) {
        continue;
      }

      NetworkInfo networkInfo = connectivityManager.getNetworkInfo(activeNetwork);
      if (networkInfo == null || (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
        continue;
      }

      // There is no break, so when several WiFi networks are listed the last one wins.
      wifiNetwork = activeNetwork;
    }

    if (wifiNetwork == null) {
      return null;
    }

    if (DeviceUtils.isPostMarshmallow()) {
      if (!connectivityManager.bindProcessToNetwork(wifiNetwork)) {
        return null;
      }
    } else {
      if (!ConnectivityManager.setProcessDefaultNetwork(wifiNetwork)) {
        return null;
      }
    }

    return wifiNetwork;
  }

  /**
   * Clears the binding by passing null to the same API that the bind call chose for this OS level;
   * does nothing below Lollipop.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public static void unbindProcessToWifiNetwork(Context context) {

    if (!DeviceUtils.isPostLollipop()) {
      return;
    }

    final ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (DeviceUtils.isPostMarshmallow()) {
      connectivityManager.bindProcessToNetwork(null);
    } else {
      ConnectivityManager.setProcessDefaultNetwork(null);
    }
  }

  /**
   * Each is* check is a half-open range from N00 up to but not including N00+100; e.g. 204 passes
   * is200, and 300 passes only is300.
   */
  public static boolean is200(int code) {
    return code >= CODE200 && code < CODE300;
  }

  public static boolean is300(int code) {
    return code >= CODE300 && code < CODE400;
  }

  public static boolean is400(int code) {
    return code >= CODE400 && code < CODE500;
  }

  public static boolean is500(int code) {
    return code >= CODE500 && code < CODE600;
  }
}
