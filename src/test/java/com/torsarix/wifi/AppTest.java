package com.torsarix.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torsarix.cm.lib.core.managers.StandInTest;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the app as the manifest declares it (FonApp), against a fresh stand-in server.
 */
@Config(application = FonApp.class)
public abstract class AppTest extends StandInTest {

    protected FonApp app;

    @Before
    public void resetApp() {
        app = (FonApp) RuntimeEnvironment.getApplication();
        AppSingleton.getInstance(app).resetFailedBSSIDS();
    }

    /** Builds the activity that the manifest resolves the intent to, as Android would start it. */
    protected Activity open(Intent intent) throws Exception {
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs an intent service of the app as the system would for a started intent. */
    protected static void runService(Class<? extends android.app.IntentService> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /** @return the next service started, whose class must be the one named. */
    protected Intent nextStartedService(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        org.junit.Assert.assertEquals(service.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
