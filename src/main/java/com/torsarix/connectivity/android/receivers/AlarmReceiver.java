package com.torsarix.connectivity.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsarix.connectivity.android.util.log.FonLog;

/**
 * Fires repeating alarms and forwards each one, with its extra data, to NetworkIntentService.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "ALARM";
    private static final Class LOG_CLASS = AlarmReceiver.class;

    public static final String ACTION_ALARM = "com.torsarix.connectivity.android.receivers.AlarmReceiver";
    private static final String EXTRA_DATA = "EXTRA_DATA";

    //alarm ids for cancelling
    private static int countId = -1;

    /**
     * @param context the class context
     * @param intent intent
     * */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only our own action is handled; any other broadcast reaching this receiver is ignored.
        if (ACTION_ALARM.equals(intent.getAction())) {// our alarm
            FonLog.printInform(LOG_CLASS, LOG_TAG, "Alarm receiver");
            // If the intent carries no extra data, null is forwarded.
            NetworkIntentService.startAlarm(context, intent.getStringExtra(EXTRA_DATA));
        }
    }

    /**
     * Method to start a new Alarm receiver
     *
     * @param context context
     * @param step the time between alarms
     * @param extraData the extra data
     * */
    public static int startAlarm(Context context, long step, String extraData) {

        //we create a AlarmManager instance
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        //we create the intent for the alarmManager
        Intent intent = new Intent(ACTION_ALARM);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_DATA, extraData);

        //we generate a new id to cancel it later
        countId ++;

        //PendingIntent for the alarmManager in order to call onReceive method
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, countId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The first trigger is now, so the alarm fires right away and then every step
        // milliseconds. RTC does not wake a sleeping device.
        alarmManager.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis(),
                step,
                pendingIntent);
        // The returned request code is the only handle; cancelling needs a PendingIntent rebuilt
        // with this code and an equal intent.
        return countId;
    }

    /**
     * Same as startAlarm, but returns the PendingIntent, which can be passed straight to
     * stopAlarm.
     */
    public static PendingIntent startAlarmPending(Context context, long step, String extraData) {

        //we create a AlarmManager instance
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        //we create the intent for the alarmManager
        Intent intent = new Intent(ACTION_ALARM);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_DATA, extraData);

        //we generate a new id to cancel it later
        countId ++;

        //PendingIntent for the alarmManager in order to call onReceive method
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, countId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis(),
                step,
                pendingIntent);
        return pendingIntent;
    }

    /**
     * Method to stop a new Alarm receiver
     *
     * @param context context
     * @param pendingIntent alarm PendingIntent
     * */
    public static void stopAlarm(Context context, PendingIntent pendingIntent) {
        //we create a AlarmManager instance
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
