/*
 * Queries the uploader content provider and walks every row, reading file_uri, destination and
 * state before closing the cursor. It first calls PackageUtil.getContentProviders with the
 * activity.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.galvavel.util.DbUtil;
import com.galvavel.util.PackageUtil;

public class UploadContentClient {
	private Activity activity;
	public UploadContentClient(Activity activity){
		this.activity=activity;
	}
	public void queryUploadContent(){
		PackageUtil.getContentProviders(activity);
		ContentResolver resolver=activity.getContentResolver();
		Uri uri=Uri.parse("content://com.google.android.apps.uploader/uploads");
		Cursor cursor=resolver.query(uri, null, null, null, null);
		//provider may be missing on the device
		if(cursor==null){
			return;
		}
		try {
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			cursor.moveToFirst();
			while(cursor.isAfterLast() == false){
				DbUtil.readString(cursor, "file_uri");
				DbUtil.readString(cursor, "destination");
				DbUtil.readInt(cursor, "state");
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
	}
}
