package com.galvavel.util.sdcard;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.galvavel.util.log.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * External storage checks, listings and the details that go into error reports.
 */
public class SdcardUtil {
	private static final Logger logger = Logger.getLogger(SdcardUtil.class);

	public interface ScannerCompletionListener {
		void onScanCompleted(String path, Uri uri);
	}

	/**
	 * True when the folder named after the package exists on more than one external storage
	 * volume (the roots of the app's external files dirs, cut before "/Android/").
	 */
	public static boolean hasDupe(Context context) {
		File[] filesDirs = context.getExternalFilesDirs(null);
		Set<String> roots = new HashSet<String>();
		if (filesDirs != null) {
			for (File filesDir : filesDirs) {
				if (filesDir == null) {
					continue;
				}
				String path = filesDir.getAbsolutePath();
				int pos = path.indexOf("/Android/");
				if (pos > 0) {
					roots.add(path.substring(0, pos));
				}
			}
		}
		int found = 0;
		for (String root : roots) {
			if (new File(root, context.getPackageName()).exists()) {
				found++;
			}
		}
		if (found > 1) {
			logger.info("Package folder found on " + found + " volumes");
		}
		return found > 1;
	}

	/**
	 * True when external storage is mounted and its directory can be written.
	 */
	public static boolean isSdcardWritable(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		File dir = Environment.getExternalStorageDirectory();
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	/**
	 * The files (not folders) of dirs that pass filter, newest first; a tie goes to the greater
	 * name. Missing or unreadable dirs are skipped.
	 */
	public static List<File> listFilesByFreshness(File[] dirs, FilenameFilter filter) {
		List<File> result = new ArrayList<File>();
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir == null) {
					continue;
				}
				File[] files = dir.listFiles(filter);
				if (files == null) {
					continue;
				}
				for (File file : files) {
					if (file.isFile()) {
						result.add(file);
					}
				}
			}
		}
		Collections.sort(result, new Comparator<File>() {
			public int compare(File a, File b) {
				long am = a.lastModified();
				long bm = b.lastModified();
				if (am != bm) {
					return am > bm ? -1 : 1;
				}
				return b.getName().compareTo(a.getName());
			}
		});
		return result;
	}

	public static String getSdcardDebugInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("SDCard state = ").append(Environment.getExternalStorageState()).append("\n");
		File dir = Environment.getExternalStorageDirectory();
		sb.append("External storage dir = ").append(dir).append("\n");
		if (dir != null) {
			addFileDetails(sb, " ", dir);
			addFileDetails(sb, " ", new File(dir, context.getPackageName()));
		}
		return sb.toString();
	}

	/**
	 * Appends one line: indent, path, exists, dir, read, write, size and last modified time.
	 */
	public static void addFileDetails(StringBuilder sb, String indent, File file) {
		sb.append(indent).append(file.getAbsolutePath());
		sb.append(" exists=").append(file.exists());
		sb.append(" dir=").append(file.isDirectory());
		sb.append(" read=").append(file.canRead());
		sb.append(" write=").append(file.canWrite());
		sb.append(" size=").append(file.length());
		long modified = file.lastModified();
		sb.append(" modified=");
		if (modified > 0) {
			sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(modified)));
		} else {
			sb.append("-");
		}
		sb.append("\n");
	}

	public static String getFileDetails(File file) {
		StringBuilder sb = new StringBuilder();
		addFileDetails(sb, "", file);
		return sb.toString();
	}

	/**
	 * Asks the media scanner to bring the media store in line with the file at path; the listener
	 * hears of the path and the media uri (null when the file is gone) on the scanner's thread.
	 */
	public static void scanMediaFile(Context context, String path, final ScannerCompletionListener listener) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String scannedPath, Uri uri) {
						logger.debug("Scanned " + scannedPath + " uri = " + uri);
						if (listener != null) {
							listener.onScanCompleted(scannedPath, uri);
						}
					}
				});
	}
}
