// Stands in for Android's MediaStore provider (authority "media", external images) under Robolectric, where there is none.
package com.galvavel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Image rows of content://media/external/images/media in an in-memory SQLite table. Deleting a
 * row also deletes its file (_data), as the real provider does. Register it with
 * {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final String TABLE = "images";
	private static final int IMAGES = 1;
	private static final int IMAGE_ID = 2;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Only external image rows are matched here; Android's MediaStore also serves internal,
		// video and audio URIs.
		matcher.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
		matcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Where where = new Where(uri, selection, selectionArgs);
		return helper.getReadableDatabase().query(TABLE, projection, where.clause, where.args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != IMAGES) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Where where = new Where(uri, selection, selectionArgs);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query(TABLE, new String[] {MediaStore.MediaColumns.DATA}, where.clause, where.args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String data = cursor.getString(0);
				if (data != null) {
					new File(data).delete();
				}
			}
		} finally {
			cursor.close();
		}
		return db.delete(TABLE, where.clause, where.args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates always throw in this stub, while Android's MediaStore updates the matching rows.
		throw new UnsupportedOperationException("cannot update");
	}

	@Override
	public String getType(Uri uri) {
		// Asking for the type throws here, whereas the real provider returns the MIME type for
		// image URIs.
		throw new UnsupportedOperationException("cannot get type");
	}

	/** The caller's selection, narrowed to the row an item URI names ("_id = ?"). */
	private static class Where {
		final String clause;
		final String[] args;

		Where(Uri uri, String selection, String[] selectionArgs) {
			int match = matcher.match(uri);
			if (match == IMAGES) {
				clause = selection;
				args = selectionArgs;
			} else if (match == IMAGE_ID) {
				List<String> list = new ArrayList<String>();
				list.add(uri.getLastPathSegment());
				if (selectionArgs != null) {
					for (String arg : selectionArgs) {
						list.add(arg);
					}
				}
				clause = selection == null || selection.length() == 0
						? "_id = ?" : "_id = ? AND (" + selection + ")";
				args = list.toArray(new String[list.size()]);
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			// A null name makes the database in-memory, so rows last only as long as this
			// provider, unlike the real one, which keeps them on disk.
			super(context, null, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
					+ " _display_name TEXT, description TEXT, datetaken INTEGER, mime_type TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// only version 1 exists
		}
	}
}
