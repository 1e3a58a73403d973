package com.galvavel.util;

import android.app.Activity;
import android.content.Intent;

public class ShortcutUtil {
	/**
	 * Asks the launcher to put a home-screen shortcut to this app's launch activity, with the given
	 * name and the app icon.
	 */
	public static void createShortCut(Activity activity, String name) {
		Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		int icon = activity.getApplicationInfo().icon;
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, icon));
		shortcut.putExtra("duplicate", false);
		activity.sendBroadcast(shortcut);
	}
}
