/*
 * Exposes the base help list activity under this package, unchanged.
 */
package com.syvezo.fon;

public class HelpListActivity extends com.torsarix.wifi.activity.HelpListActivity {

}
