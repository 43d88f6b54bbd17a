package com.torsarix.connectivity.android.exceptions;

import java.io.IOException;

/**
 * Custom Exception to throw when network is unavailable.
 */
public class NoConnectivityException extends IOException {

    public NoConnectivityException() {
        super();
    }

    /**
     * The message is fixed and no constructor accepts one, so a cause is the only way to add
     * detail.
     */
    @Override
    public String getMessage() {
        return "No connectivity exception";
    }
}
