/*
 * Immutable description of a Wi-Fi network: an SSID, an optional BSSID and security value, and
 * enable and force-overwriting flags. There are no setters, so the values fixed by the constructor
 * stay for the object's life.
 */
package com.torsarix.connectivity.android.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class WifiNetwork {

    private String ssid;
    private String bssid;
    private String security;
    private boolean enable;
    private boolean forceOverwriting;

    /**
     * Package-private, so only code in this model package can create instances; the nullability
     * annotations are not enforced here.
     */
    WifiNetwork(@NonNull String ssid, @Nullable String bssid, @Nullable String security, boolean enable, boolean forceOverwriting) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.security = security;
        this.enable = enable;
        this.forceOverwriting = forceOverwriting;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSecurity() {
        return security;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isForceOverwriting() {
        return forceOverwriting;
    }

    @Override
    public String toString() {
        return "WifiNetwork{" +
                "ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", security='" + security + '\'' +
                ", enable=" + enable +
                ", forceOverwriting=" + forceOverwriting +
                '}';
    }

    /**
     * Gives the same text as toString() with the prefix in front; for example, prefix "> " yields
     * "> WifiNetwork{ssid='...', ...}".
     */
    public String toString(@NonNull String prefix) {
        return prefix +
                "WifiNetwork{" +
                "ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", security='" + security + '\'' +
                ", enable=" + enable +
                ", forceOverwriting=" + forceOverwriting +
                '}';
    }

}
