/*
 * Adds nothing to the stats RoamingReceiver and only re-declares it in this package.
 */
package com.syvezo.fon;

public class RoamingReceiver extends com.torsarix.wifi.stats.RoamingReceiver {
}
