/*
 * Static helpers that read the current Wi-Fi connection from the system WifiManager and turn it
 * into the app's NetworkInfo. isConnectedToWifi acts as the gate: getSsid, getBssid, getRssi and
 * getCurrentWifiNetworkConnected throw WifiNotConnectedException unless Wi-Fi is enabled and a
 * network id other than -1 is reported, and they return null for a null context.
 * convertAppNetworkInfoToNetworkInfo combines the three getters and falls back to an UNKNOWN
 * placeholder. convertWifiInfoToNetworkInfo maps by supplicant state and also accepts connections
 * still in progress, which getCurrentWifiNetworkNotCompleted uses without the gate.
 */
package com.torsarix.connectivity.android.wifi.api;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;

import com.torsarix.connectivity.android.exceptions.WifiNotConnectedException;
import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.NetworkInfo;
import com.torsarix.connectivity.android.util.log.FonLog;

public class WifiTools {

    private static final Class LOG_CLASS = WifiTools.class;
    private static final String LOG_TAG = "WIFI_TOOLS";

    private static final String WIFI = "WIFI";
    /**
     * Public placeholder used for the ssid, bssid and type of an unresolved NetworkInfo.
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private WifiTools() {

    }

    public static boolean isConnectedToWifi(Context context) {
        boolean isConnectedToWifi = false;
        // A null manager or a disabled radio leaves the result false without querying connection
        // info.
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null && manager.isWifiEnabled()) {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            // Android reports network id -1 when no configured network is attached, so that counts
            // as not connected.
            isConnectedToWifi = wifiInfo != null && wifiInfo.getNetworkId() != -1;
        }

        return isConnectedToWifi;
    }

    @Nullable
    public static String getBssid(@Nullable Context context) throws WifiNotConnectedException {
        String bssid = null;
        if (context != null) {
            boolean isConnectedToWifi = isConnectedToWifi(context);
            if (!isConnectedToWifi) {
                // The gate runs before any field is read; a null context skips it entirely and the
                // method returns null.
                throw new WifiNotConnectedException();
            }

            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                if (wifiInfo != null) {
                    String androidBssid = wifiInfo.getBSSID();
                    if (androidBssid != null) {
                        // The BSSID goes through the SSID unquoting helper, which only strips a
                        // surrounding pair of double quotes, so a colon-separated address passes
                        // through unchanged.
                        bssid = WifiUtils.convertAndroidSsidToSsid(androidBssid);
                    }
                }
            }
        }

        return bssid;
    }

    @Nullable
    public static String getSsid(@Nullable Context context) throws WifiNotConnectedException {
        String ssid = null;
        if (context != null) {
            boolean isConnectedToWifi = isConnectedToWifi(context);
            if (!isConnectedToWifi) {
                throw new WifiNotConnectedException();
            }

            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                if (wifiInfo != null) {
                    String androidSsid = wifiInfo.getSSID();
                    if (androidSsid != null) {
                        // Android wraps UTF-8 SSIDs in double quotes, so the reported "\"Home\""
                        // becomes Home.
                        ssid = WifiUtils.convertAndroidSsidToSsid(androidSsid);
                    }
                }
            }
        }

        return ssid;
    }

    @Nullable
    public static Integer getRssi(@Nullable Context context) throws WifiNotConnectedException {
        Integer rssi = null;
        if (context != null) {
            boolean isConnectedToWifi = isConnectedToWifi(context);
            if (!isConnectedToWifi) {
                throw new WifiNotConnectedException();
            }

            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                if (wifiInfo != null) {
                    // The int is boxed so that null can still mean no context or no connection
                    // info.
                    rssi = wifiInfo.getRssi();
                }
            }
        }

        return rssi;
    }

    @Nullable
    public static NetworkInfo getCurrentWifiNetworkConnected(@Nullable Context context) throws WifiNotConnectedException {
        NetworkInfo networkInfo = null;
        if (context != null) {
            boolean isConnectedToWifi = isConnectedToWifi(context);
            if (!isConnectedToWifi) {
                throw new WifiNotConnectedException();
            }

            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                // Conversion happens whatever the supplicant state, so the result is null if the
                // state is outside the accepted set even though the gate passed.
                networkInfo = convertWifiInfoToNetworkInfo(wifiInfo);
            }
        }

        return networkInfo;
    }

    @Nullable
    public static NetworkInfo getCurrentWifiNetworkNotCompleted(Context context) {
        NetworkInfo networkInfo = null;
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            networkInfo = convertWifiInfoToNetworkInfo(wifiInfo);
        }

        return networkInfo;
    }

    public static NetworkInfo convertAppNetworkInfoToNetworkInfo(Context context, AppNetworkInfo appNetworkInfo) {
        // Default result when appNetworkInfo is null, not Wi-Fi, has no extra info, or any lookup
        // fails.
        NetworkInfo networkInfo = new NetworkInfo(UNKNOWN, UNKNOWN);
        networkInfo.setType(UNKNOWN);

        if (appNetworkInfo != null) {
            // Only Wi-Fi entries that carry extra info trigger the live lookups below.
            if (appNetworkInfo.getNetworkType().equals(AppNetworkInfo.NETWORK_TYPE.WIFI) && appNetworkInfo.getExtraInfo() != null) {
                try {
                    String ssid = getSsid(context);
                    String bssid = getBssid(context);
                    Integer rssi = getRssi(context);
                    // All three values are required; if any is null the placeholder with type
                    // UNKNOWN is returned.
                    if (ssid != null && bssid != null && rssi != null) {
                        networkInfo = new NetworkInfo(ssid, bssid, rssi);
                        networkInfo.setType(WIFI);
                    }
                } catch (WifiNotConnectedException ex) {
                    // isConsole is true, so the listener receives the message without the
                    // exception.
                    FonLog.printDebug(LOG_CLASS, LOG_TAG, "Not connected to WiFi", ex, true);
                }
            }
        }

        return networkInfo;
    }

    @Nullable
    public static NetworkInfo convertWifiInfoToNetworkInfo(@Nullable WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            return null;
        }
        SupplicantState supplicantState = wifiInfo.getSupplicantState();
        if (supplicantState == null) {
            return null;
        }

        NetworkInfo networkInfo = null;
        // ASSOCIATING, AUTHENTICATING, ASSOCIATED and COMPLETED produce a NetworkInfo; any other
        // state, for example DISCONNECTED or SCANNING, leaves it null.
        switch (supplicantState) {
            case ASSOCIATING:
            case AUTHENTICATING:
            case ASSOCIATED:
            case COMPLETED:
                String ssid = WifiUtils.convertAndroidSsidToSsid(wifiInfo.getSSID());
                // The BSSID is used as reported here, without the quote-stripping step applied in
                // getBssid.
                String bssid = wifiInfo.getBSSID();
                int rssi = wifiInfo.getRssi();
                networkInfo = new NetworkInfo(ssid, bssid, rssi);
                break;
        }

        return networkInfo;
    }
}
