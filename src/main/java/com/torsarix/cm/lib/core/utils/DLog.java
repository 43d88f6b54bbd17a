/*
 * Wraps android.util.Log so that each message gets a tag derived from the caller's object. Debug,
 * info, verbose, warning and println output are dropped unless CoreLibrary's shared instance
 * reports debug logging as on. Error output is never gated. The flag is read again on every call,
 * so turning it on or off affects the next message.
 */
package com.torsarix.cm.lib.core.utils;

import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;

public class DLog {

    /**
     * Evaluates to "DLog-", because the simple name of this class is DLog.
     */
    private static final String PREFIX = DLog.class.getSimpleName() + "-";

    public static void d(Object object, String msg) {
        if (showLogs()) {
            Log.d(getTag(object), msg);
        }
    }

    /**
     * Not gated by showLogs, so errors are logged even when debug logging is off.
     */
    public static void e(Object object, String msg) {
        Log.e(getTag(object), msg);
    }

    public static void i(Object object, String msg) {
        if (showLogs()) {
            Log.i(getTag(object), msg);
        }
    }

    public static void v(Object object, String msg) {
        if (showLogs()) {
            Log.v(getTag(object), msg);
        }
    }

    public static void w(Object object, String msg) {
        if (showLogs()) {
            Log.w(getTag(object), msg);
        }
    }

    public static void d(Object object, String msg, Throwable tr) {
        if (showLogs()) {
            Log.d(getTag(object), msg, tr);
        }
    }

    public static void e(Object object, String msg, Throwable tr) {
        Log.e(getTag(object), msg, tr);
    }

    public static void i(Object object, String msg, Throwable tr) {
        if (showLogs()) {
            Log.i(getTag(object), msg, tr);
        }
    }

    public static void v(Object object, String msg, Throwable tr) {
        if (showLogs()) {
            Log.v(getTag(object), msg, tr);
        }
    }

    public static void w(Object object, String msg, Throwable tr) {
        if (showLogs()) {
            Log.w(getTag(object), msg, tr);
        }
    }

    /**
     * Writes to standard output instead of Log, with the tag and message separated by a blank
     * line.
     */
    public static void println(Object object, String msg) {
        if (showLogs()) {
            System.out.println("TAG: " + getTag(object) + "\n\n" + msg);
        }
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * A null object gives the bare tag "null" with no prefix. A String is used as the tag text
     * itself, so "Exception" becomes "DLog-Exception". Any other object gives its runtime class's
     * simple name, so a ProductFormatter instance becomes "DLog-ProductFormatter".
     */
    private static String getTag(Object object) {
        if (object == null) {
            return "null";
        } else if (object instanceof String) {
            return PREFIX + ((String) object);
        } else {
            return PREFIX + object.getClass().getSimpleName();
        }
    }

    private static boolean showLogs() {
        return CoreLibrary.sharedInstance().getDebugLog();
    }
}
