package com.torsarix.wifi.network.configuration;

import java.util.List;

/**
 * The networks configuration, as its JSON holds it:
 * {@code {"version": 2, "wifi_networks": [{"ssid": "..."}]}}. The open networks listed are saved on the
 * device; a higher version replaces a lower one.
 */
public class NetworksConfiguration {

    private int version;
    private List<WifiNetworksEntity> wifi_networks;

    public int getVersion() {
        return version;
    }

    public List<WifiNetworksEntity> getWifi_networks() {
        return wifi_networks;
    }

    @Override
    public String toString() {
        return "NetworksConfiguration{version=" + version + ", wifi_networks=" + wifi_networks + "}";
    }

    public static class WifiNetworksEntity {

        private String ssid;

        public String getSsid() {
            return ssid;
        }

        @Override
        public String toString() {
            return ssid;
        }
    }
}
