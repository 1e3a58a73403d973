/*
 * Shows one thumbnail per row of a media-store cursor in an AdapterView, keeping decoded bitmaps
 * in a list indexed by row position. getView fills the requested row at once and pings the nested
 * Handler. Each handler message evicts bitmaps far outside the visible window, repairs visible
 * children whose tag does not match their position, and then decodes at most one missing bitmap
 * before pinging again, so loading is spread over successive messages. Every per-row lookup moves
 * the one shared cursor, and reloadContent re-queries and rebuilds the cache.
 */
package com.galvavel.photosafe;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvavel.util.DbUtil;
import com.galvavel.util.ImageSampleUtil;
import com.galvavel.util.StringUtil;
import com.galvavel.util.log.Logger;

import java.io.File;
import java.util.ArrayList;

public class CursorPhotoAdapter extends BaseAdapter implements CachedListViewAdapter{
	public interface CursorFactory{
		Cursor createCursor();
	}
	private static final Logger logger = Logger.getLogger(CursorPhotoAdapter.class);
	/**
	 * Rows kept decoded on each side of the visible window; e.g. with rows 50 to 59 visible, rows
	 * 20 to 89 may stay cached and the rest are recycled.
	 */
	private static final int CACHE_SIZE = 30; 

	private Cursor cursor;
	private int imageLayout, imageId;
	private CursorFactory cursorFactory;
	private Context context;
	private Uri fullBaseUri;
	private int maxWidthInGallery, maxHeightInGallery;
	private AdapterView<?> adapterView;
	private String thumbDir;
	private ImageHandler handler;
	/**
	 * One slot per cursor row, null until decoded; sized to the row count on each rebuild so
	 * get(position) is valid for any position below getCount.
	 */
	private ArrayList<Bitmap> bitmaps;

	private void clearBitmap(int position){
		Bitmap bitmap = bitmaps.get(position);
		if(bitmap != null){
			logger.debug("Freeing " + position);
			bitmap.recycle();
			bitmaps.set(position, null);
		}
	}
	/**
	 * A slot that is empty or holds a recycled bitmap is decoded again; a failed decode stores
	 * null, so the row is retried on the next call.
	 */
	private Bitmap loadBitmapAt(int position) {
		Bitmap bitmap = bitmaps.get(position);
		if(bitmap == null || bitmap.isRecycled()){
			logger.debug("loadBitmapAt: cache["+position+"] = " + bitmap);
			bitmap = getThumbNail(position);
			bitmaps.set(position, bitmap);
		}
		return bitmap;
	}
	/**
	 * Returns null when there is no cursor or the position is out of range, otherwise a thumbnail
	 * bounded by the gallery size, built from the row's DATA file.
	 */
	@Override
	public Bitmap getThumbNail(int position) {
		Bitmap bitmap = null;
		if(cursor != null){
			boolean ok = cursor.moveToPosition(position);
			if(ok){
				String path = DbUtil.readString(cursor, Media.DATA);
				logger.debug("Loading " + position + " " + path);
				File file = new File(path);
				bitmap = ImageSampleUtil.getImageThumbNail(file, thumbDir, maxWidthInGallery, maxHeightInGallery);
			}
		}
		return bitmap;
	}
	/**
	 * Must run on a thread with a Looper, because the no-argument Handler constructor binds to the
	 * current thread's looper.
	 */
	public CursorPhotoAdapter(CursorFactory cursorFactory, Uri fullBaseUri, String thumbDir, Context context, AdapterView<?> adapterView,
			int maxWidthInGallery, int maxHeightInGallery, final int imageLayout, final int imageId) 
	{
		this.fullBaseUri = fullBaseUri;
		this.thumbDir = thumbDir;
		this.cursorFactory = cursorFactory;
		this.context = context;
		this.adapterView = adapterView;
		this.maxWidthInGallery = maxWidthInGallery;
		this.maxHeightInGallery = maxHeightInGallery;
		
		this.imageLayout = imageLayout;
		this.imageId = imageId;
		logger.debug("constructor");
		initializeFilesAndCache();
		handler = new ImageHandler();
	}
	/**
	 * Old bitmaps are recycled first, and then every visible child loses its tag and image, so no
	 * view keeps a recycled bitmap or a position from the previous cursor; only then is the new
	 * cursor queried and the cache sized to its row count.
	 */
	private void initializeFilesAndCache(){
		if(bitmaps != null){
			for(Bitmap bitmap : bitmaps){
				if(bitmap != null){
					logger.info("Recycling bitmap " + bitmap);
					bitmap.recycle();
				}
			}
		}
		
		int childCount = adapterView.getChildCount();
		for(int i = 0; i < childCount; i++){
			View view = adapterView.getChildAt(i);
			view.setTag(null);
			ImageView imageView = (ImageView)view.findViewById(imageId);
			imageView.setImageBitmap(null);
		}
		
		cursor = cursorFactory.createCursor();
		
		if(cursor != null){
			int cnt = cursor.getCount();
			logger.info("Reset cache");
			bitmaps = new ArrayList<Bitmap>(cnt);
			for(int i = 0; i < cnt; i++){
				bitmaps.add(null);
			}
		}else{
			bitmaps = new ArrayList<Bitmap>(0);
		}
	}
	@Override
	public void flushCache() {
	}

	@Override
	public int getCount() {
		return cursor == null? 0 : cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled view already tagged with this position, with a cached bitmap and a live drawable,
	 * is returned untouched; otherwise the bitmap is loaded synchronously. The tag is set only
	 * when a bitmap was obtained, so a failed row stays untagged and the handler retries it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;		
		
		Integer tag = new Integer(position);
		
		if(convertView != null){
			Object vTag = convertView.getTag();
			if(tag.equals(vTag))
			{
				if(bitmaps.get(position) != null){
					ImageView imageView = (ImageView) convertView.findViewById(imageId);
					BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
					if(bd == null || bd.getBitmap() == null || bd.getBitmap().isRecycled()){
						logger.info("Need to reload position " + position);
					}else{
						logger.info("No need to reload position " + position);
						return convertView;
					}
				}
			}
		}else
		{
			LayoutInflater vi = LayoutInflater.from(context);
			
			v = vi.inflate(imageLayout, null, false); 
		}
		Bitmap bm = loadBitmapAt(position);
		setBitmap(position, parent, v, bm);
		if(bm != null){
			v.setTag(tag);
		}
		handler.ping();
		
		return v;
	}
	private void setBitmap(int position, ViewGroup parent, View v, Bitmap bm) {
		ImageView image_view = (ImageView) v.findViewById(imageId);
		image_view.setImageBitmap(bm);
	}
	/**
	 * After the cursor is closed, handler messages return without work or further pings until
	 * reloadContent creates a new cursor.
	 */
	public void clearStaleThumbs(){
		if(cursor != null){
			cursor.close();
			
			ImageSampleUtil.clearStaleThumbs(thumbDir);
		}
	}
	public boolean delete(int position){
		throw new UnsupportedOperationException("cannot delete");
	}
	/**
	 * Deletes only when the row at position still has DATA equal to fileName, so a stale position
	 * cannot remove a different image; the thumbnail goes first, then the provider row, then the
	 * cache is rebuilt. Returns true only when the provider reports a deleted row.
	 */
	public boolean delete(int position, String fileName){
		if(cursor != null){
			if(cursor.moveToPosition(position)){
				long id = DbUtil.readLong(cursor, Media._ID);
				Uri url = ContentUris.withAppendedId(fullBaseUri, id);
				String data = DbUtil.readString(cursor, Media.DATA);
				if(StringUtil.equals(data, fileName)){
					ImageSampleUtil.deleteThumbNail(thumbDir, data);
					ContentResolver cr = context.getContentResolver();
					int count = cr.delete(url, null, null);
					logger.info("Deleting " + position); 
					reloadContent();
					
					return count > 0;
				}
			}
		}
		return false;			
	}
	@Override
	public Uri getUri(int position) {
		if(cursor != null){
			if(cursor.moveToPosition(position)){
				long id = DbUtil.readLong(cursor, Media._ID);
				return ContentUris.withAppendedId(fullBaseUri, id);
			}
		}
		return null;
	}
	public ImageMeta getImageMeta(int position) {
		if(cursor != null){
			if(cursor.moveToPosition(position)){
				return new ImageMeta(cursor);
			}
		}
		return null;
	}
	@Override
	public void reloadContent() {
		logger.debug("reloading");
		initializeFilesAndCache();
		
		// notifyDataSetChanged must follow the rebuild so the adapter view asks for the new count
		// and rows.
		notifyDataSetChanged();
	}
	
	public String getFileName(int position) {
		ImageMeta meta = getImageMeta(position);
		return meta == null ? null : meta.getFilename();
	}

	private class ImageHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(cursor == null || cursor.isClosed()){
				return;
			}
			int firstVisibleIdx = adapterView.getFirstVisiblePosition();
			int lastVisibleIdx = adapterView.getLastVisiblePosition();
			int visibleCnt = adapterView.getChildCount();

			populateImageCache(firstVisibleIdx, lastVisibleIdx, visibleCnt);
			
			//clear wrong tags /////////////////////////////////////////////////
			for(int i = 0; i < visibleCnt; i++){
				View v = adapterView.getChildAt(i);
				ImageView imageView = (ImageView) v.findViewById(imageId);
				BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
				if(bd != null && bd.getBitmap() != null && bd.getBitmap().isRecycled()){
					logger.info("Cleared bitmap due to recycling");
					imageView.setImageBitmap(null);
				}
				
				Object vTag = v.getTag();
				// Child i must show position firstVisibleIdx + i; e.g. with position 50 first,
				// child 3 needs tag 53, or it is blanked and untagged so a later pass reloads it.
				int curIdx = firstVisibleIdx + i;
				Integer tag = new Integer(curIdx);
				if(!(tag.equals(vTag))){
					logger.info("Cleared bitmap due to incorrect tag");
					imageView.setImageBitmap(null);
					v.setTag(null);
				}
			}
		}
		// Performs at most one load per message and pings again to continue
		private void populateImageCache(int firstVisibleIdx, int lastVisibleIdx,
				int visibleCnt) {
			if(bitmaps == null){
				return;
			}
			//Do unconditional cleanup first
			for(int i = 0; i < firstVisibleIdx - CACHE_SIZE; i++){
				clearBitmap(i);
			}
			// Both cleanup loops can be empty: the first does nothing while firstVisibleIdx is 30
			// or less, the second when fewer than 31 rows follow the window.
			for(int i = lastVisibleIdx + CACHE_SIZE + 1; i < bitmaps.size(); i++){
				clearBitmap(i);
			}
			
			//preload set bitmap data ///////////////////////////////////////////
			for(int i = 0; i < visibleCnt; i++){
				View view = adapterView.getChildAt(i);
				Object vTag = view.getTag();
				int curIdx = firstVisibleIdx + i;
				Integer tag = new Integer(curIdx);
				// Visible rows take priority: the first child with a mismatched tag is loaded,
				// shown and tagged before any off-screen row is considered.
				if(!tag.equals(vTag))
				{ // loading is required
					Bitmap bitmap = loadBitmapAt(curIdx);
					setBitmap(curIdx, adapterView, view, bitmap);
					view.setTag(tag);
					adapterView.invalidate();
					ping();
					return;
				}
			}
			// Rows after the window are filled before rows before it, never past the last row;
			// e.g. with rows 50 to 59 visible out of 100, rows 60 to 89 are filled before 20 to
			// 49.
			for(int i = lastVisibleIdx + 1; i <= Math.min(lastVisibleIdx + CACHE_SIZE, bitmaps.size() - 1); i++){
				if(bitmaps.get(i) == null){
					logger.info("Proactively loading " + i);
					// An OutOfMemoryError ends preloading without a further ping; the next getView
					// ping starts it again.
					try {
						loadBitmapAt(i);
						ping();
					} catch (OutOfMemoryError e) {
						//  ignore
					}
					return;
				}
			}
			// When no slot in either range is empty, the method ends without pinging, so the cycle
			// stays idle until the next getView.
			for(int i = Math.max(firstVisibleIdx - CACHE_SIZE, 0); i < firstVisibleIdx; i++){
				if(bitmaps.get(i) == null){
					logger.info("Proactively loading " + i);
					try {
						loadBitmapAt(i);
						ping();
					} catch (OutOfMemoryError e) {
						//  ignore
					}
					return;
				}
			}
		}
		/**
		 * Removing any pending message first keeps at most one pass queued, so many getView calls
		 * during a scroll collapse into one pass.
		 */
		public void ping() {
			removeMessages(0);
			
			sendMessage(obtainMessage(0));
		}
	}
}
