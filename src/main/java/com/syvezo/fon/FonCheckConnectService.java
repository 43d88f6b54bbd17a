/*
 * Empty subclass of the library connection-check service, adding no behaviour.
 */
package com.syvezo.fon;

public class FonCheckConnectService extends com.torsarix.wifi.connectivity.checker.FonCheckConnectService {
}
