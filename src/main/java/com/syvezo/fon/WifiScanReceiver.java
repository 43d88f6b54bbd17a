package com.syvezo.fon;

/**
 * Adds nothing to com.torsarix.wifi.WifiScanReceiver and only re-declares it in this package.
 */
public class WifiScanReceiver extends com.torsarix.wifi.WifiScanReceiver {

}
