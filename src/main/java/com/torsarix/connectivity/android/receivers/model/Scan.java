package com.torsarix.connectivity.android.receivers.model;

/**
 * Event: New Wi-Fi scan results are available.
 */
public class Scan {
}
