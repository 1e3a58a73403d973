/*
 * Starts the app as the launcher would. It asks the package manager for the launch intent, loads
 * the activity class that intent names, and builds that activity with the intent. It then waits
 * for the first alert dialog and prints the screen's init text with the dialog's title and
 * message. Nothing is asserted, so the test only shows what a fresh start displays.
 */
package com.galvavel.photosafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * Starts the app as the launcher does and prints the screen and the dialog it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		TestSupport.mountCard();
		Context context = TestSupport.context();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		// the first dialog comes once the crash-report thread has posted back
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestSupport.latestAlert() != null;
			}
		});
		// The cast expects the launched screen to hold a TextView with id initTextView; any other
		// screen makes this line throw.
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " - "
				+ ((TextView) activity.findViewById(R.id.initTextView)).getText());
		ShadowAlertDialog alert = shadowOf(TestSupport.latestAlert());
		System.out.println("Dialog: " + alert.getTitle() + "\n" + alert.getMessage());
	}
}
