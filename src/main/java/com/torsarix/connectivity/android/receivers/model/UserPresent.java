package com.torsarix.connectivity.android.receivers.model;

/**
 * Event: The user unlocked the device.
 */
public class UserPresent {
}
