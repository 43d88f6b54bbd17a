package com.torsarix.cm.lib.core.hs20;

import java.util.Collection;

/**
 * network configuration
 */
public class NetworkConfig {

    private Collection<String> SSIDs;
    private String EAPType;
    private String innerMethod;
    private Credential credential;

    public NetworkConfig(Collection<String> SSIDs,
            String EAPType,
            String innerMethod,
            Credential credential) {
        this.SSIDs = SSIDs;
        this.EAPType = EAPType;
        this.innerMethod = innerMethod;
        this.credential = credential;
    }

    /**
     * @return the SSIDs
     */
    public Collection<String> getSSIDs() {
        return SSIDs;
    }

    /**
     * @param SSIDs the SSIDs to set
     */
    public void setSSIDs(Collection<String> SSIDs) {
        this.SSIDs = SSIDs;
    }

    /**
     * @return the EAPType
     */
    public String getEAPType() {
        return EAPType;
    }

    /**
     * @param EAPType the EAPType to set
     */
    public void setEAPType(String EAPType) {
        this.EAPType = EAPType;
    }

    /**
     * @return the innerMethod
     */
    public String getInnerMethod() {
        return innerMethod;
    }

    /**
     * @param innerMethod the innerMethod to set
     */
    public void setInnerMethod(String innerMethod) {
        this.innerMethod = innerMethod;
    }

    /**
     * @return the credential
     */
    public Credential getCredential() {
        return credential;
    }

    /**
     * @param credential the credential to set
     */
    public void setCredential(Credential credential) {
        this.credential = credential;
    }

}
