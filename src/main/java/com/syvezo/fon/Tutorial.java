/*
 * Adds nothing to the activity package's Tutorial and only re-declares it in this package.
 */
package com.syvezo.fon;

public class Tutorial extends com.torsarix.wifi.activity.Tutorial {

}
