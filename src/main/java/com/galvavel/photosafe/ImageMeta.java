/*
 * Holds the title, display name, description, date taken, MIME type and DATA path of an image,
 * filled either from the current row of a media-store cursor or from explicit values. It is
 * Serializable, and getContentValues turns it back into the same media columns for writing to a
 * content provider.
 */
package com.galvavel.photosafe;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import com.galvavel.util.DbUtil;

import java.io.Serializable;

public class ImageMeta implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title, displayName, description;
	private long dateTaken;
	private String mimeType, data;

	/**
	 * Reads from the cursor's current row, so the caller must position the cursor first.
	 */
	public ImageMeta(Cursor cursor){
		title = DbUtil.readString(cursor, Media.TITLE);
		displayName = DbUtil.readString(cursor, Media.DISPLAY_NAME);
		description = DbUtil.readString(cursor, Media.DESCRIPTION);
			    
	    dateTaken = DbUtil.readLong(cursor, Media.DATE_TAKEN);
	    mimeType = DbUtil.readString(cursor, Media.MIME_TYPE);
	    data = DbUtil.readString(cursor, Media.DATA);
	}
	public ImageMeta(String title, String displayName, String description,
			long dateTaken, String mimeType, String data) {
		super();
		this.title = title;
		this.displayName = displayName;
		this.description = description;
		this.dateTaken = dateTaken;
		this.mimeType = mimeType;
		this.data = data;
	}
	/**
	 * Uses the same column keys the cursor constructor reads, so a row read here can be written
	 * back unchanged.
	 */
	public ContentValues getContentValues(){
		ContentValues values = new ContentValues(7);
		values.put(Media.TITLE, title);
		values.put(Media.DISPLAY_NAME, displayName);
		values.put(Media.DESCRIPTION, description);
		values.put(Media.DATE_TAKEN, dateTaken);
		values.put(Media.MIME_TYPE, mimeType);
		values.put(Media.DATA, data);
		return values;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getDescription() {
		return description;
	}
	public long getDateTaken() {
		return dateTaken;
	}
	public String getMimeType() {
		return mimeType;
	}
	/**
	 * Returns the DATA column, the file path of the image.
	 */
	public String getFilename() {
		return data;
	}
}
