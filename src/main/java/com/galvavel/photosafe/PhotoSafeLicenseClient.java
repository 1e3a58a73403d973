/*
 * Reads licence flags from a content provider and writes one grant back to it. The static
 * hasLicence and hasPaidLicence build a client on the fixed licence provider URI. The instance
 * methods use whatever URI the constructor was given. Each read goes through readFlag, which
 * queries the provider and reads one integer column of the first row.
 */
package com.galvavel.photosafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galvavel.util.DbUtil;
import com.galvavel.util.log.Logger;

/**
 * Asks the licence app's content provider. Every answer comes from the first row it returns; when
 * the licence app is not installed (no provider, a null cursor or an error) the answer is false and
 * a grant does nothing.
 */
public class PhotoSafeLicenseClient {
	private static final Logger logger = Logger.getLogger(PhotoSafeLicenseClient.class);
	private static final String LICENSE_PROVIDER_URI = "content://com.galvavel.photosafelicense.photosafelicenseprovider";

	private Context context;
	private Uri providerUri;

	public PhotoSafeLicenseClient(Context context, String providerUri) {
		this.context = context;
		this.providerUri = Uri.parse(providerUri);
	}

	public static boolean hasLicence(Context context) {
		return new PhotoSafeLicenseClient(context, LICENSE_PROVIDER_URI).readFlag("licensed");
	}

	public static boolean hasPaidLicence(Context context) {
		return new PhotoSafeLicenseClient(context, LICENSE_PROVIDER_URI).readFlag("paid");
	}

	public boolean isDayAppLicenseChecked() {
		return readFlag("day_app_checked");
	}

	public boolean isDayAppLicenseEligible() {
		return readFlag("day_app_eligible");
	}

	public void grantDayAppLicense(boolean granted) {
		ContentValues values = new ContentValues();
		values.put("day_app_granted", granted);
		try {
			// No selection is given, so the provider decides which rows the grant touches; the
			// returned count is only logged.
			int count = context.getContentResolver().update(providerUri, values, null, null);
			logger.info("Day app licence grant " + granted + " updated " + count);
		} catch (Exception e) {
			logger.error("Cannot grant day app licence", e);
		}
	}

	private boolean readFlag(String column) {
		Cursor cursor = null;
		try {
			// No projection or selection: the provider returns its full rows and only the first
			// one is read.
			cursor = context.getContentResolver().query(providerUri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// A column the row lacks reads as 0 through DbUtil, so an unknown flag gives
				// false; any non-zero integer counts as true.
				return DbUtil.readInt(cursor, column) != 0;
			}
			logger.debug("No licence provider answer for " + column);
		} catch (Exception e) {
			logger.error("Cannot read " + column + " from " + providerUri, e);
		} finally {
			// Runs on every path, including the return from inside the try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
}
