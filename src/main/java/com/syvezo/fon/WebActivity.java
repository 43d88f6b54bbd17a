/*
 * Adds nothing to the activity package's WebActivity and only re-declares it in this package.
 */
package com.syvezo.fon;

public class WebActivity extends com.torsarix.wifi.activity.WebActivity {
}
