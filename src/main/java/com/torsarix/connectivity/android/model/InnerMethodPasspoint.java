/*
 * Maps inner authentication method names as spelled by a server to the spelling used for
 * Passpoint, through a case-insensitive lookup that throws when nothing matches.
 */
package com.torsarix.connectivity.android.model;

public enum InnerMethodPasspoint {

    PAP("PAP", "PAP"),
    MSCHAP("MS-CHAP", "MSCHAP"),
    MSCHAPV2("MS-CHAP-V2", "MSCHAPv2");

    private final String innerMethodPasspoint;
    private final String innerMethodFromServer;

    InnerMethodPasspoint(String passpointValue, String serverValue) {
        innerMethodPasspoint = passpointValue;
        innerMethodFromServer = serverValue;
    }

    public String getInnerMethodPasspoint() {
        return innerMethodPasspoint;
    }

    /**
     * Compares the input against each server spelling, ignoring case, and returns the first match:
     * "mschapv2" yields MSCHAPV2, whose Passpoint value is "MS-CHAP-V2". Null or unknown input
     * throws IllegalArgumentException.
     */
    public static InnerMethodPasspoint fromServerInnerMethod(String serverInnerMethod) throws IllegalArgumentException {
        for(InnerMethodPasspoint innerMethodPasspoint : values()){
            if(innerMethodPasspoint.innerMethodFromServer.equalsIgnoreCase(serverInnerMethod)){
                return innerMethodPasspoint;
            }
        }
        throw new IllegalArgumentException("No inner method with value " + serverInnerMethod + " found");
    }
}
