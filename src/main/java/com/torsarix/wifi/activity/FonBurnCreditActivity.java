package com.torsarix.wifi.activity;

/**
 * Base of the burn-and-buy credit screen, com.syvezo.fon.FonBurnCreditActivity.
 */
public class FonBurnCreditActivity extends FonActivity {
}
