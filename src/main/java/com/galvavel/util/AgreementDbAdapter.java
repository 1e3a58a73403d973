/*
 * Each static method builds a short-lived helper and closes it, so callers never hold an instance;
 * the private constructor keeps it that way. createAgreement always inserts a new row with an
 * auto-incremented id. Agreeing again to the same version therefore adds a duplicate row, which
 * the count-based checks treat the same as one.
 */
package com.galvavel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Records in "agreement.db" when the user agreed to the licence and for which version name. Each
 * call opens and closes the database.
 */
public class AgreementDbAdapter extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "agreement.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "agreement";
	private static final String TIME = "time";
	private static final String VERSION_NAME = "version_name";

	private AgreementDbAdapter(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TIME + " INTEGER, "
				+ VERSION_NAME + " TEXT)");
	}

	/**
	 * Only version 1 exists; raising DATABASE_VERSION without code here would leave the old table
	 * as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Whether any agreement, for any version, was recorded. */
	public static boolean hasAgreement(Context context) {
		AgreementDbAdapter adapter = new AgreementDbAdapter(context);
		try {
			// Opening the database runs onCreate on first use, so a fresh install has an empty
			// table and answers false.
			return DatabaseUtils.queryNumEntries(adapter.getReadableDatabase(), TABLE) > 0;
		} finally {
			// In finally, so the database is released even when the query throws.
			adapter.close();
		}
	}

	/** Whether an agreement was recorded for this version name. */
	public static boolean hasAgreement(Context context, String versionName) {
		AgreementDbAdapter adapter = new AgreementDbAdapter(context);
		try {
			// The version name is bound as an argument, so its characters are matched literally,
			// not as SQL.
			return DatabaseUtils.queryNumEntries(adapter.getReadableDatabase(), TABLE, VERSION_NAME + " = ?",
					new String[] { versionName }) > 0;
		} finally {
			adapter.close();
		}
	}

	public static void createAgreement(Context context, long timeMillis, String versionName) {
		AgreementDbAdapter adapter = new AgreementDbAdapter(context);
		try {
			ContentValues values = new ContentValues();
			// Stored in the INTEGER column, so the full long millisecond value is kept.
			values.put(TIME, timeMillis);
			values.put(VERSION_NAME, versionName);
			adapter.getWritableDatabase().insert(TABLE, null, values);
		} finally {
			adapter.close();
		}
	}
}
