// Stands in for Android's media scanner (MediaScannerConnection.scanFile and the ACTION_MEDIA_SCANNER_SCAN_FILE broadcast) under Robolectric, keeping MediaStoreProvider in line with the files.
package com.galvavel.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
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
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			scan(context, path);
			if (callback != null) {
				callback.onScanCompleted(path, null);
			}
		}
	}

	/**
	 * Answers ACTION_MEDIA_SCANNER_SCAN_FILE for a file: URI, as the scanner does. Register it with
	 * {@code registerReceiver(new ScanFileReceiver(), filter)} for that action and the scheme "file".
	 */
	public static class ScanFileReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			scan(context, intent.getData().getPath());
		}
	}

	/** Removes the rows of a file that is gone. */
	private static void scan(Context context, String path) {
		if (!new File(path).exists()) {
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + " = ?", new String[] {path});
		}
	}
}
