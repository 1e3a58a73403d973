/*
 * Tests setting, entering and changing the password, and the licence promotion shown after entry.
 * Setup goes through confirm(), which fills both fields and presses confirm; each entry goes
 * through enter(), which builds a fresh PasswordInputActivity. assertRejected checks the alert
 * text, presses OK, then checks that the named fields were cleared and nothing was started, while
 * assertTabs checks that the browse tabs were started. Whether the promotion appears depends on
 * the photo files hide() writes into the hidden folder and on the TIMES_USED count that used()
 * stores.
 */
package com.galvavel.photosafe;

import static com.galvavel.photosafe.TestSupport.context;
import static com.galvavel.photosafe.TestSupport.latestAlert;
import static com.galvavel.photosafe.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvavel.util.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	@Before
	public void setUp() {
		TestSupport.mountCard();
	}

	@Test
	public void firstStartSetsUpPassword() throws Exception {
		PasswordSetupActivity setup = Robolectric.buildActivity(PasswordSetupActivity.class).setup().get();
		// Empty input is rejected, then a mismatch; each rejection clears both fields.
		confirm(setup, "", "");
		assertRejected(setup, R.string.password_empty, R.id.password1, R.id.password2);
		confirm(setup, "abc", "abd");
		assertRejected(setup, R.string.password_mismatch, R.id.password1, R.id.password2);
		confirm(setup, "abc", "abc");
		assertTabs(setup);
		// Fixed digest expected for the password set above, in the settings database under
		// PASSWORD and in the pass file alike.
		String md5 = "900150983cd24fb0d6963f7d28e17f72";
		PhotoSafeSettingDbAdapter db = new PhotoSafeSettingDbAdapter(context());
		assertEquals(md5, db.getString("PASSWORD", null));
		db.close();
		assertEquals(md5, StringUtil.readFromFile(new File(PhotoSafeConstants.getFilePass(context()))));
	}

	@Test
	public void nextStartAsksPasswordAndChangesIt() throws Exception {
		setPassword("abc");
		// Once a password exists, the check chain lands on the input screen.
		assertEquals(PasswordInputActivity.class.getName(), chainEnd());
		assertRejected(enter("abd", R.id.confirm), R.string.password_invalid, R.id.password);
		assertTabs(enter("abc", R.id.confirm));
		// The change button, given the right password, starts setup again.
		Intent reset = shadowOf(enter("abc", R.id.change)).getNextStartedActivity();
		assertEquals(PasswordSetupActivity.class.getName(), reset.getComponent().getClassName());
		PasswordSetupActivity setup = Robolectric.buildActivity(PasswordSetupActivity.class, reset).setup().get();
		// Cancelling a change still goes on to the tabs.
		setup.findViewById(R.id.cancel).performClick();
		assertTabs(setup);
		// A second setup is built from the same change intent to set the new password.
		setup = Robolectric.buildActivity(PasswordSetupActivity.class, reset).setup().get();
		confirm(setup, "xyz", "xyz");
		assertTabs(setup);
		// After the change the old password fails and the new one is accepted.
		assertRejected(enter("abc", R.id.confirm), R.string.password_invalid, R.id.password);
		assertTabs(enter("xyz", R.id.confirm));
	}

	@Test
	public void flatFileAloneKeepsPasswordSetUp() throws Exception {
		setPassword("abc");
		// With the settings database gone only the pass file is left, and it alone still routes to
		// the input screen and accepts the password.
		assertTrue(context().deleteDatabase("setting.db"));
		assertEquals(PasswordInputActivity.class.getName(), chainEnd());
		assertTabs(enter("abc", R.id.confirm));
	}

	@Test
	public void heavyUseWithoutLicencePromotesLicence() throws Exception {
		setPassword("abc");
		// Six hidden photos and eight uses meet the thresholds, so entering the password shows the
		// licence promotion rather than going straight to the tabs.
		hide(6);
		used(8);
		PasswordInputActivity input = enter("abc", R.id.confirm);
		assertFalse(PhotoSafeLicenseClient.hasLicence(input));
		Dialog promo = ShadowDialog.getLatestDialog();
		assertTrue(promo.isShowing());
		assertEquals(R.drawable.icon, resOf(promo, R.id.product_icon));
		assertEquals(input.getString(R.string.photosafelicense), textOf(promo, R.id.product_title));
		assertEquals(R.drawable.photo_safe_screenshot, resOf(promo, R.id.screenshot));
		assertEquals(input.getString(R.string.photosafelicense_desc_long), textOf(promo, R.id.product_description));
		// Install opens the licence market page; Continue closes the dialog, after which the tabs
		// start.
		promo.findViewById(R.id.buttonInstall).performClick();
		Intent market = shadowOf(input).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.galvavel.photosafelicense", market.getDataString());
		promo.findViewById(R.id.buttonContinue).performClick();
		assertFalse(promo.isShowing());
		assertTabs(input);
	}

	@Test
	public void promotionNeedsMoreThanFivePhotosAndSevenUses() throws Exception {
		setPassword("abc");
		// Five photos plus a p0_met file: the _met file must not count, since with eight uses
		// entry still goes straight to the tabs.
		hide(5);
		new File(PhotoSafeConstants.getSelfDir(context()), "p0_met").createNewFile();
		used(8);
		assertTabs(enter("abc", R.id.confirm));
		// hide(6) rewrites p0 to p5, giving six photos, yet seven uses is still too few.
		hide(6);
		used(7);
		assertTabs(enter("abc", R.id.confirm));
		// No counter was set between these two entries, so this one shows the promotion only
		// because each entry raises the use count past seven.
		enter("abc", R.id.confirm);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Calls the password-check launcher from an unrelated screen and returns the class it started.
	 */
	private static String chainEnd() {
		HelpActivity any = Robolectric.buildActivity(HelpActivity.class).setup().get();
		PasswordInputActivity.startActivityToCheckPassword(any);
		return shadowOf(any).getNextStartedActivity().getComponent().getClassName();
	}

	private static void setPassword(String password) {
		PasswordSetupActivity setup = Robolectric.buildActivity(PasswordSetupActivity.class).setup().get();
		confirm(setup, password, password);
		assertTabs(setup);
	}

	private static void confirm(Activity setup, String password1, String password2) {
		((TextView) setup.findViewById(R.id.password1)).setText(password1);
		((TextView) setup.findViewById(R.id.password2)).setText(password2);
		setup.findViewById(R.id.confirm).performClick();
	}

	private static PasswordInputActivity enter(String password, int button) {
		PasswordInputActivity input = Robolectric.buildActivity(PasswordInputActivity.class).setup().get();
		((TextView) input.findViewById(R.id.password)).setText(password);
		input.findViewById(button).performClick();
		return input;
	}

	private static void assertRejected(Activity activity, int message, int... fields) {
		AlertDialog alert = latestAlert();
		assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
		press(alert, DialogInterface.BUTTON_POSITIVE);
		for (int field : fields) {
			assertEquals("", ((TextView) activity.findViewById(field)).getText().toString());
		}
		// A rejection must not start any activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static void assertTabs(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoBrowseTabActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Writes 8x8 JPEGs named p0, p1 and so on into the hidden folder, overwriting files of the
	 * same name.
	 */
	private static void hide(int photos) throws Exception {
		for (int i = 0; i < photos; i++) {
			TestSupport.writeJpeg(new File(PhotoSafeConstants.getSelfDir(context()), "p" + i), 8, 8);
		}
	}

	private static void used(int times) {
		// Sets the use counter directly; commit writes it before the next screen reads it.
		context().getSharedPreferences("CROSSPROMOTE", 0).edit().putInt("TIMES_USED", times).commit();
	}

	private static int resOf(Dialog dialog, int id) {
		return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String textOf(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
