/*
 * Empty subclass of the library blacklist provider, adding no behaviour.
 */
package com.syvezo.fon;

public class FonBlackListProvider extends com.torsarix.wifi.blacklist.FonBlackListProvider {

}
