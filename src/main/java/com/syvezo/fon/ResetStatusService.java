/*
 * Adds nothing to com.torsarix.wifi.ResetStatusService and only re-declares it in this package.
 */
package com.syvezo.fon;

public class ResetStatusService extends com.torsarix.wifi.ResetStatusService {
}
