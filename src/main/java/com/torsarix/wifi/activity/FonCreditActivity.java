package com.torsarix.wifi.activity;

/**
 * Base of the credit screen, com.syvezo.fon.FonCreditActivity, which sets its own layout.
 */
public class FonCreditActivity extends FonActivity {
}
