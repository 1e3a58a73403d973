/*
 * Builds a feedback mail and hands it to any app that accepts an ACTION_SEND intent. The body
 * starts with the app version, the package name and system info. When a log is requested, it also
 * holds an error string, storage debug info, the parent directories of hidden images read from the
 * app's own directory, and the activities that view JPEG images. Each diagnostic helper catches
 * its own exceptions and returns a fallback line, so a failed probe shortens the body but never
 * stops the mail.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.MediaStore.Images.Media;

import com.galvavel.util.AppVersion;
import com.galvavel.util.PackageUtil;
import com.galvavel.util.StringUtil;
import com.galvavel.util.SuffixNameFilter;
import com.galvavel.util.VersionChecker;
import com.galvavel.util.log.Logger;
import com.galvavel.util.sdcard.SdcardUtil;
import com.galvavel.util.trace.CrashHandler;
import com.galvavel.util.trace.DefaultExceptionHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Iterator;

public class FeedbackUtil {
	private static final Logger logger = Logger.getLogger(FeedbackUtil.class);

	/**
	 * Same as the five-argument overload with no extra text appended.
	 */
	public static boolean startFeedbackEmail(Activity activity, boolean attachLog, int titleResId, String emailToSend){
		return startFeedbackEmail(activity, attachLog, titleResId, null, emailToSend);
	}
	/**
	 * Returns false when no app takes the mail, else true. The body is sent only when attachLog is true;
	 * otherwise the mail carries just a subject and a recipient.
	 */
	public static boolean startFeedbackEmail(Activity activity, boolean attachLog,
			int titleResId, String addend, String emailToSend) {
		String title = activity.getResources().getString(titleResId);
		AppVersion appVersion = VersionChecker.getCurrentVersion(activity);
		
		String body = "Current version = " + appVersion.getVersion() + "\n";
		body += "AppPackage = " + activity.getPackageName() + "\n";
		try{
			body += CrashHandler.getSystemInfo() + "\n";
		}catch (Exception e) {
			logger.error("Cannot get system info", e);
		}
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("message/rfc2822");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailToSend});
		if(attachLog){
			body += DefaultExceptionHandler.getErrorString(null, null)
			+ SdcardUtil.getSdcardDebugInfo(activity)
			+ getImageStorageDirs(activity)
			+ getActivityInfo(activity);
			if(!StringUtil.isEmpty(addend)){
				body += "\n\n";
				body += addend;
			}
			intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + body);
		}
		try{
			activity.startActivity(intent);
		}catch (ActivityNotFoundException e) {
			logger.error("No app to send feedback", e);
			return false;
		}
		return true;
	}
	/**
	 * Lists every activity that answers ACTION_VIEW for image/jpeg as package and class name; any
	 * failure yields a single fallback line instead.
	 */
	private static String getActivityInfo(Activity activity) {
		String result;
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		try{
			intent.setType("image/jpeg");
			StringBuilder sb = new StringBuilder();
			sb.append("Image view activities:");
			Iterator<ActivityInfo> iterator = PackageUtil.getActivities(activity, intent).iterator();
			while(iterator.hasNext()){
				ActivityInfo info = iterator.next();
				sb.append(" " + info.packageName + ": " + info.name + "\n");
			}
			result = sb.toString();
		}catch (Exception e) {
			result =  "Cannot get image view activities\n";
		}
		return result;
	}
	/**
	 * Reads each file ending in _met in the app's own directory as image metadata and reports
	 * details for each distinct parent directory of the images' DATA paths. A missing, unreadable
	 * or unlistable directory gives a one-line reason instead.
	 */
	private static String getImageStorageDirs(Activity activity) {
		String result;
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("image storage directories:\n");
			FilenameFilter metaSuffixFilter = new SuffixNameFilter("_met");
			String selfDirString = PhotoSafeConstants.getSelfDir(activity);
			File selfDir = new File(selfDirString);
			if(!selfDir.exists()){
				result = selfDirString + " does not exist";
			}else{
				// The do-while(false) block lets each failed check set result and break out early
				// without nesting.
				do{
					if(!selfDir.canRead()){
						result = selfDirString + " cannot be read";
						break;
					}
					File[] metaFiles = selfDir.listFiles(metaSuffixFilter);
					if(metaFiles == null){
						result = selfDirString + " cannot be listed";
						break;
					}
					
					HashSet<String> directories = new HashSet<String>();
					for(File metaFile : metaFiles){
						ImageMeta meta = ImageMetaUtil.getImageMeta(metaFile);
						ContentValues values = meta.getContentValues();
						if(values.containsKey(Media.DATA)){
							String filePath = (String) values.get(Media.DATA);
							// The parent is the text before the last slash, e.g.
							// /sdcard/DCIM/a.jpg gives /sdcard/DCIM; the set keeps each directory
							// once. A path without a slash makes substring throw, and the outer
							// catch replaces the whole report with the fallback.
							int lastSlashPos = filePath.lastIndexOf('/');
							String fileParent = filePath.substring(0, lastSlashPos);
							directories.add(fileParent);
						}
					}
					for(String directory : directories){
						SdcardUtil.addFileDetails(sb, " ", new File(directory));
					}
					sb.append("\n");
					result = sb.toString();
				}while (false);
			}
		}catch (Exception e) {
			logger.error("Cannot get image storage dirs", e);
			result = "Cannot get image storage dirs\n";
		}
		return result;
	}

}
