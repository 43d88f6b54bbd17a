package com.torsarix.connectivity.android.model;

/**
 * Base of the EAP network models: the SSID, the optional BSSID and the EAP method that decides how
 * the network is saved.
 */
public abstract class EapNetwork {

    private String ssid;
    private String bssid;
    private EapMethod eapMethod;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public EapMethod getEapMethod() {
        return eapMethod;
    }

    public void setEapMethod(EapMethod eapMethod) {
        this.eapMethod = eapMethod;
    }
}
