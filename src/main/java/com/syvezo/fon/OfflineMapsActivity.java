/*
 * The base offline maps activity under this package, unchanged.
 */
package com.syvezo.fon;

public class OfflineMapsActivity extends com.torsarix.wifi.activity.OfflineMapsActivity {
}
