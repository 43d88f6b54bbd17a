/*
 * Reuses the base network list provider under this package, unchanged.
 */
package com.syvezo.fon;

public class FonNetworkListProvider extends com.torsarix.wifi.connectivity.FonNetworkListProvider {

}
