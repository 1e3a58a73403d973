/*
 * Tests options-menu entries, the feedback mail, the promotion and recommend screens, ad banners
 * and a tile launcher under Robolectric, with a test card mounted before each test. Screens are
 * started through start(), which idles the main looper so work posted during creation has run
 * before views are read. Menu entries are fired through has() and pick(), and each result is read
 * back as the next started intent from the activity's shadow. Photos are hidden by querying a row
 * added with TestSupport.addPhoto and passing its ImageMeta to ListPublicPhotoActivity.hidePhoto.
 */
package com.galvavel.photosafe;

import static com.galvavel.photosafe.TestSupport.context;
import static com.galvavel.photosafe.TestSupport.latestAlert;
import static com.galvavel.photosafe.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvavel.util.sdcard.SdcardUtil;
import com.galvavel.util.trace.CrashHandler;
import com.galvavel.util.trace.DefaultExceptionHandler;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Concrete launcher with two tiles, help then attribution, each pairing an icon, a label and
	 * the activity a tap starts; the launcher test reaches the attribution tile at position 1.
	 */
	public static class Grid extends LauncherActivity {
		public Grid() {
			super(new LauncherItem[] {new LauncherItem(R.drawable.icon, R.string.help, HelpActivity.class),
					new LauncherItem(R.drawable.info, R.string.attribution, AttributionActivity.class)});
		}
	}

	@Before
	public void setUp() {
		TestSupport.mountCard();
	}

	/**
	 * Runs the activity through its setup lifecycle, then drains the main looper so anything
	 * posted while it was created has run before the caller looks at it.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Fires the options-menu item with this id directly on the window; the result is false when no
	 * such item was performed, which lets tests assert that an entry is absent.
	 */
	private static boolean has(Activity a, int id) {
		return a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	/**
	 * Requires the item to exist, idles so any start it causes is recorded, and returns the next
	 * started intent; callers that only expect a dialog ignore the result.
	 */
	private static Intent pick(Activity a, int id) {
		assertTrue(has(a, id));
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Loads the single media row behind the URI into an ImageMeta and hides that photo; a
	 * PasswordInputActivity is started only to serve as the activity argument hidePhoto takes, and
	 * the cursor is closed afterwards.
	 */
	private static void hide(Uri row) {
		Cursor c = context().getContentResolver().query(row, null, null, null, null);
		c.moveToFirst();
		assertTrue(ListPublicPhotoActivity.hidePhoto(start(PasswordInputActivity.class, null), new ImageMeta(c)));
		c.close();
	}

	/**
	 * Intent for a list or viewer with IMAGE set to 0, so viewers open on the first photo.
	 */
	private static Intent viewer(Class<? extends Activity> c) {
		return new Intent(context(), c).putExtra("IMAGE", 0);
	}

	@Test
	public void helpAndAttributionShowTheirText() throws Exception {
		// Each pair is a menu id and the string resource its screen must show in R.id.text.
		for (int[] c : new int[][] {{R.id.help, R.string.help_text}, {R.id.attribution, R.string.attribution_text}}) {
			Intent next = pick(start(PhotoBrowseTabActivity.class, null), c[0]);
			// The class comes from the started intent's component, so the test follows whichever
			// screen the menu chose and starts it with that same intent.
			Activity screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			assertEquals(screen.getString(c[1]), text(screen.findViewById(R.id.text)));
		}
	}

	@Test
	public void feedbackWithSysInfoMailsTheReport() throws Exception {
		// A saved stack trace text whose words the report body must later contain.
		DefaultExceptionHandler.saveStackTrace("boom in test");
		hide(TestSupport.addPhoto("a.jpg", 1000));
		hide(TestSupport.addPhoto("b.jpg", 2000));
		// Registers a fake image/jpeg viewer; the body is expected to name it as package, colon,
		// activity.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.viewer";
		app.activityInfo.name = "com.viewer.Show";
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("image/jpeg"), app);
		ViewPrivatePhotoActivity viewer = start(ViewPrivatePhotoActivity.class, viewer(ViewPrivatePhotoActivity.class));
		pick(viewer, R.id.feedback);
		// Feedback first asks through an alert titled provide_feedback; the positive button sends
		// the report with system details.
		assertEquals(viewer.getString(R.string.provide_feedback), shadowOf(latestAlert()).getTitle().toString());
		press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc2822", mail.getType());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(viewer.getString(R.string.feedback_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		String camera = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
		// The body must carry the version, package, system info, the saved trace, card debug info,
		// the camera folder and the registered viewer.
		for (String part : new String[] {"Current version = 1.0", "AppPackage = com.galvavel.photosafe", CrashHandler.getSystemInfo(),
				"boom in test", SdcardUtil.getSdcardDebugInfo(viewer), camera, "com.viewer: com.viewer.Show"}) {
			assertTrue(part + " in " + body, body.contains(part));
		}
		// Both hidden photos came from the camera folder, yet the folder path may appear only
		// once: its first and last index must match.
		assertEquals(body.indexOf(camera), body.lastIndexOf(camera));
	}

	@Test
	public void feedbackWithoutSysInfoMailsSubjectAndAddressOnly() {
		PromoteActivity promote = start(PromoteActivity.class, null);
		pick(promote, R.id.feedback);
		press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		Intent mail = shadowOf(promote).getNextStartedActivity();
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(promote.getString(R.string.feedback_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Declining the system details sends no body at all.
		assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
		// with no mail app the choice is dropped and the screen stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		pick(promote, R.id.feedback);
		press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		// With checkActivities on, a start that nothing resolves throws, so reaching this line
		// with the screen not finishing shows that failure was handled.
		assertFalse(promote.isFinishing());
	}

	@Test
	public void licenceOpensLicenceMarketPage() {
		Intent market = pick(start(PhotoBrowseTabActivity.class, null), R.id.license);
		assertEquals(Uri.parse("market://details?id=com.galvavel.photosafelicense"), market.getData());
	}

	@Test
	public void promoListsProductsNotInstalledAndInstallOpensMarket() {
		// Marks one product as installed so the promotion list has to leave it out.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.galvavel.breakerbird";
		shadowOf(context().getPackageManager()).installPackage(installed);
		// The promotion screen is started with the intent the promo menu item produced from the
		// password screen.
		PromoteActivity promote = start(PromoteActivity.class, pick(start(PasswordInputActivity.class, null), R.id.promo));
		ViewGroup section = (ViewGroup) promote.findViewById(R.id.promo_section);
		// Five children in the promo section; the child at index 2 must be the number penguin row
		// with its icon, title and description.
		assertEquals(5, section.getChildCount());
		ViewGroup row = (ViewGroup) section.getChildAt(2);
		assertEquals(R.drawable.number_penguin, shadowOf(((ImageView) row.findViewById(R.id.product_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(promote.getString(R.string.numberpenguin), text(row.findViewById(R.id.product_title)));
		assertEquals(promote.getString(R.string.numberpenguin_desc), text(row.findViewById(R.id.product_description)));
		// The row's install button opens that product's market page.
		row.findViewById(R.id.product_install).performClick();
		assertEquals(Uri.parse("market://details?id=com.galvavel.numberpenguin"), shadowOf(promote).getNextStartedActivity().getData());
		// The promotion screen's own menu has neither a promo nor a recommend entry.
		assertFalse(has(promote, R.id.promo));
		assertFalse(has(promote, R.id.recommend));
	}

	@Test
	public void recommendOpensChooserWithText() {
		Intent chooser = pick(start(PasswordInputActivity.class, null), R.id.recommend);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual plain-text SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(context().getString(R.string.recommend_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(context().getString(R.string.recommend_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gridsAndViewersCarryAnAd() throws Exception {
		// One public and one hidden photo, so the public list and both viewers have an image at
		// position 0.
		TestSupport.addPhoto("a.jpg", 1000);
		hide(TestSupport.addPhoto("b.jpg", 2000));
		for (Class<? extends Activity> c : new Class[] {ListPublicPhotoActivity.class, ViewPublicPhotoActivity.class,
				ViewPrivatePhotoActivity.class}) {
			ViewGroup ads = (ViewGroup) start(c, viewer(c)).findViewById(R.id.adLayout);
			// Each screen's adLayout holds exactly one AdView.
			assertEquals(1, ads.getChildCount());
			AdView ad = (AdView) ads.getChildAt(0);
			assertEquals("ca-app-pub-0000000000000000/0000000000", ad.getAdUnitId());
			// no error text such as "Missing AdActivity ..." in the ad's frame
			assertEquals(0, ((ViewGroup) ad.getChildAt(0)).getChildCount());
		}
	}

	@Test
	public void launcherShowsTilesAndLaunchesTheirActivity() {
		Grid launcher = start(Grid.class, null);
		GridView grid = (GridView) launcher.findViewById(R.id.grid);
		// Both tiles are laid out as grid children; tile 1 shows the attribution label with the
		// info icon as its top compound drawable, index 1 in left, top, right, bottom order.
		assertEquals(2, grid.getChildCount());
		TextView tile = (TextView) grid.getChildAt(1);
		assertEquals(launcher.getString(R.string.attribution), text(tile));
		assertEquals(R.drawable.info, shadowOf(tile.getCompoundDrawables()[1]).getCreatedFromResId());
		// Clicking position 1 must start the attribution activity.
		grid.performItemClick(tile, 1, 1);
		assertEquals(AttributionActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
