// Stands in for Android's media scanner (MediaScannerConnection.scanFile) under Robolectric, keeping MediaStoreProvider in line with the files.
package com.galvavel.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Named in robolectric.properties ({@code shadows=com.galvavel.stubs.ShadowMediaScannerConnection}),
 * where it replaces Robolectric's own shadow, which records the paths and never calls back.
 * Each path is scanned at once and the listener called on the calling thread.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
	private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		ContentResolver resolver = context.getContentResolver();
		for (int i = 0; i < paths.length; i++) {
			String mimeType = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
			Uri uri = scan(resolver, paths[i], mimeType);
			if (callback != null) {
				callback.onScanCompleted(paths[i], uri);
			}
		}
	}

	/** Removes the rows of a missing file, or makes sure an existing file has a row; returns the row's URI or null. */
	private static Uri scan(ContentResolver resolver, String path, String mimeType) {
		String[] args = new String[] {path};
		File file = new File(path);
		if (!file.exists()) {
			resolver.delete(IMAGES, MediaStore.MediaColumns.DATA + " = ?", args);
			return null;
		}
		Cursor cursor = resolver.query(IMAGES, new String[] {MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.DATA + " = ?", args, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return ContentUris.withAppendedId(IMAGES, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "image/jpeg");
		return resolver.insert(IMAGES, values);
	}
}
