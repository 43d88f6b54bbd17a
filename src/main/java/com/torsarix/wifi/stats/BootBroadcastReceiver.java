package com.torsarix.wifi.stats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * After the device starts, arms again the alarm of the periodic Internet check (alarms do not
 * outlive a restart).
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            setAlarm(context);
        }
    }

    /**
     * Arms the repeating alarm that sends the app's InternetCheckAlarmReceiver its broadcast; arming
     * it again replaces the one before.
     */
    public static void setAlarm(Context context) {
        Intent intent = IntentActionsFactory.getAppComponentIntent(context, "InternetCheckAlarmReceiver");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL,
                INTERVAL, pendingIntent);
    }
}
