/*
 * Builds cursors over the public photo provider, newest taken first, for CursorPhotoAdapter. Each
 * createCursor call closes the cursor it returned before, so the factory owns only the latest one,
 * and close releases it.
 */
package com.galvavel.photosafe;

import android.content.ContentResolver;
import android.database.Cursor;

import com.galvavel.util.log.Logger;

public class PublicPictureCursorFactory implements CursorPhotoAdapter.CursorFactory{
	private static final Logger logger=Logger.getLogger(PublicPictureCursorFactory.class);
	private ContentResolver resolver;
	private Cursor cursor;
	public PublicPictureCursorFactory(ContentResolver resolver){
		this.resolver=resolver;
	}
	@Override
	public Cursor createCursor() {
		if(cursor!=null){
			cursor.close();
		}
		cursor=resolver.query(PhotoSafeConstants.PHOTO_BASE_URI, null, null, null, "datetaken DESC");
		logger.debug("cursor = "+cursor);
		return cursor;
	}
	public void close(){
		if(cursor!=null){
			cursor.close();
		}
	}
}
