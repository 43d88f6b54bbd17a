package com.torsarix.wifi.util;

import android.content.Context;
import android.content.Intent;

/**
 * The actions of the app's screens and broadcasts, as the manifest declares them, and explicit
 * intents for its services. The services are the subclasses of the same name in the app's package.
 */
public class IntentActionsFactory {

    private static final String PREFIX = "com.torsarix.wifi.action.";

    public static String getFonMapActivityAction() {
        return PREFIX + "MAP";
    }

    public static String getAccountActivityAction() {
        return PREFIX + "ACCOUNT";
    }

    public static String getPreferencesActivityAction() {
        return PREFIX + "PREFERENCES";
    }

    public static String getStatsActivityAction() {
        return PREFIX + "STATS";
    }

    public static String getHelpListActivityAction() {
        return PREFIX + "HELP_LIST";
    }

    public static String getFonCreditActivityAction() {
        return PREFIX + "FON_CREDIT";
    }

    public static String getFonListCreditActivityAction() {
        return PREFIX + "FON_LIST_CREDIT";
    }

    public static String getBurnCreditActivityAction() {
        return PREFIX + "BURN_CREDIT";
    }

    public static String getOfflineMapsActivityAction() {
        return PREFIX + "OFFLINE_MAPS";
    }

    public static String getTutorialActivityAction() {
        return PREFIX + "TUTORIAL";
    }

    /** The ordered broadcast sent when a hotspot login finds no credit left. */
    public static String getNotEnoughCreditAction() {
        return PREFIX + "NOT_ENOUGH_CREDIT";
    }

    public static Intent getIntentFonConnectServiceAction(Context context) {
        return getAppComponentIntent(context, "FonConnectService");
    }

    public static Intent getIntentRouterConnectServiceAction(Context context) {
        return getAppComponentIntent(context, "RouterConnectService");
    }

    public static Intent getIntentInternetCheckAction(Context context) {
        return getAppComponentIntent(context, "FonCheckConnectService");
    }

    public static Intent getIntentTutorServiceAction(Context context) {
        return getAppComponentIntent(context, "TutorService");
    }

    /**
     * @return an intent for the app's component of that simple name.
     */
    public static Intent getAppComponentIntent(Context context, String simpleName) {
        return new Intent().setClassName(context, context.getPackageName() + "." + simpleName);
    }
}
