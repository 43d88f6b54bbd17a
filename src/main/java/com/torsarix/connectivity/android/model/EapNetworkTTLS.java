/*
 * EapNetwork subclass for TTLS that stores the inner-authentication data: identity, password,
 * anonymous identity, a phase-two method code and a CA certificate. Both constructors set the SSID
 * and fix the method to TTLS, but only the newer one accepts a BSSID. Identity, password and
 * anonymous identity can be replaced later through setters.
 */
package com.torsarix.connectivity.android.model;

import android.support.annotation.Nullable;

import java.security.cert.X509Certificate;

public class EapNetworkTTLS extends EapNetwork {

    private String identity;
    private String password;
    private String anonymousIdentity;
    /**
     * The phase-two method is kept as a plain int, and no setter exists, so it keeps the
     * constructor value.
     */
    private int phase2Method;
    private X509Certificate caCertificate;

    /**
     * This form leaves the BSSID unset in the base class.
     */
    @Deprecated
    public EapNetworkTTLS(String ssid, String identity, String password, String anonymousIdentity, int phase2Method, X509Certificate caCertificate) {
        super.setSsid(ssid);
        super.setEapMethod(EapMethod.TTLS);
        this.identity = identity;
        this.password = password;
        this.anonymousIdentity = anonymousIdentity;
        this.phase2Method = phase2Method;
        this.caCertificate = caCertificate;
    }

    public EapNetworkTTLS(String ssid, @Nullable String bssid, @Nullable String identity, @Nullable String password,
            @Nullable String anonymousIdentity, int phase2Method, @Nullable X509Certificate caCertificate) {
        super.setSsid(ssid);
        // A null bssid skips setBssid entirely rather than passing null on.
        if (bssid != null) {
            super.setBssid(bssid);
        }
        super.setEapMethod(EapMethod.TTLS);
        // None of the credentials is validated, so any of them may be null.
        this.identity = identity;
        this.password = password;
        this.anonymousIdentity = anonymousIdentity;
        this.phase2Method = phase2Method;
        this.caCertificate = caCertificate;
    }

    public int getPhase2Method() {
        return phase2Method;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAnonymousIdentity() {
        return anonymousIdentity;
    }

    public void setAnonymousIdentity(String anonymousIdentity) {
        this.anonymousIdentity = anonymousIdentity;
    }

    /**
     * Like phase2Method, the CA certificate has no setter and keeps the value given at
     * construction.
     */
    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

}
