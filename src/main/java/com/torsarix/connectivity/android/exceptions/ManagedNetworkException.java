/*
 * Checked exception for a network that cannot be used for a request. Only the four-argument
 * constructor fills in the type, SSID and BSSID; the other constructors leave all three null, so
 * callers must check the getters for null. HttpRequestManagerImpl raises it with NO_WIFI and a
 * null SSID and BSSID.
 */
package com.torsarix.connectivity.android.exceptions;

public class ManagedNetworkException extends Exception {

    private TYPE type = null;
    private String ssid = null;
    private String bssid = null;

    public enum TYPE {
        NO_WIFI,
        NO_MANAGED,
        NO_SECURE,
        NO_INTERNET
    }

    public ManagedNetworkException(String message) {
        super(message);
    }

    public ManagedNetworkException(String message, TYPE type, String ssid, String bssid) {
        super(message);
        this.type = type;
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public ManagedNetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public ManagedNetworkException(Throwable cause) {
        super(cause);
    }


    public TYPE getType() {
        return type;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }
}
