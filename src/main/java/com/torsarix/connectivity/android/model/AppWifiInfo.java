/*
 * Snapshot of a Wi-Fi connection taken from a platform WifiInfo: the network id, the converted
 * SSID, the BSSID and the RSSI. A network id of -1 is treated as no usable network.
 */
package com.torsarix.connectivity.android.model;

import android.net.wifi.WifiInfo;

import com.torsarix.connectivity.android.wifi.api.WifiUtils;

public class AppWifiInfo {

    public int networkId;
    public String SSID;
    public String BSSID;
    /**
     * Unlike the other fields, RSSI is private and is read through getRssi.
     */
    private int RSSI;

    private AppWifiInfo(WifiInfo wifiInfo) {
        this(wifiInfo.getNetworkId(), WifiUtils.convertAndroidSsidToSsid(wifiInfo.getSSID()), wifiInfo.getBSSID(), wifiInfo.getRssi());
    }

    public AppWifiInfo(int networkId, String SSID, String BSSID, int RSSI) {
        this.networkId = networkId;
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.RSSI = RSSI;
    }

    public static AppWifiInfo from(WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            return null;
        }
        return new AppWifiInfo(wifiInfo);
    }

    public int getNetworkId() {
        return networkId;
    }

    public String getSSID() {
        return SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public int getRssi() {
        return RSSI;
    }

    /**
     * For example, networkId 5 gives true and -1 gives false.
     */
    public boolean isAvailable() {
        return networkId != -1;
    }

    /**
     * Null-safe form of the check above: a null snapshot counts as unavailable.
     */
    public static boolean isAvailable(AppWifiInfo appWifiInfo) {
        return appWifiInfo != null && appWifiInfo.networkId != -1;
    }

    @Override
    public String toString() {
        // RSSI is not printed.
        return "AppWifiInfo{" +
                "networkId=" + networkId +
                ", SSID='" + SSID + '\'' +
                ", BSSID='" + BSSID + '\'' +
                '}';
    }
}
