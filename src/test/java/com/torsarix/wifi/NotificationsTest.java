/*
 * Posts each kind of notification through FONStatus or FONNotificationManager, then acts like the
 * user. tap reads the intent saved in a PendingIntent and runs NotificationHandlerService with it.
 * Each test then checks the activities or services started, the blacklist, the status, and whether
 * the notification was removed.
 */
package com.torsarix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.syvezo.fon.NotificationHandlerService;
import com.syvezo.fon.RouterConnectService;
import com.torsarix.wifi.blacklist.FonBlackListManager;
import com.torsarix.wifi.notification.FONNotificationManager;
import com.torsarix.wifi.util.IntentActionsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B4: the notifications and what their taps and buttons do. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTest {

    private Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The user taps it: the notification service handles the intent. */
    private void tap(PendingIntent pendingIntent) {
        // The saved intent must target NotificationHandlerService; running that service with it
        // reproduces what the tap would start.
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        assertEquals(NotificationHandlerService.class.getName(), intent.getComponent().getClassName());
        runService(NotificationHandlerService.class, intent);
    }

    private Intent nextActivity() {
        return shadowOf((Application) context).getNextStartedActivity();
    }

    /**
     * Error 905 on a joined network posts notification 2. Its first action must blacklist only
     * that SSID and BSSID pair, while another BSSID stays allowed; it must also set the status to
     * disconnected and remove the notification.
     */
    @Test
    public void dismissingAnErrorBlacklistsTheNetwork() {
        FONStatus.connectToFon(context, "FON_ZON_FREE_INTERNET", BSSID);
        FONStatus.error(context, 905, "FON_ZON_FREE_INTERNET", BSSID);

        tap(notification(2).actions[0].actionIntent);

        assertTrue(FonBlackListManager.isBlackListed(context, "FON_ZON_FREE_INTERNET", BSSID));
        assertFalse(FonBlackListManager.isBlackListed(context, "FON_ZON_FREE_INTERNET", "00:00:00:00:00:01"));
        assertEquals(FONStatus.DISCONNECTED, FONStatus.getStatus(context));
        assertNull(notification(2));
    }

    /**
     * Each error notification's content intent opens a screen. Invalid credentials open the
     * account action with EXTRA_ERROR 902, and no credit opens the map action with
     * NOT_ENOUGH_CREDIT_EXTRA, which must resolve through the manifest to MapActivity.
     */
    @Test
    public void handlingAnErrorOpensItsScreen() {
        FONNotificationManager.notifyFONInvalidCredentials(context);
        tap(notification(2).contentIntent);
        Intent account = nextActivity();
        assertEquals(IntentActionsFactory.getAccountActivityAction(), account.getAction());
        assertEquals(902, account.getIntExtra("EXTRA_ERROR", 0));

        FONNotificationManager.notifyFONNotEnoughCredit(context);
        tap(notification(3).contentIntent);
        Intent map = nextActivity();
        assertEquals(IntentActionsFactory.getFonMapActivityAction(), map.getAction());
        assertTrue(map.getBooleanExtra("NOT_ENOUGH_CREDIT_EXTRA", false));
        assertEquals("com.syvezo.fon.MapActivity",
                context.getPackageManager().resolveActivity(map, 0).activityInfo.name);
    }

    /**
     * On the logged-in notification, tapping the body opens an ACTION_VIEW activity, and its first
     * action pauses FON and removes the notification.
     */
    @Test
    public void loggedInNotificationOpensTheBrowserAndPauses() {
        FONStatus.logIn(context, "FON_ZON_FREE_INTERNET");

        tap(notification(1).contentIntent);
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());

        tap(notification(1).actions[0].actionIntent);
        assertTrue(FONStatus.isPaused(context));
        assertNull(notification(1));
    }

    @Test
    public void availableNotificationConnects() {
        FONStatus.fonAvailable(context);

        tap(notification(1).actions[0].actionIntent);

        // The available notification's action must start the router connect service with
        // EXTRA_AUTOCONNECT set to true.
        assertTrue(nextStartedService(RouterConnectService.class).getBooleanExtra("EXTRA_AUTOCONNECT", false));
    }
}
