/*
 * Shows data usage split into Wi-Fi and mobile as two weighted bars, for either all recorded
 * traffic or the traffic since a stored baseline. onResume reads the TrafficStats counters, adds
 * offsets kept in preferences, derives Wi-Fi as total minus mobile, and subtracts the
 * "...BeforeRestart" baselines to get the period figures. doAll and doMonth switch the tab look
 * and hand one set of figures to setValues, which sizes the bars. Baselines are written by
 * restartCountersAtFirstExecution, and by restartIfSomethingWrong when an all-time figure comes
 * out negative.
 */
package com.torsarix.wifi.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.Utils;

public class StatsActivity extends FonActivity {
	private final static String TAG = StatsActivity.class.getCanonicalName();
	private boolean largeScreen = false;
	private TextView statsWifi;
	private TextView statsMobile;
	private TextView statsWifiText;
	private TextView statsMobileText;
	private TextView all;
	private TextView month;
	/**
	 * All-time byte counts, filled in onResume; the tab handlers read them, so they show the
	 * figures from the last resume.
	 */
	private long wifiTraffic;
	private long mobileTraffic;
	private long totalTraffic;
	/**
	 * Byte counts since the stored baselines, also filled in onResume.
	 */
	private long mobileMonthlyTraffic;
	private long wifiMonthlyTraffic;
	private long totalMonthlyTraffic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (largeScreen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.stats);
		headerLayout = (ViewGroup) findViewById(R.id.header_layout);
		headerText = (TextView) headerLayout.findViewById(R.id.header_title);
		headerText.setText(R.string.usage_stats);
		statsWifi = (TextView) findViewById(R.id.stats_wifi);
		statsMobile = (TextView) findViewById(R.id.stats_mobile);
		
		statsMobileText = (TextView) findViewById(R.id.stats_mobile_text);
		statsWifiText = (TextView) findViewById(R.id.stats_wifi_text);
		
		all = (TextView) findViewById(R.id.stats_all);
		month = (TextView) findViewById(R.id.stats_month);
	}

	@Override
	public void onStart() {
		super.onStart();
		FonApp.getFonAnalytics().track("StatsActivity started");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Start tutor service
		startService(IntentActionsFactory.getIntentTutorServiceAction(this));

		DLog.d(TAG, "TrafficStats.getTotalRxBytes()     = " + TrafficStats.getTotalRxBytes());
		DLog.d(TAG, "TrafficStats.getTotalTxBytes()     = " + TrafficStats.getTotalTxBytes());
		DLog.d(TAG, "TrafficStats.getTotalRx+TxBytes()  = " + (TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()));
		DLog.d(TAG, "TrafficStats.getMobileRxBytes()    = " + TrafficStats.getMobileRxBytes());
		DLog.d(TAG, "TrafficStats.getMobileTxBytes()    = " + TrafficStats.getMobileTxBytes());
		DLog.d(TAG, "TrafficStats.getMobileRx+TxBytes() = " + (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()));

		// Current counters plus the traffic stored before the last reboot
		totalTraffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() + Utils.getLongPreference(getApplicationContext(), "totalTraffic", 0);
		mobileTraffic = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes() + Utils.getLongPreference(getApplicationContext(), "mobileTraffic", 0);
		// Wi-Fi is not read directly: with total 6000 and mobile 2500 bytes it comes out as 3500.
		wifiTraffic = totalTraffic - mobileTraffic;

		// Period value is the all-time value minus the stored baseline; all-time 6000 against a
		// baseline of 4000 gives 2000.
		totalMonthlyTraffic = totalTraffic - Utils.getLongPreference(getApplicationContext(), "totalTrafficBeforeRestart", 0);
		mobileMonthlyTraffic = mobileTraffic - Utils.getLongPreference(getApplicationContext(), "mobileTrafficBeforeRestart", 0);
		wifiMonthlyTraffic = totalMonthlyTraffic - mobileMonthlyTraffic;

		// The period tab is the one shown on each resume; the tab view itself is passed as the
		// click argument.
		doMonth(month);
		// Runs after doMonth so a reset can redraw the period tab with zeros.
		restartIfSomethingWrong();
	}

	/**
	 * The total is rebuilt from the clamped parts, so the two bar weights add up to 10 unless both
	 * parts are zero.
	 */
	private void setValues(long wifiUsage, long mobileUsage, long totalUsage) {
		DLog.d(TAG, "wifiTraffic   " + wifiUsage);
		DLog.d(TAG, "mobileTraffic " + mobileUsage);
		DLog.d(TAG, "totalTraffic  " + totalUsage);
		
		if ( wifiUsage < 0 ) {
			wifiUsage = 0;
		}
		if ( mobileUsage < 0 ) {
			mobileUsage = 0;
		}
		// With no traffic at all the divisor becomes 1, so both weights are 0 and no division by
		// zero occurs.
		if ( ( wifiUsage + mobileUsage ) == 0) {
			totalUsage = 1;
		} else {
			totalUsage = wifiUsage + mobileUsage;
		}
		
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statsWifi.getLayoutParams();
		// For 750 Wi-Fi and 250 mobile bytes the weights are 7.5 and 2.5.
		lp.weight = wifiUsage / (float) totalUsage * 10;
		DLog.d(TAG, "lp.weight " + lp.weight);
		statsWifi.setLayoutParams(lp);
		statsWifi.requestLayout();
		// A bar under weight 1 is too narrow for its label, so the size goes into the text view
		// beside it and the bar is left blank.
		if ( lp.weight < 1.0f) {		
			statsWifiText.setText(Utils.parseBytesToReadableValue(wifiUsage));
			statsWifi.setText("");
		} else {			
			statsWifi.setText(Utils.parseBytesToReadableValue(wifiUsage));
			statsWifiText.setText("");
		}
		
		lp = (LinearLayout.LayoutParams) statsMobile.getLayoutParams();
		// Unlike the Wi-Fi bar, no requestLayout call follows here.
		lp.weight = mobileUsage / (float) totalUsage * 10;
		statsMobile.setLayoutParams(lp);
		if ( lp.weight < 1.0f) {
			
			statsMobileText.setText(Utils.parseBytesToReadableValue(mobileUsage));
			statsMobile.setText("");
		} else {			
			statsMobile.setText(Utils.parseBytesToReadableValue(mobileUsage));
			statsMobileText.setText("");
		}
	}
	/**
	 * Stores the current all-time figures as baselines, so period figures computed later in
	 * onResume start from zero; also sets roamingTraffic to 0.
	 */
	public static void restartCountersAtFirstExecution(Context context) {
		long totalTraffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() + Utils.getLongPreference(context, "totalTraffic", 0);
		long mobileTraffic = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes() + Utils.getLongPreference(context, "mobileTraffic", 0);
		long wifiTraffic = totalTraffic - mobileTraffic;
		Utils.setLongPreference(context, "totalTrafficBeforeRestart", totalTraffic);
		Utils.setLongPreference(context, "mobileTrafficBeforeRestart", mobileTraffic);
		Utils.setLongPreference(context, "wifiTrafficBeforeRestart", wifiTraffic);
		Utils.setLongPreference(context, "roamingTraffic", 0);
	}
	
	/**
	 * Click handler for the all-time tab: darkens it, lightens the period tab and draws the
	 * all-time figures.
	 */
	public void doAll(View view) {
		all.setBackgroundResource(R.drawable.right_switch_dark);
		month.setBackgroundResource(R.drawable.left_switch_light);
		all.setTextColor(getResources().getColor(R.color.white));
		month.setTextColor(getResources().getColor(R.color.dark_gray));
		setValues(wifiTraffic, mobileTraffic, totalTraffic);
	}
	/**
	 * Click handler for the period tab, the mirror of doAll.
	 */
	public void doMonth(View view) {
		all.setBackgroundResource(R.drawable.right_switch_light);
		month.setBackgroundResource(R.drawable.left_switch_dark);
		all.setTextColor(getResources().getColor(R.color.dark_gray));
		month.setTextColor(getResources().getColor(R.color.white));
		setValues(wifiMonthlyTraffic, mobileMonthlyTraffic, totalMonthlyTraffic);
	}
	
	/**
	 * Drops the stored pre-reboot offsets and takes the live counters as the new baseline, so all
	 * values become non-negative again, and draws the month tab anew.
	 */
	private void restartIfSomethingWrong() {
		// A negative all-time figure means the stored offsets no longer fit the live counters.
		if ( totalTraffic < 0|| wifiTraffic < 0 || mobileTraffic < 0) {
			totalTraffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
			mobileTraffic = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
			wifiTraffic = totalTraffic - mobileTraffic;
			Utils.setLongPreference(getApplicationContext(), "mobileTraffic", 0);
			Utils.setLongPreference(getApplicationContext(), "mobileTrafficBeforeRestart", mobileTraffic);
			Utils.setLongPreference(getApplicationContext(), "totalTraffic", 0);
			Utils.setLongPreference(getApplicationContext(), "totalTrafficBeforeRestart", totalTraffic);
			Utils.setLongPreference(getApplicationContext(), "roamingTraffic", 0);	
			// The new baselines equal the counters, so the period starts again from zero.
			totalMonthlyTraffic = mobileMonthlyTraffic = wifiMonthlyTraffic = 0;
			doMonth(month);
			// Tells the user the figures were reset.
			errorDialog();
		}
	}
	
	/**
	 * The dialog cannot be cancelled by back or outside taps; only OK closes it.
	 */
	private void errorDialog() {
		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
		builder.setTitle(getString(R.string.stats_error_occurred));
		builder.setMessage(getString(R.string.stats_error_occurred_text))
				.setCancelable(false).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
												final int id) {
								dialog.cancel();
							}
						});
		builder.create().show();
	}
	
	/**
	 * True as soon as any running service has a class name containing "TutorService"; the first
	 * match is logged.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	if ( service.service.getClassName().indexOf("TutorService") > -1 ) {
	    		Log.w(TAG, "service:::   " + service.service.getClassName());
	    		return true;
	    	}	        
	    }
	    return false;
	}
}
