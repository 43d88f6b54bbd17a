/*
 * Runs as a foreground service with an ongoing, minimal-importance notification. On its start
 * action it initializes the connectivity library and registers one network state subscriber.
 * onStartCommand() calls startForeground() on every start, then subscribes only while the field is
 * empty. onDestroy() unregisters the subscriber and clears the field, so a later start subscribes
 * again; START_STICKY asks the system to restart the service after it is killed.
 */
package com.torsarix.wifi.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torsarix.connectivity.android.component.AndroidConnectivityAPI;
import com.torsarix.wifi.R;
import com.torsarix.wifi.job.NetworkSubscriber;
import com.torsarix.wifi.util.DLog;

/**
 * Android 8 and later: the foreground service that keeps the app hearing of Wi-Fi connections. It
 * starts the connectivity library and holds the network state subscriber, which starts the hotspot
 * login on each connection and disconnection.
 */
public class FonWifiManagementService extends Service {

	private static final String TAG = FonWifiManagementService.class.getSimpleName();
	public static final String ACTION_START_SERVICE = "com.torsarix.wifi.services.START_SERVICE";
	private static final String CHANNEL_ID = "com.torsarix.wifi.service";
	/**
	 * Kept apart from the hotspot notices' ids 1 to 3, so neither replaces the other.
	 */
	private static final int NOTIFICATION_ID = 100;

	/** Held here, as the library keeps its subscribers only weakly. */
	private NetworkSubscriber networkSubscriber;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start and before the action check, because on Android 8 and later a
		// service started in the foreground must call this promptly.
		startForeground(NOTIFICATION_ID, buildNotification());
		// A sticky restart delivers a null intent; the field check stops a repeated start action
		// from registering a second subscriber.
		if (intent != null && ACTION_START_SERVICE.equals(intent.getAction()) && networkSubscriber == null) {
			DLog.i(TAG, "Starting the network state subscription");
			AndroidConnectivityAPI.initialize(getApplication(), "http://connectivity-check.example/get204");
			networkSubscriber = new NetworkSubscriber(this);
			AndroidConnectivityAPI.addNetworkStateSubscriber(networkSubscriber);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregistering stops callbacks to a subscriber whose service is gone; clearing the field
		// lets a later start subscribe again.
		if (networkSubscriber != null) {
			AndroidConnectivityAPI.removeNetworkStateSubscriber(networkSubscriber);
			networkSubscriber = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Notification buildNotification() {
		// The channel exists only from Android 8; minimal importance keeps the ongoing
		// notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.service_channel),
					NotificationManager.IMPORTANCE_MIN);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// setOngoing keeps the user from swiping the notification away while the service runs.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.service_running))
				.setOngoing(true)
				.build();
	}
}
