/*
 * Tests for internet access by requesting a fixed URL and treating only an HTTP 204 reply as
 * proof. Any other status, a null response or any exception gives false and is logged, so callers
 * never see an exception.
 */
package com.torsarix.connectivity.android.managers;

import com.torsarix.connectivity.android.component.AndroidConnectivityAPI;
import com.torsarix.connectivity.android.httprequest.HttpResponse;
import com.torsarix.connectivity.android.util.log.FonLog;

public class CheckInternetManager {

    private static String LOG_TAG = CheckInternetManager.class.getCanonicalName();
    private static Class LOG_CLASS = CheckInternetManager.class;
    /**
     * Final and set once, so each instance always probes the same URL.
     */
    private final String checkInternetUrl;

    public CheckInternetManager(String checkInternetUrl) {
        this.checkInternetUrl = checkInternetUrl;
    }

    public String getCheckUrl() { return checkInternetUrl; }

    /**
     * Requiring exactly 204 means a page that answers 200 with content counts as no internet. For
     * example, a 200, a 302 and a timeout all return false.
     */
    public boolean isInternetAvailable() {

        boolean res = false;

        try {
            HttpResponse response = AndroidConnectivityAPI.performRequest(checkInternetUrl);
            // The null check comes first, so a null response is logged as "null" instead of
            // failing on getStatusCode.
            if (response != null &&
                    response.getStatusCode() == 204) { // HttpResponseCode reserved for detecting connectivity (no content)
                res = true;
            } else {
                FonLog.printDebug(
                        LOG_CLASS,
                        LOG_TAG,
                        "HttpResponseCode is not 204 --> " + (response != null ? response.toString() : "null"));
            }
        } catch (Exception e) {
            FonLog.printError(
                    LOG_CLASS,
                    LOG_TAG,
                    "Exception in method: isInternetAvailable(): " + e.getMessage(),
                    e);
        }

        return res;
    }
}
