/*
 * Map manager with no changes; MapActivity reaches it through getInstance.
 */
package com.syvezo.fon;

public class MapManager extends com.torsarix.wifi.map.MapManager {

}
