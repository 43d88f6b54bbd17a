/*
 * Checked exception that can carry a TYPE value, an SSID and a BSSID besides the usual message and
 * cause. Only the four-argument constructor sets these three fields. Every other constructor
 * leaves them null, so callers of the getters must handle null.
 */
package com.torsarix.cm.lib.core.exceptions;

public class ManagedNetworkException extends Exception {
    public enum TYPE {NO_WIFI, NO_MANAGED, NO_SECURE}
    private TYPE type = null;
    private String ssid = null;
    private String bssid = null;

    public ManagedNetworkException() {
        super();
    }

    public ManagedNetworkException(String msg) {
        super(msg);
    }

    public ManagedNetworkException(String msg, TYPE type, String ssid, String bssid) {
        super(msg);
        this.type = type;
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public ManagedNetworkException(String msg, Throwable th) {
        super(msg, th);
    }

    public ManagedNetworkException (Throwable th) {
        super(th);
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
