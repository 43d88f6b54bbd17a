/*
 * Drives the app's start and account screens under Robolectric. Each test opens a screen by its
 * intent action, acts on it, and checks which activity the next started intent resolves to through
 * the manifest, plus what the app stored or the test server recorded. The helpers share one
 * pattern: an action is followed by running the main looper until something observable happens,
 * either a started intent or a new alert. Assertions about the next screen read the started
 * intent, so each one consumes it and a second read would see the following intent instead.
 */
package com.syvezo.fon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.wifi.AppTest;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.FONUtils;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

/** The start and account jobs S1, U1-U6, driven through the screens as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest extends AppTest {

    /** @return the class that the manifest resolves the screen's next started intent to. */
    private String nextScreen(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call reads the
        // next one; resolving it through the manifest turns an implicit action into the concrete
        // class name.
        return app.getPackageManager().resolveActivity(shadowOf(from).getNextStartedActivity(), 0).activityInfo.name;
    }

    private static CharSequence alertMessage() {
        // Reads the message of whichever alert was shown most recently, so it must be called right
        // after the click that should raise it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    private AccountActivity account(String user, String password) throws Exception {
        // Opens the account screen through its intent action and fills both fields; nothing is
        // submitted until a button is clicked.
        AccountActivity account = (AccountActivity) open(new Intent(IntentActionsFactory.getAccountActivityAction()));
        ((EditText) account.findViewById(R.id.edit_user)).setText(user);
        ((EditText) account.findViewById(R.id.edit_password)).setText(password);
        return account;
    }

    /** Clicks the view showing the text and lets the app run until an alert or another screen follows. */
    private static void click(final Activity activity, int text) throws Exception {
        // findViewsWithText matches the displayed text of the given string resource and only the
        // first match is clicked, so a screen with no such view fails here with an index error.
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // The alert shown before the click is kept so that an earlier alert, still the latest one,
        // does not count as the reaction to this click.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        views.get(0).performClick();
        // Since && binds tighter than ||, this waits for either a started intent or a new alert
        // that is not a progress dialog; a progress dialog only means the request is still
        // running.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    @Test
    public void s1_splashOpensTutorialWithoutCredentialsAndMapWithThem() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no stored credential, the splash finishes within one second of looper time and
        // starts the tutorial.
        Activity splash = open(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(splash.isFinishing());
        assertEquals(Tutorial.class.getName(), nextScreen(splash));

        // A stored credential switches the same launch intent to the map screen, whose class is
        // named here by string.
        storeCredential("alice@example.com", "secret");
        splash = open(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("com.syvezo.fon.MapActivity", nextScreen(splash));
    }

    @Test
    public void u4_tutorialLeadsToAccount() throws Exception {
        Activity tutorial = open(new Intent(IntentActionsFactory.getTutorialActivityAction()));
        // Continue on the tutorial both starts the account screen and finishes the tutorial.
        click(tutorial, R.string.label_continue);
        assertEquals(AccountActivity.class.getName(), nextScreen(tutorial));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void u1_logInStoresTheCredentialAndOpensTheMap() throws Exception {
        // The account must exist on the test server before logging in; a successful login finishes
        // the account screen and saves the username in the core configuration.
        server.accounts.add("alice@example.com", "secret");
        AccountActivity account = account("alice@example.com", "secret");
        click(account, R.string.label_log_in);
        assertEquals("com.syvezo.fon.MapActivity", nextScreen(account));
        assertTrue(account.isFinishing());
        assertEquals("alice@example.com", CoreLibrary.sharedInstance().loadConfiguration(app).getUsername());
    }

    @Test
    public void u1_wrongPasswordAndBlankFieldsAlert() throws Exception {
        server.accounts.add("alice@example.com", "secret");
        AccountActivity account = account("alice@example.com", "wrong");
        click(account, R.string.label_log_in);
        // A wrong password shows the invalid-credentials alert and leaves the save button enabled,
        // so the user can try again.
        assertEquals(app.getString(R.string.invalid_credentials), alertMessage());
        assertTrue(account.findViewById(R.id.save).isEnabled());

        ((EditText) account.findViewById(R.id.edit_password)).setText(" ");
        // A password of one space counts as blank and gives a different alert, and the screen
        // stays open.
        click(account, R.string.label_log_in);
        assertEquals(app.getString(R.string.blank_username_password), alertMessage());
        assertFalse(account.isFinishing());
    }

    @Test
    public void u1_accountShowsTheConnectionErrorHandedOver() throws Exception {
        Intent intent = new Intent(IntentActionsFactory.getAccountActivityAction());
        // An error code handed in through the extras is shown as soon as the screen opens, with
        // the same text the connection-error lookup gives for that code.
        open(intent.putExtra(AccountActivity.EXTRA_ERROR, 902).putExtra(AccountActivity.EXTRA_SHOW_ERROR, true));
        assertEquals(FONUtils.getConnectionError(app, 902), alertMessage());
    }

    @Test
    public void u2_signUpCreatesTheUserThenOpensTheMap() throws Exception {
        // Sign-up for a new user first shows a success alert. Only its positive button, after the
        // looper idles, opens the map, and by then the server holds the new account with its
        // password.
        AccountActivity account = account("bob@example.com", "pw");
        click(account, R.string.label_sign_up);
        assertEquals(app.getString(R.string.user_account_successfully_created), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.syvezo.fon.MapActivity", nextScreen(account));
        assertEquals("pw", server.accounts.get("bob@example.com").password);
        assertEquals("bob@example.com", CoreLibrary.sharedInstance().loadConfiguration(app).getUsername());
    }

    @Test
    public void u2_existingUserAndTooLongNameAlert() throws Exception {
        // Signing up a name the server already has raises the already-exists alert.
        server.accounts.add("alice@example.com", "secret");
        AccountActivity account = account("alice@example.com", "pw");
        click(account, R.string.label_sign_up);
        assertEquals(app.getString(R.string.user_already_exists), alertMessage());

        ((EditText) account.findViewById(R.id.edit_user)).setText(new String(new char[100]).replace('\0', 'a'));
        click(account, R.string.label_sign_up);
        assertEquals(app.getString(R.string.error_user_too_long), alertMessage());
    }

    @Test
    public void u3_joinOpensTheShopInTheBrowser() throws Exception {
        // Join needs no filled fields; it only starts a view intent for the shop address held by
        // the account screen.
        AccountActivity account = account("", "");
        click(account, R.string.label_join);
        Intent browser = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(AccountActivity.HTTP_SHOP_FON_COM), browser.getData());
    }

    @Test
    public void u5_profileScreenHoldsTheSettingsTheAppReads() throws Exception {
        // Auto-connect starts enabled. Clicking the first two list rows turns off both settings
        // the app reads; the second is read with true as its default, so a false result shows the
        // click stored it.
        PreferenceActivity profile = (PreferenceActivity) open(new Intent(IntentActionsFactory.getPreferencesActivityAction()));
        assertTrue(FONPreferences.isAutoConnectEnabled(app));
        ListView list = profile.getListView();
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        }
        assertFalse(FONPreferences.isAutoConnectEnabled(app));
        assertFalse(Utils.getBooleanPreference(app, R.string.pref_active, true));
    }

    @Test
    public void u6_helpTopicOpensItsPage() throws Exception {
        Activity help = open(new Intent(IntentActionsFactory.getHelpListActivityAction()));
        ListView topics = (ListView) help.findViewById(R.id.help_list);
        // Clicking the first topic starts the page activity, which the test opens itself from the
        // started intent because Robolectric does not launch it. The web view's last loaded URL
        // must be the topic's help page from the app's assets.
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        Activity page = open(shadowOf(help).getNextStartedActivity());
        assertTrue(page instanceof WebActivity);
        assertEquals("file:///android_asset/help/connect.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
