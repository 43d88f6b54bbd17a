/*
 * Adds nothing to com.torsarix.wifi.ResetStatusReceiver and only re-declares it in this package.
 */
package com.syvezo.fon;

public class ResetStatusReceiver extends com.torsarix.wifi.ResetStatusReceiver {
}
