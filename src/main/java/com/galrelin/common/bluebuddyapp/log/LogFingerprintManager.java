/*
 * Keeps fingerprint records in the "Fingerprints" table of a local SQLite database and looks them
 * up by device, by log id or by exact fingerprint. open must succeed before the other calls, and
 * ensureOpen turns a missing database into an IllegalStateException. On writes, records go through
 * LogFingerprintRecord.saveTo into ContentValues. On reads, they come back through loadFrom from a
 * cursor. Fingerprint bytes are kept in the table as Base64 text.
 */
package com.galrelin.common.bluebuddyapp.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.galrelin.common.serialize.database.ContentValuesWriter;
import com.galrelin.common.serialize.database.CursorReader;
import com.galrelin.common.util.StringUtils;

import java.io.IOException;

public class LogFingerprintManager {

	/**
	 * Both stay null until open succeeds, and a failed open sets them back to null, so isOpen and
	 * ensureOpen test database alone.
	 */
	protected FingerprintDbHelper dbHelper;
	protected SQLiteDatabase database;

	protected static final String[] PROJECTION_ID= {
		"_id"	
	};

	/**
	 * Queries handed to fromCursor use this projection because it holds all seven columns that
	 * loadFrom reads.
	 */
	protected static final String[] PROJECTION_FULL = {		
		"_id",	// Long
		"log_id", // String 
		"log_fingerprint", // String 
		"log_time", // Real
		"dev_make", // Integer
		"dev_model", // Integer
		"dev_serial", // String
	};

	private class FingerprintDbHelper extends SQLiteOpenHelper {

		public FingerprintDbHelper(Context context) {
			// Version 1 and an empty onUpgrade mean the table is only ever built by onCreate, when
			// the database file is first made.
			super(context, "DEVICE_FINGERPRINT", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + "Fingerprints" + "(" + "_id INTEGER PRIMARY KEY, "
					+ "log_id" + " TEXT, " + "log_fingerprint" + " TEXT, " + "log_time" + " REAL, " + "dev_make" + " INTEGER, " + "dev_model" + " INTEGER, " + "dev_serial" + " TEXT" +
					");");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public LogFingerprintRecord findByDevice(int devMake, int devModel, String devSerial) {
		ensureOpen();
		// Sorting by log_time descending with a limit of one returns the newest record for the
		// device, or null when none matches. The serial is bound as an argument, while make and
		// model are placed into the selection text.
		Cursor cursor = database.query("Fingerprints", PROJECTION_FULL, "dev_make = \""+ devMake +"\"" + " AND " + "dev_model = \""+ devModel +"\"" + " AND " + "dev_serial = ?", new String[] { String.valueOf(devSerial) }, null, null, "log_time DESC", "1");
		return fromCursor(cursor);
	}

	/**
	 * Reads only the first row, then closes the cursor. An empty cursor gives null.
	 */
	protected LogFingerprintRecord fromCursor(Cursor cursor) {

		LogFingerprintRecord record = null;
		// A fresh cursor sits before the first row, so this moveToNext lands on row one.
		if (cursor.moveToNext()) {
			CursorReader reader = new CursorReader(cursor);
			record = new LogFingerprintRecord();
			record.loadFrom(reader);			
		}
		cursor.close();
		return record;
	}

	public LogFingerprintRecord findByLogId(String logId) {
		ensureOpen();
		LogFingerprintRecord record = null;
		// When StringUtils.isEmpty accepts logId, no query runs and null is returned. If several
		// rows share the log id, only the first row the query yields is used.
		if (!StringUtils.isEmpty(logId)) {
			Cursor cursor = database.query("Fingerprints", PROJECTION_FULL, "log_id = ?", new String[] { String.valueOf(logId) }, null, null, null, null);
			record = fromCursor(cursor);
		}
		return record;
	}

	/**
	 * A record with id zero or above overwrites the row with that _id. Otherwise a new row is
	 * inserted and its row id is written back into the record, or -1 if SQLiteDatabase.insert
	 * fails, so saving the same object again updates instead of inserting.
	 */
	public void save(LogFingerprintRecord originRecord) {
		ensureOpen();
		long id = -1;
		LogFingerprintRecord lfr = null;
		if (originRecord.id >= 0) {
			id = originRecord.id;
		} else { 
			/* record without an id: look for an existing row first */
			Cursor cursor = database.query("Fingerprints", PROJECTION_FULL, "_id = \"" + originRecord.id +"\"", null, null, null, null);
			lfr = fromCursor(cursor);
			if (lfr != null) {
				id = lfr.id;
			}
		}
		ContentValues values = new ContentValues();
		ContentValuesWriter writer = new ContentValuesWriter(values);

		if (id >= 0) {
			try {
				// An IOException from the writer is swallowed here and in the insert branch, and
				// the table is left unchanged for this call.
				originRecord.saveTo(writer);
				writer.finish();
				database.update("Fingerprints", values , "_id = " + id, null);
			} catch (IOException e) {
			}
		} else {
			try {				
				originRecord.saveTo(writer);
				writer.finish();
				originRecord.id = database.insert("Fingerprints", null, values);
			} catch (IOException e) {
			}
		}
	}


	public boolean isOpen() {
		return database != null;
	}

	public boolean hasFingerprint(int devMake, int devModel, String serial, byte[] fingerprint) {
		boolean has = false;
		// The fingerprint is compared as Base64 text built with the same DEFAULT flags that saveTo
		// uses, so a stored fingerprint matches only when its bytes are identical. The result is
		// true when at least one row matches all four values.
		Cursor cursor = database.query("Fingerprints", PROJECTION_FULL, "dev_make = '" + devMake +"'" + "AND " + "dev_model = \""+ devModel +"\"" + " AND " + "dev_serial = ? " + "AND " +  "log_fingerprint = \"" + Base64.encodeToString(fingerprint,  Base64.DEFAULT ) +"\"", new String[] { String.valueOf(serial) },null,null,null,null);
		int resultCount = cursor.getCount();
		if (resultCount > 0) {
			has = true;
		}
		cursor.close();
		return has;
	}


	/**
	 * Calling open again closes the previous database and helper before making new ones. If the
	 * file can't be opened, the warning is logged, both fields become null and false is returned,
	 * so later calls that go through ensureOpen throw.
	 */
	public boolean open(Context ctx) {
		if (dbHelper != null) {
			database.close();
			dbHelper.close();
		}
		dbHelper = new FingerprintDbHelper(ctx);
		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			database = null;
			dbHelper.close();
			dbHelper = null;
			Log.w("LogFingerprintManager", e);
		}
		return database != null;
	}

	protected void ensureOpen() {
		if (database == null) {
			throw new IllegalStateException("Device database has not been loaded");
		}
	}

	public void deleteByLogId(String logId) {
		ensureOpen();
		// When StringUtils.isEmpty accepts logId nothing is deleted; otherwise every row with that
		// log id is removed.
		if (!StringUtils.isEmpty(logId)) {
			database.delete("Fingerprints", "log_id = ?", new String[] { String.valueOf(logId) });
		} 
	}

	public boolean hasFingerprintOf(LogFingerprintRecord finger) {		
		return hasFingerprint(finger.devMake, finger.devModel, finger.devSerial, finger.fingerprint);
	}

	

}
