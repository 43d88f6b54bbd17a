/*
 * Turns notification button presses into actions. Each intent carries an action string in the
 * EXTRA_ACTION extra, and onHandleIntent routes it to one private handler. The handler starts a
 * service or activity, changes the connection status or blacklist, and, in most cases, clears the
 * app's notifications. Handlers run one at a time on the IntentService worker thread, so they may
 * block without stalling the UI.
 */
package com.torsarix.wifi.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.blacklist.FonBlackListManager;
import com.torsarix.wifi.connectivity.RouterConnectService;
import com.torsarix.wifi.util.IntentActionsFactory;

import java.util.List;

public abstract class NotificationHandlerService extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String TAG = NotificationHandlerService.class.getCanonicalName();
    /**
     * Key of the string extra that selects the handler; the intent's own action is not consulted.
     */
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String ACTION_CONNECT_TO_FON_ROUTER = "com.torsarix.wifi.notification.ACTION_CONNECT_TO_FON_ROUTER";
    public static final String ACTION_DISMISS_ERROR = "com.torsarix.wifi.notification.ACTION_DISMISS_ERROR";
    public static final String ACTION_PAUSE_FON_SERVICE = "com.torsarix.wifi.notification.ACTION_PAUSE_FON_SERVICE";
    public static final String ACTION_HANDLE_ERROR = "com.torsarix.wifi.notification.ACTION_HANDLE_ERROR";
    public static final String ACTION_OPEN_BROWSER = "com.torsarix.wifi.notification.ACTION_OPEN_BROWSER";
    public static final String EXTRA_ERROR = "EXTRA_ERROR";
    public static final String EXTRA_SSID = "SSID";
    public static final String EXTRA_BSSID = "BSSID";

    public NotificationHandlerService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An absent or unrecognized value matches none of the branches, so the intent is ignored.
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (ACTION_DISMISS_ERROR.equals(action)) {
            dismissError(intent.getStringExtra(EXTRA_SSID), intent.getStringExtra(EXTRA_BSSID));
        } else if (ACTION_PAUSE_FON_SERVICE.equals(action)) {
            pause();
        } else if (ACTION_HANDLE_ERROR.equals(action)) {
            // A missing error extra falls back to WISPR_UNKNOWN_ERROR, which is then routed by
            // whichever switch case matches its value.
            handleError(intent.getIntExtra(EXTRA_ERROR, ConnectionManager.WISPR_UNKNOWN_ERROR));
        } else if (ACTION_OPEN_BROWSER.equals(action)) {
            connectToBrowser();
        } else if (ACTION_CONNECT_TO_FON_ROUTER.equals(action)) {
            connectToFonRouter();
        }
    }

    private void connectToFonRouter() {
        Intent autoConnectServiceIntent = IntentActionsFactory.getIntentRouterConnectServiceAction(this);
        // Asks the router connect service to connect on its own; notifications are then cleared
        // because the prompt has been acted on.
        autoConnectServiceIntent.putExtra(RouterConnectService.EXTRA_AUTOCONNECT, true);
        startService(autoConnectServiceIntent);
        FONNotificationManager.clearNotifications(this);
    }

    private void connectToBrowser() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed because the activity is started from a service context rather than an
        // activity.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Targets the stock browser activity by explicit class name; queryIntentActivities returns
        // an empty list when that activity is not installed.
        browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(browserIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // Falls back to a generic VIEW intent for a web address so any installed browser can
        // answer; the launcher category is not carried over.
        if (list.isEmpty()) {
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Unlike the other handlers, this one leaves the notifications in place.
        startActivity(browserIntent);
    }

    private void handleError(int error) {
        // Only the map branch sets this, so those errors keep the connection status while every
        // other code marks it disconnected.
        boolean goToMap = false;
        Intent intent;
        switch (error) {
            // errors that send the user to the map
            case 901:
            case 923:
            case 924: {
                goToMap = true;
                intent = new Intent(IntentActionsFactory.getFonMapActivityAction());
                intent.putExtra("NOT_ENOUGH_CREDIT_EXTRA", true);
                break;
            }
            // errors that are shown on the account screen
            case 100:
            case 10001:
            case 902:
            case 903:
            case 905:
            case 906:
            case 907:
            case 908:
            case 909:
            case 911:
            case 912: {
                intent = new Intent(IntentActionsFactory.getAccountActivityAction());
                // Passes the code with a flag so the account screen displays it; the default
                // branch opens the same screen with neither extra.
                intent.putExtra("EXTRA_ERROR", error);
                intent.putExtra("EXTRA_SHOW_ERROR", true);
                break;
            }
            default: {
                intent = new Intent(IntentActionsFactory.getAccountActivityAction());
                break;
            }
        }
        // Every branch assigns intent, so it is non-null here; NEW_TASK is required for starting
        // an activity from a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (!goToMap) FONStatus.disconnected(this);
        FONNotificationManager.clearNotifications(this);
    }

    private void dismissError(String ssid, String bssid) {
        // Blacklists the network by SSID and BSSID before the status is marked disconnected.
        FonBlackListManager.addToBlackList(this, ssid, bssid);
        FONStatus.disconnected(this);
        FONNotificationManager.clearNotifications(this);
    }

    private void pause() {
        // Pauses the service, then clears the notification that offered the pause.
        FONStatus.pause(this);
        FONNotificationManager.clearNotifications(this);
    }
}
