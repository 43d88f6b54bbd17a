/*
 * Network interface kinds, each carrying a string value identical to its constant name.
 */
package com.torsarix.connectivity.android.model;

public enum TypeNetworkInterface {

    WIFI("WIFI"),
    MOBILE("MOBILE"),
    UNKNOWN("UNKNOWN"),
    NONE("NONE");

    private final String value;

    TypeNetworkInterface(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
