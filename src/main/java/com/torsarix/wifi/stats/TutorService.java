package com.torsarix.wifi.stats;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;

import com.torsarix.wifi.activity.StatsActivity;
import com.torsarix.wifi.util.Utils;

import java.util.Calendar;

/**
 * Keeps the traffic counters that the stats screens read. The device's own counters start again from
 * zero when it restarts; the preferences totalTraffic and mobileTraffic hold what was counted before
 * the last restart, so that the counters plus them give the traffic of all time. When a month begins,
 * the traffic of all time so far is stored as the month's start, which the stats screens subtract.
 */
public class TutorService extends IntentService {

    public static final String TOTAL_TRAFFIC = "totalTraffic";
    public static final String MOBILE_TRAFFIC = "mobileTraffic";
    public static final String ROAMING_TRAFFIC = "roamingTraffic";
    /** The device's counters when last seen. */
    private static final String LAST_TOTAL = "lastTotalTraffic";
    private static final String LAST_MOBILE = "lastMobileTraffic";
    /** The month of the stored month start, counted as year * 12 + month. */
    private static final String MONTH = "trafficMonth";

    public TutorService() {
        super(TutorService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        keepCounters(this);
    }

    /**
     * Counters below the ones last seen mean that the device restarted without the shutdown
     * broadcast: what was last seen is added to the stored traffic.
     */
    public static void keepCounters(Context context) {
        long total = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        long mobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        long lastTotal = Utils.getLongPreference(context, LAST_TOTAL, 0);
        long lastMobile = Utils.getLongPreference(context, LAST_MOBILE, 0);
        if (total < lastTotal || mobile < lastMobile) {
            add(context, TOTAL_TRAFFIC, lastTotal);
            add(context, MOBILE_TRAFFIC, lastMobile);
        }
        Utils.setLongPreference(context, LAST_TOTAL, total);
        Utils.setLongPreference(context, LAST_MOBILE, mobile);

        Calendar now = Calendar.getInstance();
        long month = now.get(Calendar.YEAR) * 12L + now.get(Calendar.MONTH);
        if (Utils.getLongPreference(context, MONTH, -1) != month) {
            StatsActivity.restartCountersAtFirstExecution(context);
            Utils.setLongPreference(context, MONTH, month);
        }
    }

    /**
     * Before the device shuts down: its counters go into the stored traffic.
     */
    static void storeCountersAtShutdown(Context context) {
        add(context, TOTAL_TRAFFIC, TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes());
        add(context, MOBILE_TRAFFIC, TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes());
        Utils.setLongPreference(context, LAST_TOTAL, 0);
        Utils.setLongPreference(context, LAST_MOBILE, 0);
    }

    static void add(Context context, String key, long bytes) {
        Utils.setLongPreference(context, key, Utils.getLongPreference(context, key, 0) + bytes);
    }
}
