/*
 * Categories of managed network, each with a fixed string label.
 */
package com.torsarix.connectivity.android.model;

public enum ManagedNetworkType {
    EAP("EAP"),
    CAPTIVE("CAPTIVE"),
    WPA_USER("WPA_USER"),
    OPEN_USER("OPEN_USER"),
    NONE("NONE");

    private final String networkType;

    ManagedNetworkType(String networkType){
        this.networkType = networkType;
    }

    @Override
    public String toString() {
        // Each label equals the constant name, so for all five constants toString gives the same
        // text as name().
        return networkType;
    }
}
