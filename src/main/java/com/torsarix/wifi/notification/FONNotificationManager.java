/*
 * Builds and posts the hotspot service's notifications on one channel, and cancels them by id.
 * Each public notify method makes a builder with a title and text, attaches pending intents that
 * start the handler service with an action extra, and posts through notify(), which first creates
 * the channel on Android 8 and later. Error notices go through notifyError(), which also stores
 * their text under NOTIFICATION_ERROR before posting. Posting again under the same id replaces the
 * earlier notice, so a status notice replaces the previous status notice and an error notice
 * replaces the previous error notice.
 */
package com.torsarix.wifi.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.FONUtils;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.Utils;

/**
 * The notifications of the hotspot service. Their taps and buttons go to the app's
 * {@link NotificationHandlerService}. The text of an error notification is also kept in the
 * preference {@link #NOTIFICATION_ERROR}, which the map screen shows once when it next hears from the
 * connect service.
 */
public class FONNotificationManager {

    /**
     * Preference key under which notifyError() stores the text of the latest error notice,
     * overwriting any earlier one.
     */
    public static final String NOTIFICATION_ERROR = "NOTIFICATION_ERROR";

    private static final String CHANNEL_ID = "com.torsarix.wifi.hotspot";
    /**
     * Shared by the available and logged-in notices, so one replaces the other.
     */
    private static final int ID_STATUS = 1;
    /**
     * Shared by the invalid-credentials and login-error notices; the lack-of-credit notice has its
     * own id, so clearNotifications() leaves it in place.
     */
    private static final int ID_ERROR = 2;
    private static final int ID_NOT_ENOUGH_CREDIT = 3;

    /** A hotspot is in reach; its button connects to it. */
    public static void notifyFONAvailable(Context context) {
        // The tap and the button use the same action and request code 1, so both resolve to the
        // same pending intent.
        NotificationCompat.Builder builder = builder(context, context.getString(R.string.notif_fon_available),
                context.getString(R.string.notif_fon_available_message))
                .setContentIntent(action(context, NotificationHandlerService.ACTION_CONNECT_TO_FON_ROUTER, 1))
                .addAction(0, context.getString(R.string.notif_connect),
                        action(context, NotificationHandlerService.ACTION_CONNECT_TO_FON_ROUTER, 1));
        notify(context, ID_STATUS, builder);
    }

    /** Logged in to a hotspot; the tap opens the browser, the button pauses the service. */
    public static void notifyFONLoggedIn(Context context, String ssid) {
        // Request codes 2 and 3 keep the browser and pause intents apart: the handler intents
        // differ only in extras, which do not make pending intents distinct, and
        // FLAG_UPDATE_CURRENT would let one overwrite the other's extras.
        NotificationCompat.Builder builder = builder(context, context.getString(R.string.notif_logged_in),
                ssid)
                .setContentIntent(action(context, NotificationHandlerService.ACTION_OPEN_BROWSER, 2))
                .addAction(0, context.getString(R.string.notif_pause),
                        action(context, NotificationHandlerService.ACTION_PAUSE_FON_SERVICE, 3));
        notify(context, ID_STATUS, builder);
    }

    public static void notifyFONInvalidCredentials(Context context) {
        // A null dismiss intent means this notice has no button, only the tap.
        notifyError(context, ID_ERROR, ConnectionManager.WISPR_BAD_CREDENTIALS,
                context.getString(R.string.notif_invalid_credentials_message), null);
    }

    /**
     * A login error; the button blacklists that network for a while.
     */
    public static void notifyFONError(Context context, int error, String ssid, String bssid) {
        // The network's ssid and bssid travel on the dismiss intent, so the handler learns which
        // network the button refers to.
        Intent dismiss = handlerIntent(context, NotificationHandlerService.ACTION_DISMISS_ERROR)
                .putExtra(NotificationHandlerService.EXTRA_SSID, ssid)
                .putExtra(NotificationHandlerService.EXTRA_BSSID, bssid);
        // The text is looked up from the error code, and the dismiss intent uses request code 4,
        // apart from codes 1 to 3 above.
        notifyError(context, ID_ERROR, error, FONUtils.getConnectionError(context, error),
                PendingIntent.getService(context, 4, dismiss, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void notifyFONNotEnoughCredit(Context context) {
        // Uses ID_NOT_ENOUGH_CREDIT, which only clearNecNotifications() cancels.
        notifyError(context, ID_NOT_ENOUGH_CREDIT, ConnectionManager.WISPR_NOT_ENOUGH_CREDIT,
                context.getString(R.string.notif_not_enough_credit_message), null);
    }

    /** Clears the status and error notifications. */
    public static void clearNotifications(Context context) {
        // The lack-of-credit notice is left in place here.
        manager(context).cancel(ID_STATUS);
        manager(context).cancel(ID_ERROR);
    }

    public static void clearStatusNotification(Context context) {
        manager(context).cancel(ID_STATUS);
    }

    public static void clearNecNotifications(Context context) {
        manager(context).cancel(ID_NOT_ENOUGH_CREDIT);
    }

    /**
     * The tap handles the error: the map for a lack of credit, else the account screen.
     */
    private static void notifyError(Context context, int id, int error, String message, PendingIntent dismiss) {
        // The error code goes with the intent, so the handler can choose its screen from the code.
        Intent handle = handlerIntent(context, NotificationHandlerService.ACTION_HANDLE_ERROR)
                .putExtra(NotificationHandlerService.EXTRA_ERROR, error);
        // Request code 10 + id gives 12 for ID_ERROR and 13 for ID_NOT_ENOUGH_CREDIT, so the two
        // error taps never overwrite each other or the codes 1 to 4.
        NotificationCompat.Builder builder = builder(context, context.getString(R.string.notif_error_title), message)
                .setContentIntent(PendingIntent.getService(context, 10 + id, handle, PendingIntent.FLAG_UPDATE_CURRENT));
        if (dismiss != null) {
            builder.addAction(0, context.getString(R.string.notif_dismiss), dismiss);
        }
        // The text is saved before posting, so the preference holds it even if the user clears the
        // notice.
        Utils.savePreference(context, NOTIFICATION_ERROR, message);
        notify(context, id, builder);
    }

    private static Intent handlerIntent(Context context, String action) {
        // The handler's action is sent as an extra rather than as the intent action, which is why
        // the pending intents need distinct request codes.
        return IntentActionsFactory.getAppComponentIntent(context, "NotificationHandlerService")
                .putExtra(NotificationHandlerService.EXTRA_ACTION, action);
    }

    private static PendingIntent action(Context context, String action, int requestCode) {
        return PendingIntent.getService(context, requestCode, handlerIntent(context, action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static NotificationCompat.Builder builder(Context context, String title, String text) {
        // setAutoCancel removes the notice when it is tapped.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = manager(context);
        // Channels exist only from Android 8; creating an existing channel again does not
        // duplicate it, so doing this on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Posting with an id already shown replaces that notice.
        manager.notify(id, builder.build());
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
