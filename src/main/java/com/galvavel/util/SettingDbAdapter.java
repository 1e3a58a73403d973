/*
 * One helper per instance opens setting.db on the first get or set and keeps it open until close.
 * Keys are the table's primary key and setString replaces any existing row, so each key holds at
 * most one value. The typed getters and setters go through getString and setString, so integers
 * and booleans are kept in their text form.
 */
package com.galvavel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key/value settings kept in the SQLite file "setting.db". Every value is stored as text; the typed
 * getters fall back to their default when the key is missing or its value does not parse.
 */
public class SettingDbAdapter {
	private static final String DATABASE_NAME = "setting.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "setting";
	private static final String KEY = "key";
	private static final String VALUE = "value";

	private final Context context;
	private final SQLiteOpenHelper helper;

	public SettingDbAdapter(Context context) {
		this.context = context;
		this.helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The primary key on KEY is what makes CONFLICT_REPLACE in setString overwrite a
				// row instead of adding one.
				db.execSQL("CREATE TABLE " + TABLE + " (" + KEY + " TEXT PRIMARY KEY, " + VALUE + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public Context getContext() {
		return context;
	}

	public int getInteger(String key, int defaultValue) {
		String value = getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// A stored "12" gives 12; "12a", or a number past the int range, throws here and
			// returns the default.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setInteger(String key, int value) {
		setString(key, Integer.toString(value));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		// parseBoolean is true only for "true" in any case; any other stored text, e.g. "1", reads
		// as false, not as the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public void setBoolean(String key, boolean value) {
		setString(key, Boolean.toString(value));
	}

	public String getString(String key, String defaultValue) {
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { VALUE }, KEY + " = ?",
				new String[] { key }, null, null, null);
		try {
			// A row whose value is SQL NULL, e.g. after setString(key, null), counts as missing
			// and returns the default.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return defaultValue;
		} finally {
			cursor.close();
		}
	}

	public void setString(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY, key);
		values.put(VALUE, value);
		// On a key clash the old row is deleted and the new one inserted, so the earlier value is
		// gone.
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean keyExists(String key) {
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { KEY }, KEY + " = ?",
				new String[] { key }, null, null, null);
		try {
			// True even when the stored value is null, where getString would return the default.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * A later get or set reopens the database through the same helper.
	 */
	public void close() {
		helper.close();
	}
}
