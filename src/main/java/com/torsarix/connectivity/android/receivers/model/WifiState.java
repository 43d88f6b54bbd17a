/*
 * Maps integer state codes to WiFi states; getWifiState checks each constant in turn and returns
 * the one whose code matches.
 */
package com.torsarix.connectivity.android.receivers.model;

/**
 * WiFi supported states.
 */
public enum WifiState {

  WIFI_STATE_DISABLING(0),
  WIFI_STATE_DISABLED(1),
  WIFI_STATE_ENABLING(2),
  WIFI_STATE_ENABLED(3),
  WIFI_STATE_UNKNOWN(4);

  private int value;

  WifiState(int value) {
    this.value = value;
  }

  public static WifiState getWifiState(int value) {
    for (WifiState wifiState : WifiState.values()) {
      if (wifiState.value == value) {
        return wifiState;
      }
    }

    // Codes with no match, such as -1 or 7, fall back to the unknown state.
    return WIFI_STATE_UNKNOWN;
  }
}
