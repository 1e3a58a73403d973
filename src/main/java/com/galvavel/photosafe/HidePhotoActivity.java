/*
 * Receives shared images and hides them through ListPublicPhotoActivity. A single shared image is
 * shown first with a hide button, unless the KEY_HIDE_DIRECT extra asks to hide it at once;
 * several shared images are hidden one by one without a preview. Hiding reads the image's metadata
 * from the first row of the shared URI, and deletion is broadcast only after hiding succeeds. Each
 * path ends by finishing the activity.
 */
package com.galvavel.photosafe;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvavel.util.DbUtil;
import com.galvavel.util.ImageSampleUtil;
import com.galvavel.util.log.Logger;

import java.util.ArrayList;

public class HidePhotoActivity extends PhotoSafeActivity{
	final static Logger logger = Logger.getLogger(HidePhotoActivity.class);
	private static final String KEY_HIDE_DIRECT = "KEY_HIDE_DIRECT";//Hide directly instead of displaying content for consent
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleSendImage(intent); // Handle single image being sent
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleSendMultipleImages(intent); // Handle multiple images being sent
			}
		}
	}
	
	/**
	 * The checks run in order: an unreadable path, a file already inside the hide directory, then
	 * an image that cannot be decoded each end the activity with a matching message; only after
	 * all three pass is the hide button wired.
	 */
	private void handleSendImage(Intent intent) {
		boolean hideDirect = intent.getExtras().getBoolean(KEY_HIDE_DIRECT, false);
		if(hideDirect){
			hidePhoto(intent);
			finish();
			return;
		}
		setContentView(R.layout.hide_single_image_view);

		String path = getPath(intent);
		if(path == null){
			Toast.makeText(this, R.string.fail_hide_photo, Toast.LENGTH_LONG)
			.show();
			finish();
			return;
		}
		if(path.contains("com.galvavel.photosafe/.hide")){
			Toast.makeText(this, R.string.fail_already_hidden_photo, Toast.LENGTH_LONG)
			.show();
			finish();
			return;
			
		}
		Bitmap bitmap = getBitmap(intent);
		if(bitmap == null){
			Toast.makeText(this, R.string.fail_open_photo, Toast.LENGTH_LONG)
			.show();
			finish();
			return;
		}

		ImageView image_view = (ImageView) findViewById(R.id.image_view);
		image_view.setImageBitmap(bitmap);
		
		Button hideButton = (Button) findViewById(R.id.hideButton);
		hideButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				hidePhoto(intent);

				finish();
			}
		});
	}
	/**
	 * Queries the shared URI with every column and returns the DATA path of its first row, or null
	 * when there is no URI, no row or no DATA column.
	 */
	public String getPath(Intent intent) {
		String result = null;
		
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri != null) {
		    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try{
			    // Move to first row
				if(cursor.moveToFirst()) {
				    if(cursor.isAfterLast()){
				    	return result;
				    }
				    int dataColumnIndex = cursor.getColumnIndex(Media.DATA);
				    if(dataColumnIndex < 0){
				    	return result;
				    }
				    result = DbUtil.readString(cursor, Media.DATA);
				    logger.info("Hiding file " + result);
				}
			}finally{
				cursor.close();
			}
		}
		
		return result;
	}

	/**
	 * Decodes the image from the first row's DATA path, bounded to at most 3379 pixels each way;
	 * it returns null at each point where getPath would also fail.
	 */
	public Bitmap getBitmap(Intent intent) {
		Bitmap bitmap = null;
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri != null) {
		    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try{
				if(cursor.moveToFirst()) {
				    if(cursor.isAfterLast()){
				    	return bitmap;
				    }
				    int dataColumnIndex = cursor.getColumnIndex(Media.DATA);
				    if(dataColumnIndex < 0){
				    	return bitmap;
				    }
				    String path = DbUtil.readString(cursor, Media.DATA);
				    if(path == null){
				    	return bitmap;
				    }
					bitmap = decodeImageFileWithinGlLimit(path);
				}
			}finally{
				cursor.close();
			}
		}

		return bitmap;
	}
	public static Bitmap decodeImageFileWithinGlLimit(String path) {
		return ImageSampleUtil.decodeFileWithMaxBound(
				path, 3379, 3379);
	}

	/**
	 * Hides the image in the first row of the shared URI. Deletion is broadcast only when hiding
	 * succeeds. Exceptions are logged and shown as a failed hide, and the cursor is always closed;
	 * callers finish the activity themselves.
	 */
	public void hidePhoto(Intent intent) {
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri == null) {
			finish();
			return;
		}
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		try{
			// Move to first row
			if(cursor.moveToFirst()) {
			    if(cursor.isAfterLast()){
			    	finish();
			    }
			    // The metadata is captured before hiding, so the deletion broadcast still names
			    // the original file.
			    ImageMeta meta = new ImageMeta(cursor);
			    boolean result = ListPublicPhotoActivity.hidePhoto(this, meta);
			    
			    if(result){
			    	ListPublicPhotoActivity.broadcastDeletion(this, meta);
			    }
			}else{
				finish();
			}
		}catch (Exception e) {
			logger.error("Cannot open file", e);
			Toast.makeText(this, R.string.fail_hide_photo, Toast.LENGTH_LONG).show();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Each URI is wrapped in a fresh intent, because hidePhoto reads only EXTRA_STREAM; a null
	 * list skips straight to finish.
	 */
	void handleSendMultipleImages(Intent intent) {
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			for (Uri uri : imageUris) {
				hidePhoto(new Intent().putExtra(Intent.EXTRA_STREAM, uri));
			}
		}
		finish();
	}
}
