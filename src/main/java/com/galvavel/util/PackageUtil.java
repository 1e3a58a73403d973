/*
 * Thin queries on the package manager: an installed package's label, the providers declared across
 * installed packages, and the activities that resolve an intent. The two list methods each return
 * a new list built on every call.
 */
package com.galvavel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageUtil {

	/** The application label of an installed package, or null when it is not installed. */
	public static String getLabelForInstalledPackage(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// which becomes the null result.
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The content providers declared by the installed packages. */
	public static List<ProviderInfo> getContentProviders(Context context) {
		List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
		// GET_PROVIDERS fills each PackageInfo's providers array; a package that declares none
		// leaves it null, hence the check.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS)) {
			if (info.providers != null) {
				for (ProviderInfo provider : info.providers) {
					providers.add(provider);
				}
			}
		}
		return providers;
	}

	/** The activities that answer the intent. */
	public static List<ActivityInfo> getActivities(Context context, Intent intent) {
		List<ActivityInfo> activities = new ArrayList<ActivityInfo>();
		// No flags are passed, so results are not limited to activities that support
		// CATEGORY_DEFAULT.
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			activities.add(info.activityInfo);
		}
		return activities;
	}
}
