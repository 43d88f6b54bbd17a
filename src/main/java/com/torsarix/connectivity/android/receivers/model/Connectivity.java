package com.torsarix.connectivity.android.receivers.model;

/**
 * Event: The active network changed.
 */
public class Connectivity {
}
