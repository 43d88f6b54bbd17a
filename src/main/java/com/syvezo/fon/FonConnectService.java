/*
 * Empty subclass of the library connect service, adding no behaviour.
 */
package com.syvezo.fon;

public class FonConnectService extends com.torsarix.wifi.connectivity.FonConnectService {
}
