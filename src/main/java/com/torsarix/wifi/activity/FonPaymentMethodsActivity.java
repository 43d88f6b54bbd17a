package com.torsarix.wifi.activity;

/**
 * Base of the payment-methods screen, com.syvezo.fon.FonPaymentMethodsActivity.
 */
public class FonPaymentMethodsActivity extends FonActivity {
}
