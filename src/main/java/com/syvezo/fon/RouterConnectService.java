/*
 * Adds nothing to the connectivity RouterConnectService and only re-declares it in this package.
 */
package com.syvezo.fon;

public class RouterConnectService extends com.torsarix.wifi.connectivity.RouterConnectService {
}
