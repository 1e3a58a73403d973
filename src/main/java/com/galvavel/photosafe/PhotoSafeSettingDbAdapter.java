/*
 * Keeps PhotoSafe settings in the shared settings database. It mirrors the upload counter and the
 * password hash to flat files at paths from PhotoSafeConstants. Reads consult both stores: the
 * counter takes the larger value, and password checks fall back to the file when the database
 * lacks the key or its hash does not match. File errors are logged and swallowed, so the database
 * side still takes effect.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.content.Context;

import com.galvavel.util.SettingDbAdapter;
import com.galvavel.util.StringUtil;
import com.galvavel.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class PhotoSafeSettingDbAdapter extends SettingDbAdapter {
	private static final Logger logger = Logger.getLogger(PhotoSafeSettingDbAdapter.class);
	
	public PhotoSafeSettingDbAdapter(Context context) {
		super(context);
	}

	public int getTimesUploaded() {
		// Takes the larger of the database and file counts. For example, a database value of 3 and
		// a file holding 5 give 5. An unreadable or non-numeric file is logged, and the database
		// value is kept.
		int t = getInteger("TIMES", 0);
		
		try {	
			File f = new File(PhotoSafeConstants.getFileTimes(getContext()));
			if (f.canRead()) {
				int t2 = Integer.parseInt(StringUtil.readFromFile(f));
				
				if (t2 > t) {
					t = t2;
				}
			}
		} catch (Exception e) {
			logger.error("Cannot read from file", e);
		}
		
		return t;
	}
		
	public void increaseTimesUploaded() {
		// increase DB
		int t = getTimesUploaded() + 1;
		setInteger("TIMES", t);
		
		// increase flat file
		File f = new File(PhotoSafeConstants.getFileTimes(getContext()));
		try {
			StringUtil.writeToFile(f, Integer.toString(t));
		} catch (Exception e) {
			logger.error("Cannot write to file", e);
		}
	}
	
	public void setPassword(String password) throws NoSuchAlgorithmException{
		// Only the hash is kept, in both stores. If hashing throws NoSuchAlgorithmException, the
		// exception propagates before either store is written.
		String md5 = StringUtil.md5(password);
		setString("PASSWORD", md5);
		
		File f = new File(PhotoSafeConstants.getFilePass(getContext()));
		try {
			StringUtil.writeToFile(f, md5);
		} catch (IOException e) {
			logger.error("Cannot write to file", e);
		}
	}

	public boolean validatePassword(String password) throws NoSuchAlgorithmException {
		// A null password is treated as empty so that hashing always gets a string.
		if (password == null) {
			password = "";
		}
		boolean match = false;
		// With no password set up in either store, the result is false.
		if (isPasswordSetup()) {
			String md5 = StringUtil.md5(password);
			String pass = getString("PASSWORD", null);
			// On a database match the file is never read. Otherwise the file hash is compared, so
			// a password recorded only in the file still validates.
			if (pass != null && StringUtil.equals(md5, pass)) {
				match = true;
			} else {
				File f = new File(PhotoSafeConstants.getFilePass(getContext()));
				if (f.exists()) {
					try {
						pass = StringUtil.readFromFile(f);
						match = StringUtil.equals(md5, pass);
					} catch (Exception e) {
						logger.error("Cannot read from file " + PhotoSafeConstants.getFilePass(getContext()), e);
					}
				}
			}
		}

		return match;
	}

	public boolean isPasswordSetup() {
		try {
			boolean hasKey = keyExists("PASSWORD");
			// A PASSWORD key in the database is enough, even if its value is empty. Only the file
			// path checks for an empty value.
			if (!hasKey) {
				// if the database has no password, try the flat file
				File f = new File(PhotoSafeConstants.getFilePass(getContext()));
				String pass = null;
				if (f.exists()) {
					pass = StringUtil.readFromFile(f);
				}
				
				return !StringUtil.isEmpty(pass);
			}
			
			return true;
		} catch (Exception e) {
			logger.error("Cannot check if password is set up");
			return false;
		}
	}
	
	/** Whether the user has been warned */
	public boolean isWarned() {
		return getBoolean("IS_WARNED", false);
	}

	/** Sets whether the user has been warned */
	public void setIsWarned(boolean isWarned) {
		setBoolean("IS_WARNED", isWarned);
	}
	
	/** Whether the user has been warned about backups */
	public boolean isBackupWarned() {
		return getBoolean("IS_BACKUP_WARNED", false);
	}

	/** Sets whether the user has been warned about backups */
	public void setIsBackupWarned(boolean isWarned) {
		setBoolean("IS_BACKUP_WARNED", isWarned);
	}
	
	/** The stored email address */
	public void setEmail(String email) {
		setString("EMAIL", email);
	}

	public String getEmail() {
		return getString("EMAIL", "");
	}
	
	public static boolean isPasswordSetup(Activity currentActivity) {
		// Opens its own adapter and closes it in the finally block, even when the check throws.
		PhotoSafeSettingDbAdapter adapter = new PhotoSafeSettingDbAdapter(currentActivity);
		try{		
			return adapter.isPasswordSetup();
		} finally {
			adapter.close();
		}
	}
}
