/*
 * Copies the network id, SSID and BSSID of platform WifiConfiguration objects into
 * AppWifiConfiguration holders, either singly or for a whole list. The SSID passes through
 * WifiUtils.convertAndroidSsidToSsid, while the BSSID is copied as is.
 */
package com.torsarix.connectivity.android.model;

import android.net.wifi.WifiConfiguration;

import com.torsarix.connectivity.android.wifi.api.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public class AppWifiConfiguration {

    public int networkId;
    public String SSID;
    public String BSSID;

    /**
     * Expects a non-null configuration; the static from() performs that check.
     */
    private AppWifiConfiguration(WifiConfiguration wifiConfiguration) {
        this(wifiConfiguration.networkId, WifiUtils.convertAndroidSsidToSsid(wifiConfiguration.SSID), wifiConfiguration.BSSID);
    }

    public AppWifiConfiguration(int networkId, String SSID, String BSSID) {
        this.networkId = networkId;
        this.SSID = SSID;
        this.BSSID = BSSID;
    }

    public static AppWifiConfiguration from(WifiConfiguration wifiConfiguration) {
        if (wifiConfiguration == null) {
            return null;
        }
        return new AppWifiConfiguration(wifiConfiguration);
    }

    /**
     * A null list gives an empty list. A null configuration inside the list becomes a null entry
     * through from(WifiConfiguration), so positions stay aligned with the input.
     */
    public static List<AppWifiConfiguration> from(List<WifiConfiguration> wifiConfigurations) {
        List<AppWifiConfiguration> listAppWifiConfigurations = new ArrayList<>();

        if (wifiConfigurations != null) {
            for (WifiConfiguration config : wifiConfigurations) {
                listAppWifiConfigurations.add(from(config));
            }
        }
        return listAppWifiConfigurations;
    }

    @Override
    public String toString() {
        return "AppWifiConfiguration{" +
                "networkId=" + networkId +
                ", SSID='" + SSID + '\'' +
                ", BSSID='" + BSSID + '\'' +
                '}';
    }
}
