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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
	@Before
	public void setUp() {
		TestSupport.mountCard();
	}

	@Test
	public void firstStartWarnsThenAsksAgreementThenSetsUpPassword() throws Exception {
		PhotoSafeStartActivity start = Robolectric.buildActivity(PhotoSafeStartActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return latestAlert() != null;
			}
		});
		AlertDialog warning = latestAlert();
		assertEquals("Welcome to Photo Safe 1.0", shadowOf(warning).getTitle().toString());
		press(warning, DialogInterface.BUTTON_POSITIVE);

		AlertDialog agreement = latestAlert();
		assertEquals(start.getString(R.string.licence_header), shadowOf(agreement).getTitle().toString());
		press(agreement, DialogInterface.BUTTON_POSITIVE);

		assertEquals(PasswordSetupActivity.class.getName(), waitForNextStarted(start).getComponent().getClassName());
	}
}
