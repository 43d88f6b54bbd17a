/*
 * Shows a splash layout for a fixed delay, then opens either the tutorial or the map screen
 * depending on whether a username and password are stored. onCreate locks the orientation, loads
 * credentials from the core library configuration, schedules the next screen and records an
 * analytics event. Credentials are loaded before the delayed runnable is posted, so the runnable
 * always sees them.
 */
package com.torsarix.wifi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * Class for the splashscreen
 */
public class SplashScreen extends Activity {

    /**
     * The delay, in milliseconds, passed to startNextScreenWithDelay.
     */
    protected final int SPLASH_TIME = 1000; /* milliseconds */

    public static final String PREFS_NAME = "MyPrefsFile";

    private static final String TAG = SplashScreen.class.getName() ;

    /**
     * With this default of false, onCreate locks the screen to portrait.
     */
    protected boolean largeScreen = false;

    protected String userName ;
    protected String password ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fix orientation according to screen size
        if(largeScreen)
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.splash_layout);

        // Load credentials
        loadCredentials();

        startNextScreenWithDelay(SPLASH_TIME);

        //Track if app is started
        trackMixpanel();
    }

    protected void loadCredentials() {
        // Either value may be null or empty; the delayed runnable treats both cases as missing
        // credentials.
        CMConfiguration config = CoreLibrary.sharedInstance().loadConfiguration(this);
        this.userName = config.getUsername();
        this.password = config.getPassword();
    }

    /**
     * Goes to next screen depending on credentials
     */
    protected void startNextScreenWithDelay(int delay) {
        // The Handler is created in onCreate, so the runnable runs on the main thread after the
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back during the delay has finished the splash: no next screen then.
                if (isFinishing())
                    return;
                //Start tutorial or map activity
                if(userName==null ||userName.equals("")|| password==null || password.equals("")){
                        // Either credential being null or empty sends the user to the tutorial;
                        // for example, a stored username with an empty password still goes there.
                        Intent tutorialIntent=new Intent(IntentActionsFactory.getTutorialActivityAction());
                        startActivity(tutorialIntent);
                        // Finishing the splash means Back from the next screen does not return to
                        // it.
                        finish();

                    } else {
                        Intent intent = new Intent(IntentActionsFactory.getFonMapActivityAction());
                        startActivity(intent);
                        finish();
                }
            }
        }, delay);
    }

    protected void trackMixpanel() {
        //Track if app is started
        FonApp.getFonAnalytics().track("App started");
    }

}
