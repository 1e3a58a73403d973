package com.galvavel.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ActivityUtil {
	public static void launch(Activity activity, Class<? extends Activity> activityClass) {
		activity.startActivity(new Intent(activity, activityClass));
	}

	/**
	 * The result comes back to the calling activity's onActivityResult under requestCode.
	 */
	public static void launchForResult(Activity activity, Class<?> activityClass, int requestCode) {
		activity.startActivityForResult(new Intent(activity, activityClass), requestCode);
	}

	/** Opens the market page of the package. */
	public static void launchMarketActivity(Activity activity, String packageName) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}
}
