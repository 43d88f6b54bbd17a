/*
 * Keeps a short-lived blacklist of access points, keyed by SSID and BSSID, in rows of a content
 * provider. addToBlackList writes or refreshes a row stamped with the current time. isBlackListed
 * reports true while that stamp is at most five minutes old and deletes the row once it is older.
 * Both methods catch every exception, log it and carry on.
 */
package com.torsarix.wifi.blacklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class FonBlackListManager {

	private static final String TAG = FonBlackListManager.class.getCanonicalName();
	
	/**
	 * 300000 ms, counted from the stored insertion time.
	 */
	private static final long BLACK_LIST_WINDOW_TIME = 1000*60*5;	// 5 min

	public static boolean isBlackListed(Context context, String ssId, String bssId) {
		Cursor c = null;
        try {
        	c = context.getContentResolver().query(FonBlackListProvider.getBlackListUri(), 
					null, 
					"ssid=? and bssid=? ", 
					new String[] { ssId, bssId}, 
					null);
        	
        	// Only the first matching row is read; its column 3 holds the time the row was last
        	// written.
        	if (c.moveToFirst()) {
        		long blackListTimeInserted = c.getLong(3);
        		// A row stamped at 1000000 ms stays blacklisted up to and including 1300000 ms.
        		if ( ( blackListTimeInserted + BLACK_LIST_WINDOW_TIME ) >= System.currentTimeMillis() ) {
        			return true;
        		} else {
        			// delete stale entry
        			context.getContentResolver().delete(FonBlackListProvider.getBlackListUri(), 
        					 "ssid=? and bssid=? ",
    						 new String[] { ssId, bssId });
        		}
        	} 
		} catch (Exception e) {
			Log.d(TAG, "EXCEPTION IN SQLite: " + e.getMessage());
			// Any provider failure counts as not blacklisted.
			return false; 

		} finally {
			if (c != null) {
				c.close();
			}
		}
        return false;
	}
	
	public static void addToBlackList(Context context, String ssId, String bssId) {
        ContentValues blackListRow = new ContentValues();
        blackListRow.put("ssid", ssId);
        blackListRow.put("bssid", bssId);
        blackListRow.put("time", System.currentTimeMillis());

        Cursor c = null;
        try {
        	c = context.getContentResolver().query(FonBlackListProvider.getBlackListUri(), 
        			null, 
        			"ssid=? and bssid=? ", 
        			new String[] { ssId, bssId}, 
        			null);

        	// Updating an existing pair instead of inserting keeps one row per pair and restarts
        	// its window.
        	if (c.moveToFirst()) {
        		// update record 
        		context.getContentResolver().update(FonBlackListProvider.getBlackListUri(), 
        				blackListRow, 
        				"ssid=? and bssid=? ",
        				new String[] {ssId, bssId });
        	} else {
        		// insert record 
        		context.getContentResolver().insert(FonBlackListProvider.getBlackListUri(), blackListRow);
        	}
        	
		} catch (Exception e) {
			Log.d(TAG, "EXCEPTION IN SQLite: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
