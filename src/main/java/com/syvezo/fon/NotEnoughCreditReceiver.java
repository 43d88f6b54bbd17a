/*
 * The base not-enough-credit receiver under this package, unchanged.
 */
package com.syvezo.fon;

public class NotEnoughCreditReceiver extends com.torsarix.wifi.payments.NotEnoughCreditReceiver {

}
