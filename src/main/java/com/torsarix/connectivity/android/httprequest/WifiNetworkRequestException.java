/*
 * IOException subtype for failing to obtain a Wi-Fi network. The no-argument constructor uses a
 * fixed default message, and the others pass their message and cause straight to IOException.
 */
package com.torsarix.connectivity.android.httprequest;

import java.io.IOException;

public class WifiNetworkRequestException extends IOException {

    private final static String DEFAULT_MESSAGE = "Wifi network not found.";

    public WifiNetworkRequestException() {
        super(DEFAULT_MESSAGE);
    }

    public WifiNetworkRequestException(String detailMessage) {
        super(detailMessage);
    }

    public WifiNetworkRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public WifiNetworkRequestException(Throwable cause) {
        super(cause);
    }
}
