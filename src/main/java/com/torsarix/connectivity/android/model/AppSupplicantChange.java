package com.torsarix.connectivity.android.model;

import android.net.wifi.SupplicantState;

/**
 * A supplicant event: the new state, or an authentication error with its code (the state is then null).
 */
public class AppSupplicantChange {

    private final SupplicantState state;
    private final boolean isError;
    private final int errorCode;

    public AppSupplicantChange(SupplicantState state, boolean isError, int errorCode) {
        this.state = state;
        this.isError = isError;
        this.errorCode = errorCode;
    }

    public SupplicantState getState() {
        return state;
    }

    public boolean isError() {
        return isError;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
