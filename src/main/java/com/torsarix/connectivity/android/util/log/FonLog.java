/*
 * Static logging facade that forwards info, debug and error messages to one pluggable Listener,
 * and does nothing while no listener is set. Each print method copies the static field into a
 * local before the null check, so a setListener(null) from another thread between check and call
 * cannot cause a NullPointerException. Each of the three levels has three overloads: one without a
 * throwable, one with a throwable, and one with an isConsole flag that drops the throwable when
 * true.
 */
package com.torsarix.connectivity.android.util.log;

public class FonLog {

    public interface Listener {

        /**
         * Every print overload passes all four arguments, with throwable null when the caller gave
         * none or set isConsole.
         */
        void i(Class clazz, String tag, String msg, Throwable throwable);

        void d(Class clazz, String tag, String msg, Throwable throwable);

        void e(Class clazz, String tag, String msg, Throwable throwable);

        String printLog();
    }

    /**
     * The one sink shared by every print method in the process; null means logging is off.
     */
    private static Listener listener;

    public static boolean hasListener() {
        return listener != null;
    }

    /**
     * Replaces any previous listener; passing null silences all later print calls.
     */
    public static void setListener(Listener listener) {
        FonLog.listener = listener;
    }

    public static void printInform(Class clazz, String tag, String msg) {
        // Reading the field once means the null check and the call below use the same object.
        Listener listener = FonLog.listener;
        if (listener != null) {
            listener.i(clazz, tag, msg, null);
        }
    }

    public static void printInform(Class clazz, String tag, String msg, Throwable throwable) {
        Listener listener = FonLog.listener;
        if (listener != null) {
            listener.i(clazz, tag, msg, throwable);
        }
    }

    public static void printInform(Class clazz, String tag, String msg, Throwable throwable, boolean isConsole) {
        Listener listener = FonLog.listener;
        if (listener != null) {
            // When isConsole is true the throwable is discarded, so printInform(c, t, "x", ex,
            // true) reaches the listener as i(c, t, "x", null).
            if (isConsole) {
                listener.i(clazz, tag, msg, null);
            } else {
                listener.i(clazz, tag, msg, throwable);
            }
        }
    }

    public static void printDebug(Class clazz, String tag, String msg) {
        Listener listener = FonLog.listener;
        if (listener != null) {
            listener.d(clazz, tag, msg, null);
        }
    }

    public static void printDebug(Class clazz, String tag, String msg, Throwable throwable) {
        Listener listener = FonLog.listener;
        if (listener != null) {
            listener.d(clazz, tag, msg, throwable);
        }
    }

    public static void printDebug(Class clazz, String tag, String msg, Throwable throwable, boolean isConsole) {
        Listener listener = FonLog.listener;
        if (listener != null) {
            // Same isConsole rule as printInform, applied to the debug level.
            if (isConsole) {
                listener.d(clazz, tag, msg, null);
            } else {
                listener.d(clazz, tag, msg, throwable);
            }
        }
    }

    public static void printError(Class clazz, String tag, String msg) {
        Listener listener = FonLog.listener;
        if (listener != null) {
            listener.e(clazz, tag, msg, null);
        }
    }

    public static void printError(Class clazz, String tag, String msg, Throwable throwable) {
        Listener listener = FonLog.listener;
        if (listener != null) {
            listener.e(clazz, tag, msg, throwable);
        }
    }

    public static void printError(Class clazz, String tag, String msg, Throwable throwable, boolean isConsole) {
        Listener listener = FonLog.listener;
        if (listener != null) {
            // Same isConsole rule again, applied to the error level.
            if (isConsole) {
                listener.e(clazz, tag, msg, null);
            } else {
                listener.e(clazz, tag, msg, throwable);
            }
        }
    }
}
