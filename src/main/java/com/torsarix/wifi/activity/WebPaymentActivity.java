package com.torsarix.wifi.activity;

/**
 * Base of the payment gateway page, com.syvezo.fon.WebPaymentActivity.
 */
public class WebPaymentActivity extends FonActivity {
}
