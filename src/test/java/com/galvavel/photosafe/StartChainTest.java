/*
 * Drives a first start of the start screen on a mounted card through its dialogs in order. It
 * waits for the first alert and checks that the welcome warning is the only dialog shown. It then
 * confirms that warning, the backup warning and the licence agreement, and expects the screen to
 * launch password setup. Each step reads the newest alert after the previous press, so the test
 * also fixes the order in which the dialogs come.
 */
package com.galvavel.photosafe;

import static com.galvavel.photosafe.TestSupport.latestAlert;
import static com.galvavel.photosafe.TestSupport.press;
import static com.galvavel.photosafe.TestSupport.waitFor;
import static com.galvavel.photosafe.TestSupport.waitForNextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
	@Before
	public void setUp() {
		// Runs before each test, so every start here sees mounted storage and the media provider
		// registered.
		TestSupport.mountCard();
	}

	@Test
	public void firstStartWarnsTwiceThenAsksAgreementThenSetsUpPassword() throws Exception {
		PhotoSafeStartActivity start = Robolectric.buildActivity(PhotoSafeStartActivity.class).setup().get();
		// waitFor idles the main looper for up to 15 seconds, so an alert posted later by
		// background work is still found.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return latestAlert() != null;
			}
		});
		AlertDialog warning = latestAlert();
		assertEquals("Welcome to Photo Safe 1.0", shadowOf(warning).getTitle().toString());
		// no licence app: no day-app licence offer before the warning
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		press(warning, DialogInterface.BUTTON_POSITIVE);

		AlertDialog backup = latestAlert();
		assertEquals("Photo Safe 1.0: back up your photos", shadowOf(backup).getTitle().toString());
		press(backup, DialogInterface.BUTTON_POSITIVE);

		AlertDialog agreement = latestAlert();
		assertEquals(start.getString(R.string.licence_header), shadowOf(agreement).getTitle().toString());
		press(agreement, DialogInterface.BUTTON_POSITIVE);

		assertEquals(PasswordSetupActivity.class.getName(), waitForNextStarted(start).getComponent().getClassName());
	}
}
