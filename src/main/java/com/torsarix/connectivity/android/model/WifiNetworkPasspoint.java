/*
 * Holds the Passpoint profile fields that every credential type shares: friendly name, FQDN,
 * realm, EAP method and an optional list of roaming consortium OIs. The class is abstract, so its
 * values come through subclasses, which fix or take the EAP method in their constructors and copy
 * these fields through the setters.
 */
package com.torsarix.connectivity.android.model;

import android.support.annotation.Nullable;

import java.util.List;

public abstract class WifiNetworkPasspoint {
    private String friendlyName;
    private String fqdn;
    private String realm;
    private EapMethod eapMethod;

    /**
     * Null is allowed and is the default; the getter returns the same list object that the setter
     * stored.
     */
    @Nullable
    private List<String> roamingConsortiumOis;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public EapMethod getEapMethod() {
        return eapMethod;
    }

    public void setEapMethod(EapMethod eapMethod) {
        this.eapMethod = eapMethod;
    }

    @Nullable
    public List<String> getRoamingConsortiumOis() {
        return roamingConsortiumOis;
    }

    public void setRoamingConsortiumOis(@Nullable List<String> roamingConsortiumOis) {
        this.roamingConsortiumOis = roamingConsortiumOis;
    }
}
