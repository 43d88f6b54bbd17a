/*
 * Empty subclass of the library connectivity receiver, adding no behaviour.
 */
package com.syvezo.fon;

public class ConnectivityReceiver extends com.torsarix.wifi.stats.ConnectivityReceiver {
}
