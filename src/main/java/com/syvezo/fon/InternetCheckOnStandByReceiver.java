/*
 * A second, separate receiver type with the same inherited check behavior.
 */
package com.syvezo.fon;

import com.torsarix.wifi.connectivity.checker.AbstractInternetCheckReceiver;

public class InternetCheckOnStandByReceiver extends AbstractInternetCheckReceiver {

}
