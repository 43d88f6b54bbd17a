/*
 * Adds nothing to the activity package's StatsActivity and only re-declares it in this package.
 */
package com.syvezo.fon;

public class StatsActivity extends com.torsarix.wifi.activity.StatsActivity {
}
