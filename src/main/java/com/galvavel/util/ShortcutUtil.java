package com.galvavel.util;

import android.app.Activity;
import android.content.Intent;

import com.galvavel.photosafe.R;
import com.galvavel.util.log.Logger;

public class ShortcutUtil {
	private static final Logger logger = Logger.getLogger(ShortcutUtil.class);

	/**
	 * Asks the launcher to put a home-screen shortcut to this app's launch activity, with the given
	 * name and the app icon, unless it has one already.
	 */
	public static void createShortCut(Activity activity, String name) {
		Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (launchIntent == null) {
			logger.error("No launch intent for " + activity.getPackageName());
			return;
		}
		// The manifest's icon; R.drawable.icon when the manifest names none.
		int icon = activity.getApplicationInfo().icon;
		if (icon == 0) {
			icon = R.drawable.icon;
		}
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, icon));
		shortcut.putExtra("duplicate", false);
		activity.sendBroadcast(shortcut);
	}
}
