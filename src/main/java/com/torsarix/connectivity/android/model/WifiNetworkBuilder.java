package com.torsarix.connectivity.android.model;

import android.support.annotation.NonNull;

/**
 * Collects the settings for one WifiNetwork. Only the SSID is required; BSSID and security stay
 * null unless set, enable defaults to false and forceOverwriting defaults to true.
 */
public class WifiNetworkBuilder {

    private String ssid;
    private String bssid = null;
    private String security = null;
    private boolean enable = false;
    private boolean forceOverwriting = true;

    public WifiNetworkBuilder(@NonNull String ssid) {
        this.ssid = ssid;
    }

    public WifiNetworkBuilder setBssid(@NonNull String bssid) {
        this.bssid = bssid;
        return this;
    }

    public WifiNetworkBuilder setSecurity(@NonNull String security) {
        this.security = security;
        return this;
    }

    public WifiNetworkBuilder setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    /**
     * If you want to overwrite the parameter no matter the AP is already added, use this
     * method with true value, for not overwrite, with false.
     *
     * @param forceOverwriting true to overwrite the parameters, false, if not.
     */
    public WifiNetworkBuilder setForceOverwriting(boolean forceOverwriting) {
        this.forceOverwriting = forceOverwriting;
        return this;
    }

    /**
     * Each call builds a new WifiNetwork from the current fields, so the builder can be changed
     * and reused.
     */
    public WifiNetwork build() {
        return new WifiNetwork(ssid, bssid, security, enable, forceOverwriting);
    }
}
