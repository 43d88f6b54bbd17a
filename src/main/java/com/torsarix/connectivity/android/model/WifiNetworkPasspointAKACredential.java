/*
 * Passpoint credential that adds an IMSI string to the shared profile fields and presets the EAP
 * method to AKA in its no-argument constructor.
 */
package com.torsarix.connectivity.android.model;

public class WifiNetworkPasspointAKACredential extends WifiNetworkPasspoint {

    private String imsi;

    public WifiNetworkPasspointAKACredential() {
        super.setEapMethod(EapMethod.AKA);
    }

    /**
     * Copies every field from credential, including its EAP method, which may no longer be AKA if
     * setEapMethod was called; the roaming OI list object is shared, not duplicated.
     */
    public WifiNetworkPasspointAKACredential(WifiNetworkPasspointAKACredential credential) {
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
