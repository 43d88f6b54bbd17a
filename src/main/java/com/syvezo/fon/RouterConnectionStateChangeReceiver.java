/*
 * Adds nothing to the connectivity RouterConnectionStateChangeReceiver and only re-declares it in
 * this package.
 */
package com.syvezo.fon;

public class RouterConnectionStateChangeReceiver extends com.torsarix.wifi.connectivity.RouterConnectionStateChangeReceiver {
}
