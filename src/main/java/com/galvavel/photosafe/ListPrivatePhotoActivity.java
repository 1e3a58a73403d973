/*
 * Lists hidden photos from the app's own directories; a tap either opens the viewer at that
 * position or restores the photo to public storage. unhidePhoto reads the photo's "_met" companion
 * to find its original path, makes that directory or falls back to DCIM/Camera, and moves the
 * image there. It then removes the thumbnail, inserts a MediaStore row built from the metadata and
 * deletes the companion file. Name clashes get a "-phs<millis>" stamp from genUniqueFileName.
 * onDestroy deletes companion files whose image is gone.
 */
package com.galvavel.photosafe;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galvavel.util.ImageSampleUtil;
import com.galvavel.util.StringUtil;
import com.galvavel.util.SuffixAvoidNameFilter;
import com.galvavel.util.SuffixNameFilter;
import com.galvavel.util.log.Logger;
import com.galvavel.util.sdcard.SdcardErrorDialogFragment;
import com.galvavel.util.sdcard.SdcardUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListPrivatePhotoActivity extends ListPhotoActivity {
	private static final Logger logger = Logger.getLogger(ListPrivatePhotoActivity.class);
	private PhotoFileImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showHideRadio.setText(R.string.show_photo);
	}

	@Override
	protected CachedListViewAdapter getAdapter(AdapterView<?> gridView) {
		// Images and their "_met" companions share a directory. This filter is keyed on that
		// suffix, just as getHiddenPhotoCount uses it to count images.
		FilenameFilter fileFilter = new SuffixAvoidNameFilter("_met");
		adapter = new PhotoFileImageAdapter(this, gridView, 64, 64,
				PhotoSafeConstants.getSelfDirs(this), PhotoSafeConstants.getSelfThumbDir(this), fileFilter,
				R.layout.image_one, R.id.details_thumbnail_image);
		return adapter;
	}

	private void unhidePhoto() {
		int position = getPositionClicked();
		File f = adapter.getImageFileAt(position);

		unhidePhoto(this, f);

		// The grid is reloaded so the moved file leaves the list.
		adapter.reloadContent();
	}

	/**
	 * Static, so any FragmentActivity can restore a file. Each failure shows an error dialog and
	 * returns, and any exception is caught at the end.
	 */
	public static void unhidePhoto(FragmentActivity fa, File f) {
		try {
			if (!SdcardUtil.isSdcardWritable(fa)) {
				SdcardErrorDialogFragment.showDialog(fa, "support@mail.example", R.string.fail_restore, "SDCard not writable for unhide");
				return;
			}

			// The companion's path is the image path plus "_met", the same name hidePhoto writes
			// next to the hidden image.
			File f_met = new File(f.getAbsolutePath() + "_met");

			ImageMeta meta = ImageMetaUtil.getImageMeta(f_met);
			boolean success = false;

			String oldName = meta.getFilename();
			// The stored path is split at its last slash, e.g. "/sdcard/Pics/a.jpg" gives dir
			// "/sdcard/Pics" and base "a.jpg". A path with no slash makes substring(0, -1) throw,
			// which the catch below handles.
			String oldDir = oldName.substring(0, oldName.lastIndexOf('/'));
			String oldBase = oldName.substring(oldName.lastIndexOf('/') + 1);
			File d = new File(oldDir);
			if (d.exists()) {
				success = true;
			} else {
				success = d.mkdirs();
			}
			String cameraDir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Camera";
			// If the original directory can't be found or created, DCIM/Camera on external storage
			// is tried next.
			if (!success) {
				d = new File(cameraDir);
				if (d.exists()) {
					success = true;
				} else {
					success = d.mkdirs();
				}
			}
			if (!success) {
				SdcardErrorDialogFragment.showDialog(fa, "support@mail.example", R.string.fail_restore,
						"Directories tried: " + oldDir + ", " + cameraDir);
				return;
			}

			File newFileName = new File(d.getAbsolutePath() + "/" + oldBase);
			// Case of the file name already existing.
			String uniqueFileName = null;
			if (newFileName.exists()) {
				// If all ten stamped names are taken, genUniqueFileName returns null, new
				// File(null) throws, and the catch below handles it.
				uniqueFileName = genUniqueFileName(newFileName.getAbsolutePath());
				newFileName = new File(uniqueFileName);
			}

			if (!StringUtil.moveFile(f, newFileName)) {
				SdcardErrorDialogFragment.showDialog(fa, "support@mail.example", R.string.fail_restore);
				return;
			}

			// The thumbnail is keyed by the hidden path, so it is removed only after the move.
			ImageSampleUtil.deleteThumbNail(PhotoSafeConstants.getSelfThumbDir(fa), f.getAbsolutePath());

			ContentResolver cr = fa.getContentResolver();

			ContentValues values = meta.getContentValues();
			// Path and display name are replaced with the real destination, which may differ from
			// the stored one after a clash or the Camera fallback.
			values.put(MediaStore.MediaColumns.DATA, newFileName.getAbsolutePath());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, newFileName.getName());

			Uri uri = cr.insert(PhotoSafeConstants.PHOTO_BASE_URI, values);
			logger.debug("Uri = " + uri);
			// The companion is deleted only after the move and the insert; if either throws first,
			// it is kept. A null insert result is only logged.
			f_met.delete();
			if (uniqueFileName != null) {
				String message = fa.getResources().getString(R.string.made_public_conflict);
				message = MessageFormat.format(message, oldName, uniqueFileName);
				Toast.makeText(fa, message, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(fa, R.string.made_public, Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			logger.error("Cannot show photo", ex);
			SdcardErrorDialogFragment.showDialog(fa, "support@mail.example", R.string.fail_restore, ex);
		}
	}

	// Tries up to 10 time-stamped names; returns null if all of them exist.
	public static String genUniqueFileName(String previousName) {
		String name = previousName;
		File f = new File(name);
		// A name that doesn't exist is returned unchanged. Each try stamps the original
		// previousName rather than the last attempt.
		for (int i = 0; (f.exists()) && (i < 10); i++) {
			// Make sure time stamp is different.
			if (i > 0) {
				try {
					// The 2 ms pause before each retry makes currentTimeMillis move on, so the
					// next stamp differs.
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
			}
			name = insertTimeStampToFilename(previousName);
			f = new File(name);
		}
		if (f.exists()) {
			name = null;
		}
		return name;
	}

	private static String insertTimeStampToFilename(String filename) {
		String stampedName = null;
		// Get extension.
		Pattern namePattern = Pattern.compile("^(.+)[.]([^.]+)$");
		Matcher matcher = namePattern.matcher(filename);
		if (matcher.matches()) {
			String base = matcher.group(1);
			String extension = matcher.group(2);
			base = insertTimestampToBase(base);
			stampedName = base + "." + extension;
		} else {
			stampedName = insertTimestampToBase(filename);
		}
		return stampedName;
	}

	private static String insertTimestampToBase(String base) {
		long ts = System.currentTimeMillis();
		// Remove old time stamp.
		Pattern reverse = Pattern.compile("^(.+)-(phs\\d{5,})$");
		Matcher reverseMatch = reverse.matcher(base);
		if (reverseMatch.matches()) {
			base = reverseMatch.group(1);
			base += "-phs" + ts;
		} else {
			base += "-phs" + ts;
		}
		return base;
	}

	private void viewPhoto() {
		int position = getPositionClicked();
		Intent intent = new Intent(this, ViewPrivatePhotoActivity.class);
		intent.putExtra("IMAGE", position);
		startActivity(intent);
	}

	/**
	 * Counts the non-"_met" entries in getSelfDir only, and returns 0 if the directory is missing.
	 */
	public static int getHiddenPhotoCount(Context c) {
		int count = 0;
		File dir = new File(PhotoSafeConstants.getSelfDir(c));
		if (dir.exists()) {
			SuffixAvoidNameFilter filenameFilter = new SuffixAvoidNameFilter("_met");
			String[] filenames = dir.list(filenameFilter);
			count += filenames.length;
		}
		return count;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Delete meta files whose image file no longer exists.
		File serializedImageDir = new File(PhotoSafeConstants.getSelfDir(this));
		if (serializedImageDir.exists()) {
			SuffixNameFilter filenameFilter = new SuffixNameFilter("_met");
			String[] filenames = serializedImageDir.list(filenameFilter);
			for (String filename : filenames) {
				// lastIndexOf takes the final "_met", e.g. "123_met" points to image "123".
				String base = filename.substring(0, filename.lastIndexOf("_met"));
				File bitmapFile = new File(PhotoSafeConstants.getSelfDir(this) + "/" + base);
				if (!bitmapFile.exists()) {
					File missingBitmap = new File(PhotoSafeConstants.getSelfDir(this) + "/" + filename);
					logger.debug("Deleting " + missingBitmap);
					missingBitmap.delete();
				}
			}
		}
	}

	@Override
	public SharedPreferences getPreference() {
		// The preference file is named after this class, so the click choice is kept apart from
		// the public screen's.
		return getSharedPreferences(ListPrivatePhotoActivity.class.getName(), MODE_PRIVATE);
	}

	@Override
	protected void handleDefaultAction() {
		String clickPref = getClickPreference();
		// Any value other than CLICK_ZOOM restores the photo.
		if (CLICK_ZOOM.equals(clickPref)) {
			viewPhoto();
		} else {
			unhidePhoto();
		}
	}

}
