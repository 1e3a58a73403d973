/*
 * Steps through public photos one at a time, newest taken first, and decodes the current one into
 * a bitmap for the flipper. A content-resolver cursor holds the position. Each move reloads the
 * bitmap, and the bitmap it replaces is kept as prevBitmap until the next load. Callers must call
 * onDestroy to close the cursor and recycle both bitmaps.
 */
package com.galvavel.photosafe;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galvavel.util.DbUtil;
import com.galvavel.util.FlipperUtil;
import com.galvavel.util.ImageSampleUtil;
import com.galvavel.util.log.Logger;

public class PublicBitmapCursor implements FlipperUtil.BitmapCursor{
	private static final Logger logger = Logger.getLogger(PublicBitmapCursor.class);
	private Context context;
	private Cursor cursor;
	private Bitmap bitmap,prevBitmap;
	public PublicBitmapCursor(Context context,int initialPosition){
		this.context=context;
		createCursor();
		if(cursor.moveToPosition(initialPosition) == false){
			cursor.moveToFirst();    //move position to beginning if not possible.
		}
		loadBitmap();
	}
	/**
	 * Closes any earlier cursor and recycles the current bitmap before requerying, so a reload
	 * never holds two cursors.
	 */
	public Cursor createCursor(){
		if(cursor!=null){
			cursor.close();
		}
		if(bitmap!=null){
			bitmap.recycle();
			bitmap=null;
		}
		ContentResolver cr=context.getContentResolver();
		cursor=cr.query(PhotoSafeConstants.PHOTO_BASE_URI, null, null, null, "datetaken DESC");
		logger.debug("cursor = "+cursor);
		return cursor;
	}
	/**
	 * Does nothing when the cursor is empty or off its rows, which leaves the current bitmap
	 * untouched.
	 */
	private void loadBitmap(){
		if(cannotReadFromCursor()){
			return;
		}
		final String fileName=DbUtil.readString(cursor, "_data");

		BitmapFactory.Options inOptions=new BitmapFactory.Options();
		inOptions.inSampleSize=1;
		inOptions.inDither = false;
	    inOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		// The replaced bitmap survives one more load, and the one before it is recycled now.
		if(bitmap!=null){
			if(prevBitmap!=null){
				prevBitmap.recycle();
				prevBitmap=null;
				System.gc();             //to ensure memory release of previous bitmap
			}
			prevBitmap=bitmap;
			bitmap=null;
		}
		
			inOptions.inSampleSize=1;
			// Sample sizes 1 to 99 are tried in turn until both sides fit. For example, an
			// 8000x6000 photo fails at size 1 and at size 2 (4000 wide), and a smaller decode is
			// then tried. An OutOfMemoryError also moves on to the next size. If every size fails,
			// bitmap can be left recycled or null.
			for(;inOptions.inSampleSize<100;++inOptions.inSampleSize){
				try{
					bitmap=BitmapFactory.decodeFile(fileName,inOptions);
					if(bitmap == null){
						
						logger.error("Cannot decode "+fileName);
						return;
					}
					//largest accepted width or height of the decoded bitmap
					int maxSize=3379;
					if(bitmap.getWidth()<=maxSize &&
							bitmap.getHeight()<=maxSize){
						return;
					}
					bitmap.recycle();
				}catch(OutOfMemoryError e){
					logger.info("Out of memory");
				}
			}
	}
	/**
	 * True for a null or empty cursor, or one positioned before the first row or after the last.
	 */
	public boolean cannotReadFromCursor(){
		if(cursor==null || cursor.isAfterLast() || cursor.isBeforeFirst()
				|| cursor.getCount()==0){
			return true;
		}
		return false;
	}
	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public boolean hasNext() {
		// False on the last row, so scrollNext stops there instead of moving past the end.
		return !cannotReadFromCursor() && cursor.isLast() == false;
	}

	@Override
	public void scrollNext() {
		if(cannotReadFromCursor()){
			return;
		}
		if(hasNext()){
			cursor.moveToNext();
			loadBitmap();
		}
	}

	@Override
	public boolean hasPrevious() {
		return !cannotReadFromCursor() && cursor.isFirst() == false;
	}

	@Override
	public void scrollPrevious() {
		if(cannotReadFromCursor()){
			return;
		}
		if(hasPrevious()){
			cursor.moveToPrevious();
			loadBitmap();
		}
	}

	@Override
	public void onDestroy() {
		if(cursor!=null){
			cursor.close();
		}
		if(bitmap!=null){
			bitmap.recycle();
			bitmap=null;
		}
		if(prevBitmap!=null){
			prevBitmap.recycle();
			prevBitmap=null;
		}
	}
	public ImageMeta getImageMeta(){
		if(cannotReadFromCursor()){
			return null;
		}
		return new ImageMeta(cursor);
	}
	/**
	 * Keeps the old index when it still exists. For example, index 5 with a new count of 5 moves
	 * to the last row, index 4.
	 */
	public void reload(){
		int initialPos=cursor.getPosition();
		int countOld=cursor.getCount();
		createCursor();
		int countNew=cursor.getCount();
		logger.info("oldCount = "+countOld+" count = "+countNew);
		if(initialPos < countNew){
			cursor.moveToPosition(initialPos);
		} else {
			cursor.moveToLast();
		}
		loadBitmap();
	}
	/**
	 * Deletes the thumbnail and then the provider row. The cursor is not requeried, so the row
	 * stays in it until reload runs. Returns the file path, or null when no row is current.
	 */
	public String deleteCurrent(){
		String dataPath=null;
		if(cannotReadFromCursor()){
			return dataPath;
		}
		long photoId=DbUtil.readLong(cursor, "_id");
		Uri uri=ContentUris.withAppendedId(PhotoSafeConstants.PHOTO_BASE_URI, photoId);
		dataPath=DbUtil.readString(cursor, "_data");
		
		//delete thumbnail
		ImageSampleUtil.deleteThumbNail(PhotoSafeConstants.getImportThumbDir(context), dataPath);
		
		ContentResolver cs=context.getContentResolver();
		int count=cs.delete(uri, null, null);
		logger.info("Deleted "+count);
		return dataPath;
	}
	public Uri getUri(){
		if(cannotReadFromCursor()){
			return null;
		}
		long photoId=DbUtil.readLong(cursor, "_id");
		return ContentUris.withAppendedId(PhotoSafeConstants.PHOTO_BASE_URI, photoId);
	}
	/**
	 * Returns 0 when no row is readable, the same value as the first row.
	 */
	public int getPosition(){
		if(cannotReadFromCursor()){
			return 0;
		}
		return cursor.getPosition();
	}
}
