package com.galvavel.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Remembers, without keeping it alive, the activity most recently registered. */
public class StaticUtil {
	private static WeakReference<Activity> lastActivity;

	public static void register(Activity activity) {
		lastActivity = new WeakReference<Activity>(activity);
	}
}
