/*
 * Pairs each supported EAP method with its integer network type and allows reverse lookup from
 * that integer through a SparseArray filled once at class load.
 */
package com.torsarix.connectivity.android.model;

import android.util.SparseArray;

public enum EapMethod {

    TLS(13),
    TTLS(21),
    SIM(18),
    AKA(23),
    AKA_PRIME(50),
    PEAP(25);

    /**
     * Reverse-lookup map for getting a method from its EAP network type
     */
    private static SparseArray<EapMethod> map = new SparseArray<>();

    static {
        // Runs after all constants exist, so each one is registered; valueOf(25) then returns
        // PEAP.
        for (EapMethod value : EapMethod.values()) {
            map.put(value.getEapNetworkType(), value);
        }
    }

    private int mEapNetworkType;

    EapMethod(int eapNetworkType) {
        mEapNetworkType = eapNetworkType;
    }

    /**
     * Overloads the generated valueOf(String); an integer with no constant, such as 99, returns
     * null instead of throwing.
     */
    public static EapMethod valueOf(int eapNetworkType) {
        return map.get(eapNetworkType);
    }

    public int getEapNetworkType() {
        return mEapNetworkType;
    }

}
