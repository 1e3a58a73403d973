package com.galvavel.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.galvavel.util.log.Logger;

public class ActivityUtil {
	private static final Logger logger = Logger.getLogger(ActivityUtil.class);

	public static void launch(Activity activity, Class<? extends Activity> activityClass) {
		activity.startActivity(new Intent(activity, activityClass));
	}

	public static void launchForResult(Activity activity, Class<?> activityClass, int requestCode) {
		activity.startActivityForResult(new Intent(activity, activityClass), requestCode);
	}

	/** Opens the market page of the package; logs when no market app is installed. */
	public static void launchMarketActivity(Activity activity, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			logger.error("Cannot open market for " + packageName, e);
		}
	}
}
