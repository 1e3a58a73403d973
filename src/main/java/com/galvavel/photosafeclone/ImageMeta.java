/*
 * Holds one image row's six media columns, read by column name from a Cursor in the constructor
 * and written back under the same names by getContentValues, so values read from one row can be
 * inserted as another. Being Serializable lets it travel in a Bundle or Intent.
 */
package com.galvavel.photosafeclone;

import android.content.ContentValues;
import android.database.Cursor;

import com.galvavel.util.DbUtil;

import java.io.Serializable;

public class ImageMeta implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String title;
	private String displayName;
	private String description;
	private long dateTaken;
	private String mimeType;
	private String data;
	
	public ImageMeta(Cursor cursor) {
		this.title = DbUtil.readString(cursor, "title");
		this.displayName = DbUtil.readString(cursor, "_display_name");
		this.description = DbUtil.readString(cursor, "description");
		this.dateTaken = DbUtil.readLong(cursor, "datetaken");
		this.mimeType = DbUtil.readString(cursor, "mime_type");
		this.data = DbUtil.readString(cursor, "_data");
	}
	
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues(7);
		values.put("title", this.title);
		values.put("_display_name", this.displayName);
		values.put("description", this.description);
		values.put("datetaken", this.dateTaken);
		values.put("mime_type", this.mimeType);
		values.put("_data", this.data);
		return values;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getData() {
		return this.data;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public long getDateTaken() {
		return this.dateTaken;
	}
	
	public String getMimeType() {
		return this.mimeType;
	}
	
	/**
	 * Returns the "_data" column, the same value as getData, which the public viewer passes to
	 * scanFile as the path to rescan.
	 */
	public String getFilename() {
		return this.data;
	}
}
