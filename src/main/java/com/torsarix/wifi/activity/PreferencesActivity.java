package com.torsarix.wifi.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.torsarix.wifi.R;

/**
 * The settings screen ("my profile"): the settings that the app reads, automatic login at the hotspots
 * and following the Wi-Fi in the background.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
