/*
 * EapNetwork subclass for EAP-TLS that holds an identity, an X.509 certificate, a user certificate
 * and a private key. Each of these has a setter, so it can be replaced after construction. The
 * single constructor sets the SSID, an optional BSSID and the credentials, and then fixes the
 * method to TLS.
 */
package com.torsarix.connectivity.android.model;

import android.support.annotation.Nullable;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class EapNetworkTLS extends EapNetwork {

    private String identity;
    /**
     * Stored apart from x509UserCertificate; the two are set and returned independently.
     */
    private X509Certificate x509Certificate;
    private X509Certificate x509UserCertificate;
    private PrivateKey privateKey;

    /**
     * There is no deprecated form without a BSSID. Pass null to skip setBssid.
     */
    public EapNetworkTLS(String ssid, @Nullable String bssid, String identity, X509Certificate x509Certificate, X509Certificate x509UserCertificate, PrivateKey privateKey) {
        // Unlike the other EAP subclasses, this constructor sets the EAP method last, after the
        // credentials are stored.
        super.setSsid(ssid);
        if (bssid != null) {
            super.setBssid(bssid);
        }
        // No credential argument is checked for null.
        this.identity = identity;
        this.x509Certificate = x509Certificate;
        this.x509UserCertificate = x509UserCertificate;
        this.privateKey = privateKey;
        super.setEapMethod(EapMethod.TLS);
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    public X509Certificate getX509UserCertificate() {
        return x509UserCertificate;
    }

    public void setX509UserCertificate(X509Certificate x509UserCertificate) {
        this.x509UserCertificate = x509UserCertificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

}
