/*
 * Decides, for each handled intent, whether to join a nearby router network, and joins it through
 * ConnectivityUtils.connectToRouter. The checks run in a fixed order and the first one that fails
 * ends the intent: OS version, stored credentials, paused status, an existing connection, an
 * available preferred network, and finally a router SSID from getFonNetworkSSID. A force flag,
 * taken from the intent extra or the stored FORCE_OVER_PREFERRED_NETWORK preference, skips the
 * connection, preferred-network and locked-BSSID checks. The preference is cleared just before
 * connecting.
 */
package com.torsarix.wifi.connectivity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torsarix.connectivity.android.util.api.DeviceUtils;
import com.torsarix.wifi.AppSingleton;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.Utils;

public abstract class RouterConnectService extends IntentService {
	
	private static final String TAG = RouterConnectService.class.getCanonicalName();
	public static final String EXTRA_AUTOCONNECT = "EXTRA_AUTOCONNECT";
	public static final String FORCE_NEC = "FORCE_NEC";
	public static final String CALLER = "CALLER";

	public RouterConnectService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// On Marshmallow and later every intent is ignored, before any extra or preference is
		// read.
		if (DeviceUtils.isPostMarshmallow()) {
			Log.d(TAG, "ScanReceived - Android version is equals or post Marshmallow, do nothing.");
			return;
		}

		// Either source can force the connection; the stored preference stays set until a
		// connection attempt clears it below.
		boolean forceOverNEC = intent.getBooleanExtra(FORCE_NEC, false) ||
				Utils.getBooleanPreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);

		final boolean autoConnect = intent.getBooleanExtra(EXTRA_AUTOCONNECT, false);
		final boolean autoConnectConfig = FONPreferences.isAutoConnectEnabled(this);
		final boolean configured = FONPreferences.areCredentialsConfigured(this);
		
		DLog.d(TAG, "Credentials configured: " + configured);

		if (!configured) {
			return;
		}

		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		final AppSingleton appSingleton;

		DLog.d(TAG, "force connect to FON: " + forceOverNEC);

		if (FONStatus.isPaused(this)) {
			DLog.d(TAG, "FON PAUSED");
		} else {
			final ConnectivityUtils connectivityUtils = new ConnectivityUtils(getApplicationContext());

			DLog.d(TAG, "Check if already connected");
			if (forceOverNEC || !ConnectivityUtils.isAlreadyConnected(this)) {
				DLog.d(TAG, "Check if any saved network available");

				if (forceOverNEC || !connectivityUtils.isAnyPreferedNetworkAvailable(wifiManager)) {
					final String[] fonNetwork = connectivityUtils.getFonNetworkSSID(this);
					DLog.d(TAG, "Check if fon network available");

					// fonNetwork[0] is the network to join. fonNetwork[1] is read only for the locked-BSSID
					// check.
					if (fonNetwork != null && fonNetwork[0] != null) {
						DLog.d(TAG, "FON SSID available: " + fonNetwork[0]);

						final String ssid = fonNetwork[0];
						FONStatus.setFONAvailable(this, true);

						FONStatus.fonAvailable(this);

						DLog.d(TAG, "Check if (force || autoConnect || autoConnectConfig) = (" + forceOverNEC + " || " + autoConnect + " || " + autoConnectConfig + ")");
						// Any one of the three flags lets the connection go ahead; when all are
						// false, the router's availability is still recorded but nothing is
						// joined.
						if (forceOverNEC || autoConnect || autoConnectConfig) {
							// The locked-BSSID check applies only when the stored auto-connect
							// setting allows the connection without force. For example, force
							// false, extra true and setting false skips the check and connects
							// directly.
							if (!forceOverNEC && autoConnectConfig) {
								DLog.d(TAG, "Check if is locked BSSID: " + fonNetwork[1]);
								appSingleton = AppSingleton.getInstance((FonApp)getApplication());
								if (appSingleton.isLockedBSSID(fonNetwork[1])) {
									DLog.d(TAG, "AUTOCONNECT TO FON WIFI: LOCKED BSSID " + fonNetwork[1]);
									return;
								}
							}
							// Cleared before the attempt so that a stored force applies to one
							// connection only.
							Utils.savePreference(this, "FORCE_OVER_PREFERRED_NETWORK", false);
							DLog.d(TAG, "AUTOCONNECT TO FON WIFI " + ssid);
							ConnectivityUtils.connectToRouter(this, ssid);
						} else {
							DLog.d(TAG, "Force and auto connect are disabled");
						}
					} else {
						DLog.d(TAG, "NOT FON WIFI AVAILABLE");
						FONStatus.setFONAvailable(this, false);
					}
				} else {
					DLog.d(TAG, "PREFERRED WIFI AVAILABLE");
				}
			} else {
				DLog.d(TAG, "ROUTER WIFI ALREADY CONNECTED");
			}
		}
	}
}
