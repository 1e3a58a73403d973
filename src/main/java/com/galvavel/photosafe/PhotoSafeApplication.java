/*
 * Application object that installs the default exception handler and records whether the start
 * screen has been created in this process. A lifecycle callback sets startScreenShown when any
 * PhotoSafeStartActivity is created, and hasShownStartScreen reads it. Nothing resets the flag, so
 * it stays true until the process ends. getApp casts the application context, which works only
 * while this class is the app's declared application.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.galvavel.util.trace.DefaultExceptionHandler;

public class PhotoSafeApplication extends Application {
	private boolean startScreenShown = false;

	public static PhotoSafeApplication getApp(Context context) {
		return (PhotoSafeApplication) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed first, so saved traces have their folder before the start chain runs.
		DefaultExceptionHandler.register(this);

		// Only onActivityCreated acts; the other callbacks are empty because the interface
		// requires them.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (activity instanceof PhotoSafeStartActivity) {
					startScreenShown = true;
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * @return true once a PhotoSafeStartActivity has been created in this process
	 */
	public boolean hasShownStartScreen() {
		return startScreenShown;
	}
}
