/*
 * Mutable description of a Wi-Fi network, separate from the platform class of the same name. It
 * holds scan data (SSID, BSSID, RSSI, capabilities, frequency) and app-side fields for security,
 * type, signal strength, login and logoff URLs and login time, all with setters. Any field a
 * constructor does not take keeps its default value of null, 0 or false.
 */
package com.torsarix.connectivity.android.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

public class NetworkInfo {

    private String SSID;
    private String BSSID;
    private int RSSI;
    private String capabilities;
    private int frequency;

    //extra
    private boolean secure;
    private String security;
    private String type;
    /**
     * Independent of RSSI; nothing here derives one from the other.
     */
    private int signalStrength;
    private String loginUrl;
    private String logoffUrl;
    private Date dateLogin;

    /**
     * Sets only SSID and BSSID, so RSSI and frequency stay 0 and the other fields stay null or
     * false.
     */
    public NetworkInfo(@NonNull String ssid, @Nullable String bssid) {
        this.SSID = ssid;
        this.BSSID = bssid;
    }

    /**
     * Chains to the two-argument form and then adds RSSI.
     */
    public NetworkInfo(String ssid, String bssid, int RSSI) {
        this(ssid, bssid);
        this.RSSI = RSSI;
    }

    public NetworkInfo(String ssid, String bssid, int RSSI, String capabilities, int frequency) {
        this(ssid, bssid, RSSI);
        this.capabilities = capabilities;
        this.frequency = frequency;
    }

    /**
     * A null bssid or security leaves that field null. A call with a literal null third argument
     * picks this overload, because null cannot match the int parameter of the RSSI form.
     */
    public NetworkInfo(@NonNull String ssid, @Nullable String bssid, @Nullable String security) {
        this.SSID = ssid;
        if (bssid != null) {
            this.BSSID = bssid;
        }
        if (security != null) {
            this.security = security;
        }
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getLogoffUrl() {
        return logoffUrl;
    }

    public void setLogoffUrl(String logoffUrl) {
        this.logoffUrl = logoffUrl;
    }

    public Date getDateLogin() {
        return dateLogin;
    }

    /**
     * Stores the Date reference as given, so later changes to that Date object show through
     * getDateLogin.
     */
    public void setDateLogin(Date dateLogin) {
        this.dateLogin = dateLogin;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public String toString() {
        // Prints every field, including the login and logoff URLs and the login date.
        return "NetworkInfo{" +
                "SSID='" + SSID + '\'' +
                ", BSSID='" + BSSID + '\'' +
                ", RSSI=" + RSSI +
                ", frequency=" + frequency +
                ", capabilities='" + capabilities + '\'' +
                ", secure=" + secure +
                ", security='" + security + '\'' +
                ", type='" + type + '\'' +
                ", signalStrength=" + signalStrength +
                ", loginUrl='" + loginUrl + '\'' +
                ", logoffUrl='" + logoffUrl + '\'' +
                ", dateLogin=" + dateLogin +
                '}';
    }
}
