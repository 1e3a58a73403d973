package com.galvavel.util;

import android.database.Cursor;

/** Reads the current row of a cursor by column name; a missing column reads as null or 0. */
public class DbUtil {

	public static String readString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}

	public static int readInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0 : cursor.getInt(index);
	}

	public static long readLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0 : cursor.getLong(index);
	}
}
