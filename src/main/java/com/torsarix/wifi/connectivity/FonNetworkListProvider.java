/*
 * Keeps a single SQLite table of SSIDs and serves it as a content provider at the list URI built
 * by init. init must run before any query, insert, update or delete. Until then the matcher has no
 * route, so every URI falls through the switch and the operations return null or 0 without
 * touching data. Each operation opens the database through the helper, matches the URI, then
 * passes selection and values straight to SQLiteDatabase. Failures are logged: delete and update
 * rethrow them, while insert and query return null.
 */
package com.torsarix.wifi.connectivity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class FonNetworkListProvider extends ContentProvider{

	public static class NetworkListTable implements BaseColumns {
		public static final String TABLE = "network_list";
		public static final String COLUMN_SSID = "ssid";
		/**
		 * Position of ssid in a cursor that follows the table's own column order, with _id at 0
		 * and ssid at 1; it holds only when the projection is null or lists both columns in that
		 * order.
		 */
		public static final int INDEX_SSID = 1;
	}

	private static final String TAG = FonNetworkListProvider.class.getCanonicalName();

	private static final String DB_NAME = "fon_network_list.db";
	private static final int DB_VERSION = 1;

	private static final int MATCH_LIST_URI = 1;
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static String AUTHORITY;
	private static Uri NETWORK_LIST_URI;
	public static void init(String packageName) {
		AUTHORITY = packageName + ".FonNetworkListProvider";
		uriMatcher.addURI(AUTHORITY, "list", MATCH_LIST_URI);
		NETWORK_LIST_URI = Uri.parse("content://" + AUTHORITY + "/list");
	}
	public static Uri getNetworkListUri() {
		return NETWORK_LIST_URI;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored SSID and rebuilds the table empty.
			db.execSQL("DROP TABLE " + NetworkListTable.TABLE);
			onCreate(db);
		}
		//Method is called during creation of the database
		@Override
		public void onCreate(SQLiteDatabase database) {
			// NOCASE makes SSID comparisons in selections and sorts ignore ASCII case, so "Home"
			// and "HOME" match each other.
			database.execSQL("CREATE TABLE " + NetworkListTable.TABLE + "(" + 
					NetworkListTable._ID + " INTEGER PRIMARY KEY ASC,"
					+ NetworkListTable.COLUMN_SSID + " TEXT COLLATE NOCASE" + ")");
		}
	}

	private DBHelper dbHelper;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		// Only builds the helper; the database file is created or upgraded later, on the first
		// getWritableDatabase call made by an operation.
		dbHelper = new DBHelper(getContext(), DB_NAME, null, DB_VERSION);
		return false;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int count = 0;
		try
		{
			db = dbHelper.getWritableDatabase();
			switch(uriMatcher.match(uri))
			{
			case MATCH_LIST_URI:
				count = db.delete(NetworkListTable.TABLE, selection, selectionArgs);
				Log.d(DB_NAME, "DELETED:" + count);
				break;
			}
		}
		catch(Exception ex)
		{
			// SQLite failures are logged and passed on to the caller.
			Log.d(TAG, "EXCEPTION IN SQLite: " + ex.getMessage());
			throw ex;
		}

		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		try
		{
			db = dbHelper.getWritableDatabase();
			switch(uriMatcher.match(uri))
			{
			case MATCH_LIST_URI:
				// Callers get the new row's URI, or null when the row was not written.
				long id = db.insert(NetworkListTable.TABLE, null, values);
				Log.d(DB_NAME, "INSERTED:" + values.get(NetworkListTable.COLUMN_SSID));
				// SQLiteDatabase.insert returns -1 when the row is not written, so only a real row
				// id is appended, e.g. id 7 gives .../list/7.
				if (id != -1) return ContentUris.withAppendedId(uri, id);
				break;
			}
		}
		catch(Exception ex)
		{
			Log.d(TAG, "EXCEPTION IN SQLite: " + ex.getMessage());
		}

		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cur = null;
		try
		{
			db = dbHelper.getWritableDatabase();
			switch(uriMatcher.match(uri))
			{
			case MATCH_LIST_URI:
				// The cursor is handed back open, and the caller is responsible for closing it.
				cur = db.query(NetworkListTable.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			}
			return cur;
		}
		catch(Exception ex)
		{
			Log.d(TAG, "EXCEPTION IN SQLite: " + ex.getMessage());
		}
		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		try
		{
			db = dbHelper.getWritableDatabase();
			switch(uriMatcher.match(uri))
			{
			case MATCH_LIST_URI:
				count = db.update(NetworkListTable.TABLE, values, selection, selectionArgs);
				break;
			}
		}
		catch(Exception ex)
		{
			Log.d(TAG, "EXCEPTION IN SQLite: " + ex.getMessage());
			throw ex;
		}

		return count;
	}

}
