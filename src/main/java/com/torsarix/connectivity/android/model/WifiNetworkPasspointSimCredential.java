package com.torsarix.connectivity.android.model;

/**
 * Passpoint credential for EAP-SIM, identified by IMSI.
 */
public class WifiNetworkPasspointSimCredential extends WifiNetworkPasspoint {

    private String imsi;

    public WifiNetworkPasspointSimCredential() {
        super.setEapMethod(EapMethod.SIM);
    }

    /**
     * Copy constructor. The roaming OI list is shared with the source, so changing it affects both
     * objects.
     */
    public WifiNetworkPasspointSimCredential(WifiNetworkPasspointSimCredential wifiConfiguration) {
        super.setFriendlyName(wifiConfiguration.getFriendlyName());
        super.setFqdn(wifiConfiguration.getFqdn());
        super.setRealm(wifiConfiguration.getRealm());
        super.setEapMethod(wifiConfiguration.getEapMethod());
        super.setRoamingConsortiumOis(wifiConfiguration.getRoamingConsortiumOis());

        this.imsi = wifiConfiguration.getImsi();
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }
}
