/*
 * Passpoint credential that signs in with a username and password, adding an inner method and an
 * X.509 certificate to the shared profile fields. Unlike the SIM and AKA types, it takes the EAP
 * method from the caller instead of fixing one. It has three constructors: one that sets every
 * field, one that sets only the sign-in data, and a copy constructor.
 */
package com.torsarix.connectivity.android.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.util.List;

public class WifiNetworkPasspointUserCredential extends WifiNetworkPasspoint {

    private String credentialUsername;
    private String credentialPassword;
    /**
     * This field has no setter, so only a constructor can set it.
     */
    private InnerMethodPasspoint nonEapInnerMethod;
    private X509Certificate x509Certificate;

    public WifiNetworkPasspointUserCredential(@NonNull String friendlyName,
                                              @NonNull String fqdn,
                                              @NonNull String realm,
                                              @NonNull EapMethod eapMethod,
                                              @NonNull String credentialUsername,
                                              @NonNull String credentialPassword,
                                              @NonNull InnerMethodPasspoint nonEapInnerMethod,
                                              @NonNull X509Certificate x509Certificate,
                                              @Nullable List<String> roamingConsortiumOis) {
        super.setFriendlyName(friendlyName);
        super.setFqdn(fqdn);
        super.setRealm(realm);
        super.setEapMethod(eapMethod);
        super.setRoamingConsortiumOis(roamingConsortiumOis);

        this.credentialUsername = credentialUsername;
        this.credentialPassword = credentialPassword;
        this.nonEapInnerMethod = nonEapInnerMethod;
        this.x509Certificate = x509Certificate;
    }

    /**
     * This constructor leaves friendly name, FQDN, realm, roaming OIs and the certificate null
     * until the matching setters are called.
     */
    public WifiNetworkPasspointUserCredential(@NonNull String credentialUsername,
                                              @NonNull String credentialPassword,
                                              @NonNull EapMethod eapMethod,
                                              @NonNull InnerMethodPasspoint nonEapInnerMethod) {
        super.setEapMethod(eapMethod);
        this.credentialUsername = credentialUsername;
        this.credentialPassword = credentialPassword;
        this.nonEapInnerMethod = nonEapInnerMethod;
    }

    /**
     * Each field is copied by reference, so the roaming OI list and the certificate object are
     * shared with credential, and a null field in the source stays null here.
     */
    public WifiNetworkPasspointUserCredential(WifiNetworkPasspointUserCredential credential) {
        super.setFriendlyName(credential.getFriendlyName());
        super.setFqdn(credential.getFqdn());
        super.setRealm(credential.getRealm());
        super.setEapMethod(credential.getEapMethod());
        super.setRoamingConsortiumOis(credential.getRoamingConsortiumOis());

        this.credentialUsername = credential.getCredentialUsername();
        this.credentialPassword = credential.getCredentialPassword();
        this.nonEapInnerMethod = credential.getNonEapInnerMethod();
        this.x509Certificate = credential.getX509Certificate();
    }

    public String getCredentialUsername() {
        return credentialUsername;
    }

    public String getCredentialPassword() {
        return credentialPassword;
    }

    public InnerMethodPasspoint getNonEapInnerMethod() {
        return nonEapInnerMethod;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public void setCredentialUsername(String credentialUsername) {
        this.credentialUsername = credentialUsername;
    }

    public void setCredentialPassword(String credentialPassword) {
        this.credentialPassword = credentialPassword;
    }

    /**
     * This is the only way to add a certificate to an object built by the sign-in-only
     * constructor, which never sets one.
     */
    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }
}
