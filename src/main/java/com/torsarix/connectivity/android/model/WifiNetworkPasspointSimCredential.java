/*
 * Passpoint credential that adds an IMSI string to the shared profile fields and presets the EAP
 * method to SIM in its no-argument constructor.
 */
package com.torsarix.connectivity.android.model;

public class WifiNetworkPasspointSimCredential extends WifiNetworkPasspoint {

    private String imsi;

    public WifiNetworkPasspointSimCredential() {
        super.setEapMethod(EapMethod.SIM);
    }

    /**
     * Copies every field from credential, including its EAP method, which may no longer be SIM if
     * setEapMethod was called; the roaming OI list object is shared, not duplicated.
     */
    public WifiNetworkPasspointSimCredential(WifiNetworkPasspointSimCredential credential) {
        super.setFriendlyName(credential.getFriendlyName());
        super.setFqdn(credential.getFqdn());
        super.setRealm(credential.getRealm());
        super.setEapMethod(credential.getEapMethod());
        super.setRoamingConsortiumOis(credential.getRoamingConsortiumOis());

        this.imsi = credential.getImsi();
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }
}
