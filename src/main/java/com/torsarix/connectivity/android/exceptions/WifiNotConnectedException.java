/*
 * Plain checked exception with an optional message and no extra state.
 */
package com.torsarix.connectivity.android.exceptions;

public class WifiNotConnectedException extends Exception {

    public WifiNotConnectedException() {
    }

    public WifiNotConnectedException(String message) {
        super(message);
    }

}
