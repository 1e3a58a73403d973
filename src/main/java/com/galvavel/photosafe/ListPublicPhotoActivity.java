/*
 * Lists public photos from PHOTO_BASE_URI through a cursor adapter; a tap either opens the viewer
 * or hides the photo. The static hidePhoto checks that the private directory exists, is a
 * directory and is writable. It writes the serialized ImageMeta to "<name>_met", where name is a
 * free millisecond timestamp, then moves the image to "<selfDir>/<name>". On success the instance
 * hidePhoto drops the row from the adapter and asks the media scanner to rescan the old path.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galvavel.util.StringUtil;
import com.galvavel.util.log.Logger;
import com.galvavel.util.sdcard.SdcardErrorDialogFragment;
import com.galvavel.util.sdcard.SdcardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class ListPublicPhotoActivity extends ListPhotoActivity {
	private static final Logger logger = Logger.getLogger(ListPublicPhotoActivity.class);

	private CursorPhotoAdapter adapter;
	private PublicPictureCursorFactory cursorFactory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showHideRadio.setText(R.string.hide_photo);
	}

	/**
	 * Always returns false, and handleDefaultAction ignores the value.
	 */
	protected boolean viewPhoto() {
		int position = getPositionClicked();
		Intent intent = new Intent(this, ViewPublicPhotoActivity.class);
		intent.putExtra("IMAGE", position);
		startActivity(intent);
		return false;
	}

	@Override
	protected CachedListViewAdapter getAdapter(AdapterView<?> gridView) {
		// The factory is kept in a field so onDestroy can close it.
		cursorFactory = new PublicPictureCursorFactory(getContentResolver());
		adapter = new CursorPhotoAdapter(cursorFactory, PhotoSafeConstants.PHOTO_BASE_URI, PhotoSafeConstants.getImportThumbDir(this), this,
				gridView, 64, 64, R.layout.image_one, R.id.details_thumbnail_image);
		return adapter;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursorFactory != null) {
			cursorFactory.close();
		}
	}

	@Override
	public SharedPreferences getPreference() {
		return getSharedPreferences(ListPublicPhotoActivity.class.getName(), MODE_PRIVATE);
	}

	@Override
	protected void handleDefaultAction() {
		String clickPref = getClickPreference();
		if (CLICK_ZOOM.equals(clickPref)) {
			viewPhoto();
		} else {
			hidePhoto();
		}
	}

	private void hidePhoto() {
		int position = getPositionClicked();
		ImageMeta meta = adapter.getImageMeta(position);
		if (hidePhoto(this, meta)) {
			adapter.delete(position, meta.getFilename());
			broadcastDeletion(this, meta);
		}
	}

	/**
	 * Requests a media scan of the now-missing original path. Any failure is only logged.
	 */
	public static void broadcastDeletion(Activity a, ImageMeta meta) {
		try {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(meta.getFilename()));
			intent.setData(uri);
			a.sendBroadcast(intent);
		} catch (Exception e) {
			logger.error("Cannot send broadcast", e);
		}
	}

	/**
	 * Returns true only when the move succeeded. Each failed check shows a dialog and returns
	 * false.
	 */
	public static boolean hidePhoto(FragmentActivity activity, ImageMeta meta) {
		boolean result = false;
		String selfDir = PhotoSafeConstants.getSelfDir(activity);
		File dir = new File(selfDir);
		if (!dir.exists()) {
			boolean created = dir.mkdirs();
			if (!created) {
				SdcardErrorDialogFragment.showDialog(activity, "support@mail.example", R.string.fail_create_self_dir,
						"Cannot mkdirs " + dir.getAbsolutePath() + " in hidePhoto");
				return result;
			}
		}
		if (!dir.isDirectory()) {
			SdcardErrorDialogFragment.showDialog(activity, "support@mail.example", R.string.fail_create_self_dir,
					"Cannot mkdirs " + dir.getAbsolutePath() + " is not a directory");
			return result;
		}
		if (!dir.canWrite()) {
			SdcardErrorDialogFragment.showDialog(activity, "support@mail.example", R.string.fail_create_self_dir,
					"Cannot mkdirs " + dir.getAbsolutePath() + " cannot be written");
			return result;
		}

		String oldname = meta.getFilename();
		// The same timestamp names the image ("12345") and its companion ("12345_met"), the pair
		// ListPrivatePhotoActivity finds by adding "_met". Because this call sits outside the try,
		// its IllegalArgumentException goes to the caller.
		String newName = getUniqueName(selfDir);
		String metafileName = newName + "_met";
		File serializedImageFile = new File(selfDir + "/" + metafileName);

		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(new FileOutputStream(serializedImageFile));
			// The metadata is written before the move, so a failed move leaves a companion with no
			// image. The private list's onDestroy deletes such companions.
			objectOutputStream.writeObject(meta);

			File oldFile = new File(oldname);
			String newPath = selfDir + "/" + newName;
			File newFile = new File(newPath);
			result = StringUtil.moveFile(oldFile, newFile);
			if (result) {
				Toast.makeText(activity, R.string.made_private, Toast.LENGTH_LONG).show();
			} else {
				SdcardErrorDialogFragment.showDialog(activity, "support@mail.example", R.string.fail_hide_photo, "Could not move from "
						+ oldname + " to " + newPath + "\n" + SdcardUtil.getFileDetails(oldFile) + SdcardUtil.getFileDetails(newFile));
			}

		} catch (Exception ex) {
			logger.error("Cannot hide photo", ex);
			SdcardErrorDialogFragment.showDialog(activity, "support@mail.example", R.string.fail_hide_photo,
					SdcardUtil.getFileDetails(serializedImageFile), ex);
		} finally {
			// The stream is closed whether the write and move succeeded or not. A close failure is
			// only logged.
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (Exception ex) {
					logger.error("Cannot close meta file", ex);
				}
			}
		}
		return result;
	}

	/**
	 * Up to 10000 tries, 2 ms apart, each checking only the image name and not its "_met"
	 * companion. If all are taken, it throws.
	 */
	private static String getUniqueName(String selfDir) {
		for (int i = 0; i < 10000; i++) {
			long timestamp = System.currentTimeMillis();
			String name = Long.toString(timestamp);
			File f = new File(selfDir + "/" + name);
			if (!f.exists()) {
				return name;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {

			}
		}
		logger.error("Cannot find unique name");
		throw new IllegalArgumentException("Cannot find unique name");
	}
}
