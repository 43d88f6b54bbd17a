/*
 * Turns system network events into notifications for in-app subscribers. Receivers call the static
 * start methods, which pack the event into an explicit intent with one of the private actions and
 * start this service. onHandleIntent then runs on the IntentService worker thread, unpacks the
 * extras, and hands a model object to the matching subscriber manager of the ReceiversManager
 * taken from AndroidConnectivityDependencyGraph. From Android O on, the service is started as a
 * foreground service, so onCreate promotes it with a notification before any intent is handled.
 * While the ReceiversManager is null, each event is logged as an error and dropped.
 */
package com.torsarix.connectivity.android.receivers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.torsarix.connectivity.android.component.AndroidConnectivityDependencyGraph;
import com.torsarix.connectivity.android.model.AppNetworkInfo;
import com.torsarix.connectivity.android.model.AppSupplicantChange;
import com.torsarix.connectivity.android.receivers.model.Alarm;
import com.torsarix.connectivity.android.receivers.model.Connectivity;
import com.torsarix.connectivity.android.receivers.model.Scan;
import com.torsarix.connectivity.android.receivers.model.UserPresent;
import com.torsarix.connectivity.android.receivers.model.WifiState;
import com.torsarix.connectivity.android.util.log.FonLog;

/**
 * Intents are handled one at a time in arrival order, because IntentService queues them on a
 * single worker thread and stops the service once the queue is empty.
 */
public class NetworkIntentService extends IntentService {

    private static final String LOG_TAG = "NETWORK-SERVICE";
    private static final Class LOG_CLASS = NetworkIntentService.class;

    //Actions
    private static final String ACTION_CONNECTIVITY_CHANGE    = "ACTION_CONNECTIVITY_CHANGE";
    /**
     * These action names are private and travel only in explicit intents built by the start
     * methods, so they need not be unique across the system; onHandleIntent ignores any other
     * action.
     */
    private static final String ACTION_NETWORK_STATE          = "ACTION_NETWORK_STATE";
    private static final String ACTION_WIFI_STATE             = "ACTION_WIFI_STATE";
    private static final String ACTION_SCAN_RESULTS           = "ACTION_SCAN_RESULTS";
    private static final String ACTION_USER_PRESENT           = "ACTION_USER_PRESENT";
    private static final String ACTION_ALARM                  = "ACTION_ALARM";
    private static final String ACTION_SUPPLICANT_STATE_CHANGE = "ACTION_SUPPLICANT_STATE_CHANGE";

    //Parameters
    private static final String EXTRA_NETWORK_INFO = "EXTRA_NETWORK_INFO";
    private static final String EXTRA_WIFI_INFO = "EXTRA_WIFI_INFO";
    private static final String EXTRA_WIFI_STATE = "EXTRA_WIFI_STATE";
    private static final String EXTRA_ALARM_DATA = "EXTRA_ALARM_DATA";
    private static final String EXTRA_SUPPLICANT_STATE_CHANGE = "EXTRA_SUPPLICANT_STATE_CHANGE";
    private static final String EXTRA_SUPPLICANT_STATE_CHANGE_ERROR = "EXTRA_SUPPLICANT_STATE_CHANGE_ERROR";

    public NetworkIntentService() {
        // The name given to IntentService labels its worker thread.
        super("NetworkStateIntentService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // On O and later, startService below goes through startForegroundService, which requires
        // the service to call startForeground soon after it starts or the system treats the start
        // as failed; doing it in onCreate covers every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startCustomForeground();
        } else {
            // Notification channels do not exist below O, so an empty Notification is enough; the
            // id 1 matches the O path.
            startForeground(1,new Notification());
        }
    }


    /**
     * The channel must be created before the builder below posts to its id; creating it again on a
     * later onCreate keeps the existing channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startCustomForeground(){

        String NOTIFICATION_CHANNEL_ID = "com.torsarix.connectivity";
        String channelName = "Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("App is running in background")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // The id must be non-zero for startForeground; 1 is used on both version paths.
        startForeground(1, notification);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService may pass a null intent, for example when the service is restarted, and
        // then nothing is notified.
        if (intent == null) return;
        final String action = intent.getAction();

        // Each branch reads its extras, fetches the ReceiversManager, and returns early with an
        // error log if it is null; the logged message points to the initialize method of
        // AndroidConnectivityAPI, and the event is not retried.
        if (ACTION_CONNECTIVITY_CHANGE.equals(action)) {
            ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
            if (receiversManager == null) {
                FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
                return;
            }
            receiversManager.getConnectivityChangeSubscriberManager().notifySubscribers(new Connectivity());

        } else if (ACTION_NETWORK_STATE.equals(action)) {

            // This value is null if the intent carried no such extra, and it is passed to
            // AppNetworkInfo.from as is.
            final NetworkInfo networkInfo = intent.getParcelableExtra(EXTRA_NETWORK_INFO);
            ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
            if (receiversManager == null) {
                FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
                return;
            }
            receiversManager.getNetworkStateSubscriberManager().notifySubscribers(AppNetworkInfo.from(networkInfo));

        } else if (ACTION_WIFI_STATE.equals(action)) {

            // -1 is only the fallback for a missing extra; startWifiState always sets it, so the
            // caller's raw int normally arrives here.
            final int wifiState = intent.getIntExtra(EXTRA_WIFI_STATE, -1);
            ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
            if (receiversManager == null) {
                FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
                return;
            }
            receiversManager.getWifiStateSubscriberManager().notifySubscribers(WifiState.getWifiState(wifiState));

        } else if (ACTION_SCAN_RESULTS.equals(action)) {

            ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
            if (receiversManager == null) {
                FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
                return;
            }
            receiversManager.getNetworkScanSubscriberManager().notifySubscribers(new Scan());

        } else if (ACTION_USER_PRESENT.equals(action)) {

            ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
            if (receiversManager == null) {
                FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
                return;
            }
            receiversManager.getUserPresentSubscriberManager().notifySubscribers(new UserPresent());

        } else if (ACTION_ALARM.equals(action)) {

            // This value is null when startAlarm was given null extraData, and it is passed to the
            // Alarm constructor as is.
            String alarmExtraData = intent.getStringExtra(EXTRA_ALARM_DATA);
            ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
            if (receiversManager == null) {
                FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
                return;
            }
            receiversManager.getAlarmSubscriberManager().notifySubscribers(new Alarm(alarmExtraData));

        } else if (ACTION_SUPPLICANT_STATE_CHANGE.equals(action)) {

            // Whether the error extra is present, not its value, decides the branch. Only the int
            // overload of startSupplicantStateChange sets it.
            if (intent.hasExtra(EXTRA_SUPPLICANT_STATE_CHANGE_ERROR)) {
                // -1 is only a fallback, since hasExtra above has confirmed the extra was set.
                int wifiError = intent.getIntExtra(EXTRA_SUPPLICANT_STATE_CHANGE_ERROR, -1);
                ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
                if (receiversManager == null) {
                    FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
                    return;
                }
                // No supplicant state exists on this path, so null is passed with the error flag
                // true and the caller's error code.
                receiversManager.getWifiSupplicantStateChangeReceiverSubscriberManager().notifySubscribers(new AppSupplicantChange(null, true, wifiError));

            } else {
                // The state is read back as a Parcelable, matching the cast used when
                // startSupplicantStateChange stored it.
                SupplicantState wifiSupplicantState = intent.getParcelableExtra(EXTRA_SUPPLICANT_STATE_CHANGE);
                ReceiversManager receiversManager = AndroidConnectivityDependencyGraph.getReceiversManager();
                if (receiversManager == null) {
                    FonLog.printError(LOG_CLASS, LOG_TAG, "The method initialize in AndroidConnectivityAPI has not been called");
                    return;
                }
                // On the normal path the state is passed with the error flag false and -1 as the
                // error code.
                receiversManager.getWifiSupplicantStateChangeReceiverSubscriberManager().notifySubscribers(new AppSupplicantChange(wifiSupplicantState, false, -1));
            }
        }
    }

    /**
     * Each start method builds an explicit intent for this class, so only this service receives
     * it, and sends it through startService below.
     */
    public static void startConnectivityChange(Context context) {
        Intent networkMonitorIntent = new Intent(context, NetworkIntentService.class);
        networkMonitorIntent.setAction(ACTION_CONNECTIVITY_CHANGE);
        startService(context, networkMonitorIntent);
    }

    /**
     * networkInfo reaches subscribers only after AppNetworkInfo.from converts it on the worker
     * thread.
     */
    public static void startNetworkState(Context context, NetworkInfo networkInfo, WifiInfo wifiInfo) {
        Intent networkMonitorIntent = new Intent(context, NetworkIntentService.class);
        networkMonitorIntent.setAction(ACTION_NETWORK_STATE);

        networkMonitorIntent.putExtra(EXTRA_NETWORK_INFO, networkInfo);
        networkMonitorIntent.putExtra(EXTRA_WIFI_INFO, wifiInfo);
        startService(context, networkMonitorIntent);
    }

    /**
     * The raw int is passed through unchanged and turned into a WifiState by getWifiState only
     * when the intent is handled.
     */
    public static void startWifiState(Context context, int wifiState) {
        Intent networkMonitorIntent = new Intent(context, NetworkIntentService.class);
        networkMonitorIntent.setAction(ACTION_WIFI_STATE);

        networkMonitorIntent.putExtra(EXTRA_WIFI_STATE, wifiState);
        startService(context, networkMonitorIntent);
    }

    public static void startScanResults(Context context) {
        Intent networkMonitorIntent = new Intent(context, NetworkIntentService.class);
        networkMonitorIntent.setAction(ACTION_SCAN_RESULTS);
        startService(context, networkMonitorIntent);
    }

    public static void startUserPresent(Context context) {
        Intent networkMonitorIntent = new Intent(context, NetworkIntentService.class);
        networkMonitorIntent.setAction(ACTION_USER_PRESENT);
        startService(context, networkMonitorIntent);
    }

    /**
     * The two overloads share one action; onHandleIntent tells them apart by which extra is
     * present.
     */
    public static void startSupplicantStateChange(Context context, SupplicantState wifiSupplicantState) {
        Intent networkMonitorIntent = new Intent(context, NetworkIntentService.class);
        networkMonitorIntent.setAction(ACTION_SUPPLICANT_STATE_CHANGE);
        // SupplicantState is an enum, so it is both Parcelable and Serializable; the cast picks
        // the Parcelable putExtra overload, which the call would otherwise leave ambiguous, and
        // matches getParcelableExtra on the reading side.
        networkMonitorIntent.putExtra(EXTRA_SUPPLICANT_STATE_CHANGE, (Parcelable) wifiSupplicantState);
        startService(context, networkMonitorIntent);
    }

    /**
     * Only the error extra is stored, so onHandleIntent takes its error path.
     */
    public static void startSupplicantStateChange(Context context, int error) {
        Intent networkMonitorIntent = new Intent(context, NetworkIntentService.class);
        networkMonitorIntent.setAction(ACTION_SUPPLICANT_STATE_CHANGE);
        networkMonitorIntent.putExtra(EXTRA_SUPPLICANT_STATE_CHANGE_ERROR, error);
        startService(context, networkMonitorIntent);
    }

    /**
     * AlarmReceiver.onReceive calls this with the string it read from its alarm intent.
     */
    public static void startAlarm(Context context, String extraData) {
        Intent networkMonitorIntent = new Intent(context, NetworkIntentService.class);
        networkMonitorIntent.setAction(ACTION_ALARM);
        networkMonitorIntent.putExtra(EXTRA_ALARM_DATA, extraData);
        startService(context, networkMonitorIntent);
    }


    /**
     * From O on, background apps may not use startService, so startForegroundService is used and
     * onCreate then calls startForeground; older versions use the plain call.
     */
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
