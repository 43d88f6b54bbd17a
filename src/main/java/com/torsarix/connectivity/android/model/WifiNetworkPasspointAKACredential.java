package com.torsarix.connectivity.android.model;

/**
 * Passpoint credential for EAP-AKA, identified by IMSI.
 */
public class WifiNetworkPasspointAKACredential extends WifiNetworkPasspoint {

    private String imsi;

    public WifiNetworkPasspointAKACredential() {
        super.setEapMethod(EapMethod.AKA);
    }

    /**
     * Copy constructor. The roaming OI list is shared with the source, so changing it affects both
     * objects.
     */
    public WifiNetworkPasspointAKACredential(WifiNetworkPasspointAKACredential wifiConfiguration) {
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
