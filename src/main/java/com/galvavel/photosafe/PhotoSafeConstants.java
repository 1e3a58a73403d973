package com.galvavel.photosafe;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Where PhotoSafe keeps its files. Everything lives under a folder on external storage named
 * after the package, so it outlives a reinstall; the thumbnail caches sit beside the hidden files,
 * not among them.
 */
public class PhotoSafeConstants {
	public static final Uri PHOTO_BASE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/** This app and its clone; each looks for the other at start. */
	public static final String[] PHOTO_SAFE_PACKAGES = {"com.galvavel.photosafe", "com.galvavel.photosafeclone"};

	public static String getBaseDir(Context context) {
		return Environment.getExternalStorageDirectory() + "/" + context.getPackageName();
	}

	/**
	 * Hidden files and their "_met" files.
	 */
	public static String getSelfDir(Context context) {
		return getBaseDir(context) + "/.hide";
	}

	public static File[] getSelfDirs(Context context) {
		return new File[] {new File(getSelfDir(context))};
	}

	public static String getSelfThumbDir(Context context) {
		return getBaseDir(context) + "/.thumb";
	}

	public static String getImportThumbDir(Context context) {
		return getBaseDir(context) + "/.import_thumb";
	}

	public static String getFilePass(Context context) {
		return getBaseDir(context) + "/.pass";
	}

	public static String getFileTimes(Context context) {
		return getBaseDir(context) + "/.times";
	}
}
