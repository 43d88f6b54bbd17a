/*
 * Sends a debug log line only when the shared CoreLibrary instance has debug logging on.
 */
package com.torsarix.cm.lib.core.managers;

import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;

public class Logger {

    public static void logDebug(String tag, String message) {
		
    	if (CoreLibrary.sharedInstance().getDebugLog())
			Log.d(tag, message);
		
	}
}
