/*
 * Converts platform Wi-Fi scan results into AppScanResult holders with public fields, either one
 * at a time or as a list. The SSID goes through WifiUtils.convertAndroidSsidToSsid, and the RSSI
 * field takes the platform level value.
 */
package com.torsarix.connectivity.android.model;

import android.net.wifi.ScanResult;

import com.torsarix.connectivity.android.wifi.api.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public class AppScanResult {

    public String SSID;
    public String BSSID;
    public String capabilities;
    public int RSSI;
    public int frequency;

    /**
     * Precondition: scanResult is non-null; from() checks this before calling.
     */
    private AppScanResult(ScanResult scanResult) {
        this(WifiUtils.convertAndroidSsidToSsid(scanResult.SSID),
                scanResult.BSSID,
                scanResult.capabilities,
                scanResult.level,
                scanResult.frequency);
    }

    public AppScanResult(String SSID, String BSSID, String capabilities, int RSSI, int frequency) {
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.capabilities = capabilities;
        this.RSSI = RSSI;
        this.frequency = frequency;
    }

    /**
     * A null input list yields an empty list. For a non-null list the output has the same size,
     * and a null element becomes a null entry at the same index.
     */
    public static List<AppScanResult> newAppScanResults(List<ScanResult> scanResults) {
        List<AppScanResult> results = new ArrayList<>();

        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                results.add(AppScanResult.from(scanResult));
            }
        }
        return results;
    }

    public static AppScanResult from(ScanResult scanResult) {
        if (scanResult == null) {
            return null;
        }
        return new AppScanResult(scanResult);
    }

    /**
     * Only SSID and BSSID are printed; capabilities, RSSI and frequency are left out.
     */
    @Override
    public String toString() {
        return "AppScanResult{" +
                "SSID='" + SSID + '\'' +
                ", BSSID='" + BSSID + '\'' +
                '}';
    }
}
