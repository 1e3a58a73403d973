/*
 * Tests the public photo tab: the analytics screen hit, the thumbnail grid, the click-mode choice,
 * viewer stepping, hiding, deleting and the error shown when the hidden folder can't be made.
 * setUp inserts three camera photos, taken at 1000, 2000 and 3000, in mixed order and stores each
 * URI in newest at its expected grid position, 0 being the newest. Helpers open the list with the
 * looper idled, tap a grid cell, and read the viewer's current photo from the stream extra of its
 * share chooser. assertNewHidden checks that the hidden folder holds exactly one photo and its
 * _met file.
 */
package com.galvavel.photosafe;

import static com.galvavel.photosafe.TestSupport.addPhoto;
import static com.galvavel.photosafe.TestSupport.context;
import static com.galvavel.photosafe.TestSupport.latestAlert;
import static com.galvavel.photosafe.TestSupport.press;
import static com.galvavel.photosafe.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PublicPhotoTest {
	/**
	 * Index i holds the URI expected at grid position i, newest first.
	 */
	private final Uri[] newest = new Uri[3];

	@Before
	public void setUp() throws Exception {
		TestSupport.mountCard();
		// Inserted out of order, so the grid's order has to come from the taken time.
		newest[1] = addPhoto("mid.jpg", 2000);
		newest[2] = addPhoto("old.jpg", 1000);
		newest[0] = addPhoto("new.jpg", 3000);
	}

	// a sandbox of its own: Analytics keeps its first context in statics
	@Config(instrumentedPackages = "com.google.android.gms.analytics")
	@Test
	public void tabsShowPublicAndPrivateAndSendScreenHit() throws Exception {
		PhotoBrowseTabActivity tabs = Robolectric.buildActivity(PhotoBrowseTabActivity.class).setup().get();
		assertTab(tabs, "public_tab", R.string.public_photos, ListPublicPhotoActivity.class);
		assertTab(tabs, "private_tab", R.string.private_photos, ListPrivatePhotoActivity.class);
		final File db = tabs.getDatabasePath("google_analytics_v4.db");
		// Polls until the analytics database holds exactly one screenview hit for the tabs class;
		// until the database or its table exists, opening or querying throws and counts as not
		// yet.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try (SQLiteDatabase hits = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
					return DatabaseUtils.longForQuery(hits, "SELECT count(*) FROM hits2 WHERE hit_string LIKE ?",
							new String[] {"cd=" + PhotoBrowseTabActivity.class.getName() + "&%t=screenview%"}) == 1;
				} catch (SQLiteException notYet) {
					return false;
				}
			}
		});
	}

	@Test
	public void publicTabShowsNewestFirstAs64x64CachedThumbnails() throws Exception {
		GridView grid = grid(openList());
		String[] names = {"new.jpg", "mid.jpg", "old.jpg"};
		for (int i = 0; i < 3; i++) {
			// Adapter URIs follow newest order; each photo has a cached thumbnail file and a 64x64
			// bitmap in its cell.
			assertEquals(newest[i], ((CachedListViewAdapter) grid.getAdapter()).getUri(i));
			assertTrue(thumbOf(photo(names[i])).isFile());
			ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.details_thumbnail_image);
			Bitmap thumb = ((BitmapDrawable) image.getDrawable()).getBitmap();
			assertEquals(64, thumb.getWidth());
			assertEquals(64, thumb.getHeight());
		}
		// an adapter built over the filled grid blanks its rows
		new CursorPhotoAdapter(new PublicPictureCursorFactory(context().getContentResolver()), PhotoSafeConstants.PHOTO_BASE_URI,
				PhotoSafeConstants.getImportThumbDir(context()), grid.getContext(), grid, 64, 64, R.layout.image_one, R.id.details_thumbnail_image);
		// Row 0's drawable now holds a null bitmap.
		assertNull(((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.details_thumbnail_image)).getDrawable()).getBitmap());
	}

	@Test
	public void clickModeChoiceIsKeptPerList() {
		Activity list = openList();
		// View mode is the default; choosing show/hide in one public list carries over to the next
		// public list but not to the private list.
		assertTrue(radio(list, R.id.viewRadio).isChecked());
		radio(list, R.id.showHideRadio).performClick();

		assertTrue(radio(openList(), R.id.showHideRadio).isChecked());
		assertTrue(radio(Robolectric.buildActivity(ListPrivatePhotoActivity.class).setup().get(), R.id.viewRadio).isChecked());
	}

	@Test
	public void viewModeTapOpensViewerThatStepsWithSlides() {
		Activity list = openList();
		tap(list, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewPublicPhotoActivity.class.getName(), intent.getComponent().getClassName());
		Activity viewer = Robolectric.buildActivity(ViewPublicPhotoActivity.class, intent).setup().get();
		assertEquals(newest[1], shown(viewer));
		View prev = viewer.findViewById(R.id.prev_image);
		View next = viewer.findViewById(R.id.next_image);
		ViewFlipper flipper = (ViewFlipper) viewer.findViewById(R.id.view_flipper);

		next.performClick();
		assertEquals(newest[2], shown(viewer));
		// With startX on a 100-wide view, next brings the image in from the right (x above 0) and
		// prev from the left (x below 0).
		assertTrue(startX(flipper.getInAnimation()) > 0);
		// On the oldest photo next is hidden; on the newest, prev is hidden.
		assertEquals(View.INVISIBLE, next.getVisibility());

		prev.performClick();
		prev.performClick();
		assertEquals(newest[0], shown(viewer));
		assertTrue(startX(flipper.getInAnimation()) < 0);
		assertEquals(View.INVISIBLE, prev.getVisibility());
	}

	@Test
	public void hideModeTapMovesPhotoIntoHiddenFolder() throws Exception {
		Activity list = openList();
		radio(list, R.id.showHideRadio).performClick();
		tap(list, 0);

		// The newest photo leaves the camera folder and its cached thumbnail is removed.
		File photo = assertNewHidden();
		assertFalse(thumbOf(photo).exists());
		// A scan broadcast is sent for the old camera path, and the grid drops to two cells.
		Intent scan = shadowOf(list.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(photo), scan.getData());
		assertEquals(list.getString(R.string.made_private), ShadowToast.getTextOfLatestToast());
		assertEquals(2, grid(list).getChildCount());
	}

	@Test
	public void viewerHideMovesPhotoAndShowsNextOnceScanned() throws Exception {
		Activity viewer = openViewer(0);
		viewer.findViewById(R.id.hideButton).performClick();
		// Idles so the viewer can advance; it then shows mid.jpg, the next photo.
		ShadowLooper.idleMainLooper();

		assertNewHidden();
		assertEquals(viewer.getString(R.string.made_private), ShadowToast.getTextOfLatestToast());
		assertEquals(newest[1], shown(viewer));
	}

	@Test
	public void viewerDeleteAsksThenRemovesRowAndFile() {
		Activity viewer = openViewer(1);
		viewer.findViewById(R.id.deleteButton).performClick();
		AlertDialog confirm = latestAlert();
		assertEquals(viewer.getString(R.string.confirm_delete_photo), shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);

		assertFalse(photo("mid.jpg").exists());
		// Deleting mid.jpg removes its file and its media row, leaving two rows.
		assertEquals(2, rowCount());
	}

	@Test
	public void hideWithoutHiddenFolderShowsSdcardErrorAndKeepsPhoto() throws Exception {
		File base = new File(PhotoSafeConstants.getBaseDir(context()));
		// a plain file blocks the base folder, then the hidden one
		for (File blocker : new File[] {base, new File(PhotoSafeConstants.getSelfDir(context()))}) {
			// Each pass removes base, whether a file or an empty folder, then puts a plain file at
			// the blocker path: first at base itself, then at the hidden folder under a recreated
			// base.
			base.delete();
			blocker.getParentFile().mkdirs();
			blocker.createNewFile();
			ListPublicPhotoActivity list = openList();
			radio(list, R.id.showHideRadio).performClick();
			tap(list, 0);

			DialogFragment error = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("sdcard_error");
			assertEquals(list.getString(R.string.fail_create_self_dir),
					shadowOf((AlertDialog) error.getDialog()).getMessage().toString());
			// The tapped photo stays in the camera folder.
			assertTrue(photo("new.jpg").isFile());
			// with no mail app the report is dropped
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			press((AlertDialog) error.getDialog(), DialogInterface.BUTTON_POSITIVE);
		}
	}

	private static void assertTab(PhotoBrowseTabActivity tabs, String tag, int label, Class<?> list) {
		ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag));
		assertEquals(tabs.getString(label), spec.getIndicatorLabel());
		assertEquals(list.getName(), spec.getContentAsIntent().getComponent().getClassName());
	}

	private static File assertNewHidden() throws Exception {
		File photo = photo("new.jpg");
		assertFalse(photo.exists());
		assertEquals(2, rowCount());
		File self = new File(PhotoSafeConstants.getSelfDir(context()));
		String[] names = self.list();
		Arrays.sort(names);
		// The folder must hold exactly a name N and N_met, sorted in that order.
		assertEquals(Arrays.asList(names[0], names[0] + "_met"), Arrays.asList(names));
		// N parses as a millisecond time within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(names[0])) < 60000);
		// The meta records the original absolute path and taken time 3000 of new.jpg.
		ImageMeta meta = ImageMetaUtil.getImageMeta(new File(self, names[1]));
		assertEquals(photo.getAbsolutePath(), meta.getFilename());
		assertEquals(3000, meta.getDateTaken());
		return photo;
	}

	private static ListPublicPhotoActivity openList() {
		ListPublicPhotoActivity list = Robolectric.buildActivity(ListPublicPhotoActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return list;
	}

	private static Activity openViewer(int position) {
		Intent intent = new Intent(context(), ViewPublicPhotoActivity.class);
		// Opens the viewer directly at the given IMAGE position.
		return Robolectric.buildActivity(ViewPublicPhotoActivity.class, intent.putExtra("IMAGE", position)).setup().get();
	}

	private static GridView grid(Activity list) {
		return (GridView) list.findViewById(R.id.grid);
	}

	private static RadioButton radio(Activity list, int id) {
		return (RadioButton) list.findViewById(id);
	}

	private static void tap(Activity list, int position) {
		// Clicks the child view at that position, then idles so the list's reaction runs.
		grid(list).performItemClick(grid(list).getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
	}

	private static Intent share(Activity viewer) {
		viewer.findViewById(R.id.shareButton).performClick();
		// The share button must start a chooser; its inner intent is returned.
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static Uri shown(Activity viewer) {
		return share(viewer).getParcelableExtra(Intent.EXTRA_STREAM);
	}

	private static File photo(String name) {
		return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
	}

	private static File thumbOf(File photo) throws Exception {
		// Cached thumbnail named by the URL-encoded absolute path of the photo inside the import
		// thumbnail folder.
		return new File(PhotoSafeConstants.getImportThumbDir(context()), URLEncoder.encode(photo.getAbsolutePath(), "UTF-8"));
	}

	private static int rowCount() {
		Cursor c = context().getContentResolver().query(PhotoSafeConstants.PHOTO_BASE_URI, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Initializes the animation for a 100x100 view in a 100x100 parent, samples it at time 0 and
	 * maps the origin through its matrix; the result is the starting x offset, positive when the
	 * image enters from the right and negative from the left.
	 */
	private static float startX(Animation slide) {
		slide.initialize(100, 100, 100, 100);
		slide.setStartTime(0);
		Transformation t = new Transformation();
		slide.getTransformation(0, t);
		float[] origin = {0, 0};
		t.getMatrix().mapPoints(origin);
		return origin[0];
	}
}
