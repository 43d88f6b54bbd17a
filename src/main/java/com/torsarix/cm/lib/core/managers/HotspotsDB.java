/*
 * Stores downloaded hotspots in a local SQLite database, grouping them under named locations. The
 * constructor opens one writable handle that every method shares, and onCreate and onUpgrade build
 * the two tables, with each spot row pointing to its location row by id. insertSpots writes a
 * location and its spots in one transaction, and deleteRegion removes both in another. The query
 * methods hand back cursors that the caller owns and must close.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.utils.DLog;

import java.util.List;

public class HotspotsDB extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops both
	 * tables and loses every stored spot.
	 */
	private static int VERSION = 3;
	private static String TAG = HotspotsDB.class.getName();

	private static String DBNAME = "hotspotsDB";
	private static final String DATABASE_LOCATIONS_TABLE = "locations";
	private static final String DATABASE_SPOTS_TABLE = "spots";

	private static final String LOCATIONS_FIELD_ID = "id";
	private static final String LOCATIONS_FIELD_NAME = "name";

	private static final String SPOTS_FIELD_ID = "id";
	private static final String SPOTS_FIELD_LOCATION_ID = "location_id";
	private static final String SPOTS_FIELD_LAT = "lat";
	private static final String SPOTS_FIELD_LNG = "lng";
	private static final String SPOTS_FIELD_TID = "tid";
	private static final String SPOTS_FIELD_BID = "bid";
	private static final String SPOTS_FIELD_ADDRESS = "address";
	/**
	 * Only an alias for the per-location count that getRegions returns; no table has this column.
	 */
	private static final String SPOTS_FIELD_COUNT_SPOTS = "spots_count";

	private SQLiteDatabase db;

	public HotspotsDB(Context context) {
		super(context, DBNAME, null, VERSION);
		// Opening the database here makes SQLiteOpenHelper run onCreate or onUpgrade at
		// construction time, not on first use.
		db = this.getWritableDatabase();
		Logger.logDebug(TAG, "Database path: " + db.getPath());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String query = "CREATE TABLE " + DATABASE_LOCATIONS_TABLE + " (" +
				" " + LOCATIONS_FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT " + " , " +
				LOCATIONS_FIELD_NAME + " TEXT " +

				" ) ";

		db.execSQL(query);

		// Each spot keeps its location's id in location_id, which is how the joins and deletes
		// below find the spots of a location.
		query = "CREATE TABLE " + DATABASE_SPOTS_TABLE + " (" +
				" " + SPOTS_FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT " + " , " +
				SPOTS_FIELD_LNG + " DOUBLE " + " , " +
				SPOTS_FIELD_LAT + " DOUBLE " + " , " +
				SPOTS_FIELD_TID + " INTEGER " + " , " +
				SPOTS_FIELD_BID + " INTEGER " + " , " +
				SPOTS_FIELD_ADDRESS + " STRING " + " , " +
				SPOTS_FIELD_LOCATION_ID + " INTEGER" + ", " +

				" FOREIGN KEY (" + SPOTS_FIELD_LOCATION_ID + ") REFERENCES " + DATABASE_LOCATIONS_TABLE + " (" + LOCATIONS_FIELD_ID + ")" + ");";

		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The rebuild ignores oldVersion and newVersion, so any version step discards all stored
		// data.
		db.execSQL("DROP TABLE " + DATABASE_LOCATIONS_TABLE);
		db.execSQL("DROP TABLE " + DATABASE_SPOTS_TABLE);
		onCreate(db);
	}

	public boolean insertSpots(String locationName, List<Hotspot> spots) {
		boolean spotsAdded = false;
		try {
			ContentValues record = new ContentValues();
			record.put(LOCATIONS_FIELD_NAME, locationName);
			// The finally block always ends this transaction, so unless setTransactionSuccessful
			// is reached the location row inserted below is rolled back too.
			db.beginTransaction();

			long locationID = db.insertOrThrow(DATABASE_LOCATIONS_TABLE, null, record);
			if (locationID != -1) {
				spotsAdded = insertSpots(locationID, spots);
				// Committed only when every spot went in; a false from the helper also rolls back
				// the location row, so no location is kept without its spots.
				if (spotsAdded)
					db.setTransactionSuccessful();
			} else {
				return false;
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			return false;
		} finally {
			// Runs on every path, including the early returns; the shared handle stays open.
			db.endTransaction();
		}

		return spotsAdded;
	}

	/**
	 * Runs inside the caller's transaction. A null list counts as success and leaves a location
	 * with no spots, while the first failing insert stops the loop and returns false.
	 */
	private boolean insertSpots(long locationId, List<Hotspot> spots) {
		if (spots == null)
			return true;

		try {

			for (Hotspot spot : spots) {
				double lat = spot.getLatitude();
				double lng = spot.getLongitude();
				String address = spot.getAddress();
				int tid = spot.getTid();
				int bid = spot.getBid();

				ContentValues record = new ContentValues();

				record.put(SPOTS_FIELD_LOCATION_ID, locationId);
				record.put(SPOTS_FIELD_LAT, lat);
				record.put(SPOTS_FIELD_LNG, lng);
				record.put(SPOTS_FIELD_TID, tid);
				record.put(SPOTS_FIELD_BID, bid);
				record.put(SPOTS_FIELD_ADDRESS, address);

				db.insertOrThrow(DATABASE_SPOTS_TABLE, null, record);

			}

		} catch (Exception e) {
			DLog.e(Exception.class.getSimpleName(), "Exception", e);
			Log.e(TAG, e.getMessage());
			return false;
		}

		return true;
	}

	public boolean deleteRegion(String regionName) {

		// The id is looked up first because spot rows reference locations by id, not by name; only
		// the first matching row's id is used.
		Cursor c = db.query(DATABASE_LOCATIONS_TABLE, new String[] { LOCATIONS_FIELD_ID }, LOCATIONS_FIELD_NAME + "=?", new String[] { "" + regionName }, null, null, null);
		if (c == null)
			return false;
		// no such region
		if (!c.moveToFirst()) {
			c.close();
			return false;
		}
		String regionID = c.getString(0);
		c.close();

		try {
			// Both deletes share one transaction, so the location and its spots are removed
			// together or, on an SQLException, not at all.
			db.beginTransaction();
			// delete data from locations table
			db.delete(DATABASE_LOCATIONS_TABLE, LOCATIONS_FIELD_NAME + "=?", new String[] { "" + regionName });

			// delete data from spots table
			db.delete(DATABASE_SPOTS_TABLE, SPOTS_FIELD_LOCATION_ID + "=?", new String[] { "" + regionID });

			db.setTransactionSuccessful();

		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	public Cursor getHotspotsForRegion(String regionName) {
		// Columns come back as id, lng, lat, tid, bid, address in that order, with lng before lat,
		// so readers using column indexes depend on it; the name is bound as an argument.
		String tables = DATABASE_LOCATIONS_TABLE + " INNER JOIN " + DATABASE_SPOTS_TABLE + " ON " + DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_ID + " = " + DATABASE_SPOTS_TABLE + "." + SPOTS_FIELD_LOCATION_ID;
		String whereClause = "SELECT " + DATABASE_SPOTS_TABLE + "." + SPOTS_FIELD_ID + ", " + SPOTS_FIELD_LNG + ", " + SPOTS_FIELD_LAT + ", " + SPOTS_FIELD_TID + ", " + SPOTS_FIELD_BID + ", " + SPOTS_FIELD_ADDRESS + " FROM " + tables + " WHERE " + DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_NAME + " =?";

		return db.rawQuery(whereClause, new String[] { regionName });
	}

	public Cursor getRegions() {

		// Because of the inner join, a location with no spots yields no row; each row holds id,
		// name and its spot count under spots_count, sorted by name.
		String tables = "FROM " + DATABASE_LOCATIONS_TABLE + " INNER JOIN " + DATABASE_SPOTS_TABLE + " ON " + DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_ID + "=" + DATABASE_SPOTS_TABLE + "." + SPOTS_FIELD_LOCATION_ID;

		String columns = DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_ID + ", " + LOCATIONS_FIELD_NAME;
		String countColumn = "COUNT(" + DATABASE_SPOTS_TABLE + "." + SPOTS_FIELD_ID + ")";
		String groupBy = "GROUP BY " + DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_ID + ", " + LOCATIONS_FIELD_NAME + " ORDER BY " + LOCATIONS_FIELD_NAME;
		String sql = "SELECT " + columns + ", " + countColumn + " AS " + SPOTS_FIELD_COUNT_SPOTS + " " + tables + " " + groupBy;

		return db.rawQuery(sql, null);

	}

	public boolean existsLocation(String locationName) {

		String sql = "SELECT  COUNT(*)  FROM " + DATABASE_LOCATIONS_TABLE + " WHERE " + LOCATIONS_FIELD_NAME + " = ?";
		// COUNT(*) always yields one row, so the result is true only when some location has that
		// name; the concatenation turns a null name into the text "null".
		SQLiteStatement query = db.compileStatement(sql);
		query.bindString(1, "" + locationName);
		try {
			return query.simpleQueryForLong() > 0;
		} catch (SQLiteDoneException e) {
			return false;
		} finally {
			query.close();
		}
	}
}
