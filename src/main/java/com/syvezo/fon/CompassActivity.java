/*
 * Empty subclass placing the inherited compass activity in this package.
 */
package com.syvezo.fon;

public class CompassActivity extends com.torsarix.wifi.activity.CompassActivity {
}
