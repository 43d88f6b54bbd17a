/*
 * Serves one SQLite table of blacklisted networks through a ContentProvider. init must run with
 * the package name before any call, because it registers the only matching path and builds the URI
 * that getBlackListUri returns. Until then that URI is null and every operation finds no match.
 * Each operation checks the URI, opens the database through the helper, and turns any exception
 * into a log line plus an empty result.
 */
package com.torsarix.wifi.blacklist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Content provider over the SQLite table of blacklisted networks: one row per SSID and BSSID with
 * the time it was blacklisted, in the columns _id, ssid, bssid, time. Only the "list" path under the
 * authority set by init is served.
 */
public class FonBlackListProvider extends ContentProvider {

	public static class BlackListTable implements BaseColumns {
		public static final String TABLE = "black_list";
		public static final String COLUMN_SSID = "ssid";
		public static final String COLUMN_BSSID = "bssid";
		public static final String COLUMN_TIME = "time";
	}

	private static final String TAG = FonBlackListProvider.class.getCanonicalName();

	private static final String DB_NAME = "fon_black_list.db";
	private static final int DB_VERSION = 1;

	private static final int MATCH_LIST_URI = 1;
	/**
	 * The matcher is static, so the path registered by init is shared by every provider instance
	 * in the process.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static Uri BLACK_LIST_URI;

	public static void init(String packageName) {
		String authority = packageName + ".FonBlackListProvider";
		uriMatcher.addURI(authority, "list", MATCH_LIST_URI);
		BLACK_LIST_URI = Uri.parse("content://" + authority + "/list");
	}

	public static Uri getBlackListUri() {
		return BLACK_LIST_URI;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL("CREATE TABLE " + BlackListTable.TABLE + "("
					+ BlackListTable._ID + " INTEGER PRIMARY KEY ASC,"
					+ BlackListTable.COLUMN_SSID + " TEXT,"
					+ BlackListTable.COLUMN_BSSID + " TEXT,"
					+ BlackListTable.COLUMN_TIME + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops every stored entry and recreates the empty table, so no rows carry
			// over.
			db.execSQL("DROP TABLE " + BlackListTable.TABLE);
			onCreate(db);
		}
	}

	private DBHelper dbHelper;

	@Override
	public boolean onCreate() {
		// The helper only opens or creates the database on the first getWritableDatabase call, so
		// the table is made on first use rather than here.
		dbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			if (uriMatcher.match(uri) == MATCH_LIST_URI) {
				// Both an unmatched URI and a failure while opening or querying the database end
				// up returning null.
				return dbHelper.getWritableDatabase().query(BlackListTable.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			}
		} catch (Exception ex) {
			Log.d(TAG, "EXCEPTION IN SQLite: " + ex.getMessage());
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		try {
			if (uriMatcher.match(uri) == MATCH_LIST_URI) {
				long id = dbHelper.getWritableDatabase().insert(BlackListTable.TABLE, null, values);
				return id == -1 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
			}
		} catch (Exception ex) {
			Log.d(TAG, "EXCEPTION IN SQLite: " + ex.getMessage());
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		try {
			if (uriMatcher.match(uri) == MATCH_LIST_URI) {
				// Returns the number of rows changed. A result of 0 covers no matching rows, an
				// unmatched URI and an error alike.
				return dbHelper.getWritableDatabase().update(BlackListTable.TABLE, values, selection, selectionArgs);
			}
		} catch (Exception ex) {
			Log.d(TAG, "EXCEPTION IN SQLite: " + ex.getMessage());
		}
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		try {
			if (uriMatcher.match(uri) == MATCH_LIST_URI) {
				// As with SQLiteDatabase.delete, a null selection removes every row in the table.
				return dbHelper.getWritableDatabase().delete(BlackListTable.TABLE, selection, selectionArgs);
			}
		} catch (Exception ex) {
			Log.d(TAG, "EXCEPTION IN SQLite: " + ex.getMessage());
		}
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
