/*
 * Reuses the inherited boot receiver unchanged under this package.
 */
package com.syvezo.fon;

public class BootBroadcastReceiver extends com.torsarix.wifi.stats.BootBroadcastReceiver {

}
