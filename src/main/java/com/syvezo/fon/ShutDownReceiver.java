/*
 * Adds nothing to the stats ShutDownReceiver and only re-declares it in this package.
 */
package com.syvezo.fon;

public class ShutDownReceiver extends com.torsarix.wifi.stats.ShutDownReceiver {
}
