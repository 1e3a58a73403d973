/*
 * Tests the hidden-photo list and viewer: listing, stepping, restoring photos to the camera
 * folder, deleting, sharing through the content provider and cleaning up meta files. setUp hides
 * a.jpg (taken 1000) and b.jpg (taken 2000), deletes their media rows, and keeps the two hidden
 * files as a and b. Helpers open the list in view or show mode and open the viewer by tapping a
 * grid position. The viewer's current photo is read from the stream URI of its share intent, whose
 * path is the hidden file's path.
 */
package com.galvavel.photosafe;

import static com.galvavel.photosafe.TestSupport.addPhoto;
import static com.galvavel.photosafe.TestSupport.context;
import static com.galvavel.photosafe.TestSupport.latestAlert;
import static com.galvavel.photosafe.TestSupport.press;
import static com.galvavel.util.DbUtil.readLong;
import static com.galvavel.util.DbUtil.readString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.galvavel.util.SingleRowCursor;
import com.galvavel.util.SuffixAvoidNameFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PrivatePhotoTest {
	private ContentResolver cr;
	/**
	 * camera is the public camera folder, dir the hidden folder; a and b are the hidden files of
	 * a.jpg and b.jpg.
	 */
	private File camera, dir, a, b;
	/**
	 * Last list started by startList; grid() reads from it.
	 */
	private ListPrivatePhotoActivity list;

	@Before
	public void setUp() throws Exception {
		TestSupport.mountCard();
		cr = context().getContentResolver();
		camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir = new File(PhotoSafeConstants.getSelfDir(context()));
		ListPublicPhotoActivity pub = Robolectric.buildActivity(ListPublicPhotoActivity.class).setup().get();
		for (Uri uri : new Uri[] {addPhoto("a.jpg", 1000L), addPhoto("b.jpg", 2000L)}) {
			Cursor c = cr.query(uri, null, null, null, null);
			c.moveToFirst();
			assertTrue(ListPublicPhotoActivity.hidePhoto(pub, new ImageMeta(c)));
			c.close();
			// the public grid drops the row of a hidden photo
			cr.delete(uri, null, null);
		}
		// Meta files end in _met, so the filter leaves only the two photo files; after sorting,
		// the tests treat names[0] as a.jpg's file.
		String[] names = dir.list(new SuffixAvoidNameFilter("_met"));
		Arrays.sort(names);
		a = new File(dir, names[0]);
		b = new File(dir, names[1]);
	}

	/**
	 * Idles first so work the list posted on the main looper has filled the grid.
	 */
	private GridView grid() {
		ShadowLooper.idleMainLooper();
		return (GridView) list.findViewById(R.id.grid);
	}

	/**
	 * When showMode is set, the list switches to show mode through showHideRadio, so a tap
	 * restores the photo rather than opening it.
	 */
	private GridView startList(boolean showMode) {
		list = Robolectric.buildActivity(ListPrivatePhotoActivity.class).setup().get();
		if (showMode) {
			list.findViewById(R.id.showHideRadio).performClick();
		}
		return grid();
	}

	/**
	 * Taps the position in view mode and builds the viewer from the intent the list started; the
	 * controller is returned so a test can recreate the viewer.
	 */
	private ActivityController<ViewPrivatePhotoActivity> open(int position) {
		startList(false).performItemClick(null, position, position);
		return Robolectric.buildActivity(ViewPrivatePhotoActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/**
	 * Presses share and unwraps the inner intent from the chooser that was started.
	 */
	private static Intent share(Activity viewer) {
		viewer.findViewById(R.id.share_button).performClick();
		return (Intent) shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String shownPath(Activity viewer) {
		return ((Uri) share(viewer).getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
	}

	/**
	 * Thumbnail named by the URL-encoded path of the hidden file inside the hidden thumbnail
	 * folder.
	 */
	private static File thumb(File f) throws Exception {
		return new File(PhotoSafeConstants.getSelfThumbDir(context()), URLEncoder.encode(f.getPath(), "UTF-8"));
	}

	/**
	 * True while the photo, its _met file or its thumbnail is still there.
	 */
	private static boolean anyExists(File f) throws Exception {
		return f.exists() || new File(f + "_met").exists() || thumb(f).exists();
	}

	private Cursor row(File f) {
		// Expects exactly one media row whose _data is this file's path.
		Cursor c = cr.query(PhotoSafeConstants.PHOTO_BASE_URI, null, "_data = ?", new String[] {f.getPath()}, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c;
	}

	/**
	 * Replaces a photo's _met file with any serialized object, to see which meta classes restore
	 * accepts.
	 */
	private static void writeMeta(File f, Object meta) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f + "_met"));
		out.writeObject(meta);
		out.close();
	}

	@Test
	public void privateTabListsHiddenPhotosNewestFirstWithThumbnails() throws Exception {
		GridView grid = startList(false);
		assertEquals(2, grid.getCount());
		// b is at position 0 and a at position 1, and both rows are drawn with a thumbnail.
		assertEquals(b, grid.getItemAtPosition(0));
		assertEquals(a, grid.getItemAtPosition(1));
		assertEquals(2, grid.getChildCount());
		assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.details_thumbnail_image)).getDrawable());
		assertTrue(thumb(a).isFile() && thumb(b).isFile());
	}

	@Test
	public void tapInViewModeOpensViewerThatFlipsAndKeepsPhotoOnRecreate() {
		ActivityController<ViewPrivatePhotoActivity> viewer = open(1);
		assertEquals(a.getPath(), shownPath(viewer.get()));
		// a is last, so next is invisible; prev moves to b, and b is still shown after recreate.
		assertEquals(View.INVISIBLE, viewer.get().findViewById(R.id.next_image).getVisibility());
		viewer.get().findViewById(R.id.prev_image).performClick();
		assertEquals(b.getPath(), shownPath(viewer.get()));
		viewer.recreate();
		assertEquals(b.getPath(), shownPath(viewer.get()));
		viewer.get().findViewById(R.id.next_image).performClick();
		assertEquals(a.getPath(), shownPath(viewer.get()));
	}

	@Test
	public void showFromGridMovesPhotoBackIntoItsFolderAndGallery() throws Exception {
		GridView grid = startList(true);
		assertTrue(thumb(a).isFile());
		// The camera folder is empty once both photos are hidden, so it can be deleted; restoring
		// must create it again.
		assertTrue(camera.delete());
		// In show mode a tap on position 1 moves a back to camera/a.jpg with its title, taken time
		// and type, and leaves one item in the grid.
		grid.performItemClick(null, 1, 1);
		File restored = new File(camera, "a.jpg");
		assertTrue(restored.isFile());
		assertFalse(anyExists(a));
		Cursor row = row(restored);
		assertEquals("a.jpg", readString(row, "title"));
		assertEquals(1000L, readLong(row, "datetaken"));
		assertEquals("image/jpeg", readString(row, "mime_type"));
		assertEquals(context().getString(R.string.made_public), ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getCount());
		assertEquals(b, grid.getItemAtPosition(0));
	}

	@Test
	public void showInViewerUsesStampedNameWhenOldNameIsTaken() throws Exception {
		ViewPrivatePhotoActivity viewer = open(0).get();
		// A new b.jpg takes the old name, so the restored file gets a stamped name like b-phs plus
		// digits.
		File taken = TestSupport.writeJpeg(new File(camera, "b.jpg"), 8, 8);
		viewer.findViewById(R.id.unhide_button).performClick();
		String[] names = camera.list();
		Arrays.sort(names);
		// '-' sorts before '.', so the stamped name comes before b.jpg in the sorted list.
		assertTrue(names[0], names[0].matches("b-phs\\d+\\.jpg"));
		File restored = new File(camera, names[0]);
		assertEquals(MessageFormat.format(viewer.getString(R.string.made_public_conflict), taken.getPath(), restored.getPath()),
				ShadowToast.getTextOfLatestToast());
		assertEquals("b.jpg", readString(row(restored), "title"));
		assertFalse(anyExists(b));
		// After b is restored the viewer moves on to a.
		assertEquals(a.getPath(), shownPath(viewer));
	}

	@Test
	public void showConvertsCloneMetaFallsBackToCameraAndRefusesOtherClasses() throws Exception {
		// blocker is a plain file, so the folder that the clone meta names under it can't be made
		// and restore falls back to the camera folder under the same file name, c.png.
		File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
		assertTrue(blocker.createNewFile());
		String[] cols = {"title", "datetaken", "mime_type", "_data"};
		Cursor clone = new SingleRowCursor(cols, new Object[] {"clone", 5L, "image/png", blocker + "/x/c.png"});
		clone.moveToFirst();
		writeMeta(a, new com.galvavel.photosafeclone.ImageMeta(clone));
		GridView grid = startList(true);
		grid.performItemClick(null, 1, 1);
		Cursor row = row(new File(camera, "c.png"));
		assertEquals("clone", readString(row, "title"));
		assertEquals("image/png", readString(row, "mime_type"));
		// A HashMap or a Date in the _met file is refused: the sdcard_error dialog shows
		// fail_restore and b stays hidden.
		for (Object other : new Object[] {new HashMap<String, String>(), new Date()}) {
			writeMeta(b, other);
			grid.performItemClick(null, 0, 0);
			ShadowLooper.idleMainLooper();
			assertNotNull(list.getSupportFragmentManager().findFragmentByTag("sdcard_error"));
			assertEquals(list.getString(R.string.fail_restore), shadowOf(latestAlert()).getMessage());
			assertTrue(b.isFile());
			// Dismissing and idling clears the dialog before the next object is tried.
			latestAlert().dismiss();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void deleteInViewerAsksThenRemovesPhotoMetaAndThumbnail() throws Exception {
		ViewPrivatePhotoActivity viewer = open(0).get();
		assertTrue(thumb(b).isFile());
		viewer.findViewById(R.id.delete_button).performClick();
		AlertDialog confirm = latestAlert();
		assertEquals(viewer.getString(R.string.confirm_delete_photo), shadowOf(confirm).getMessage());
		assertTrue(b.exists());
		// The photo is still there until the confirmation's positive button is pressed; afterwards
		// b's file, meta and thumbnail are all gone and a is untouched.
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertFalse(anyExists(b));
		assertTrue(a.isFile());
		assertEquals(viewer.getString(R.string.deleted_one_photo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsProviderUriThatServesThePhoto() throws Exception {
		String[] cols = {"_display_name", "mime_type"};
		// A clone meta holding only a display name and a type, which the provider must then report
		// for b.
		Cursor clone = new SingleRowCursor(cols, new Object[] {"b.png", "image/png"});
		clone.moveToFirst();
		writeMeta(b, new com.galvavel.photosafeclone.ImageMeta(clone));
		Intent send = share(open(0).get());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The provider URI is its authority followed by the hidden file's path.
		assertEquals("content://com.galvavel.photosafe.mediacontentprovider" + b.getPath(), uri.toString());
		Cursor c = cr.query(uri, null, null, null, null);
		c.moveToFirst();
		assertEquals("b.png", readString(c, OpenableColumns.DISPLAY_NAME));
		assertEquals("image/png", readString(c, "mime_type"));
		// The size column must match the hidden file's length on disk.
		assertEquals(b.length(), readLong(c, OpenableColumns.SIZE));
		assertEquals("image/png", cr.getType(uri));
		// The provider streams the hidden file's bytes unchanged.
		assertArrayEquals(Files.readAllBytes(b.toPath()), cr.openInputStream(uri).readAllBytes());
	}

	@Test
	public void closingListDropsOrphanMetaFilesAndCountCountsHidden() throws Exception {
		// A _met file with no photo beside it: the count still reports two, and destroying the
		// list deletes the orphan while keeping a's and b's meta.
		File orphan = new File(dir, "123_met");
		assertTrue(orphan.createNewFile());
		assertEquals(2, ListPrivatePhotoActivity.getHiddenPhotoCount(context()));
		Robolectric.buildActivity(ListPrivatePhotoActivity.class).setup().destroy();
		assertFalse(orphan.exists());
		assertTrue(new File(a + "_met").isFile() && new File(b + "_met").isFile());
	}
}
