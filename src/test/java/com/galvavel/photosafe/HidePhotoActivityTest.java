/*
 * Robolectric tests of HidePhotoActivity fed shared images. A single share shows the photo and
 * hides it on the button, or hides it at once with the direct flag. A multiple share hides every
 * photo and closes. Already hidden, pathless or undecodable sources are refused with a toast.
 * setUp mounts the card and fixes the camera folder and the app's own folder. The helpers build
 * send intents, insert media rows for given paths and count the rows left after the main looper
 * has run.
 */
package com.galvavel.photosafe;

import static com.galvavel.photosafe.TestSupport.addPhoto;
import static com.galvavel.photosafe.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.galvavel.util.StringUtil;
import com.galvavel.util.SuffixNameFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HidePhotoActivityTest {
	/**
	 * camera is where the test photos sit before hiding; dir is the app's folder that receives the
	 * hidden files.
	 */
	private File camera, dir;

	@Before
	public void setUp() {
		TestSupport.mountCard();
		camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir = new File(PhotoSafeConstants.getSelfDir(context()));
	}

	/**
	 * The class is found by resolving the typed intent within this package, so the test starts
	 * whatever the manifest routes an image/jpeg share to. setup() drives the activity through
	 * create, start and resume.
	 */
	private static HidePhotoActivity start(Intent intent) {
		intent.setType("image/jpeg").setPackage(context().getPackageName());
		String target = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(HidePhotoActivity.class, intent.setClassName(context(), target)).setup().get();
	}

	private static Intent send(Uri uri) {
		return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
	}

	/**
	 * Idling the main looper first lets work the activity posted to the main thread run before the
	 * rows are counted.
	 */
	private static int rows(Uri uri) {
		ShadowLooper.idleMainLooper();
		Cursor c = context().getContentResolver().query(uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * A null path gives a media row with no file behind it, which the refusal cases rely on.
	 */
	private static Uri row(String path) {
		ContentValues values = new ContentValues();
		values.put("_data", path);
		return context().getContentResolver().insert(PhotoSafeConstants.PHOTO_BASE_URI, values);
	}

	@Test
	public void sharedPhotoIsShownAndHiddenOnHideOrAtOnceWhenDirect() throws Exception {
		Uri uri = addPhoto("a.jpg", 1000L);
		File photo = TestSupport.writeJpeg(new File(camera, "a.jpg"), 3400, 10);
		HidePhotoActivity activity = start(send(uri));
		// The length is read before hiding, because the photo is gone afterwards and files[0] must
		// match it exactly.
		long length = photo.length();
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		assertTrue(shown.getWidth() <= 3379);
		activity.findViewById(R.id.hideButton).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(photo.exists());
		// After sorting by name, the first file must carry the photo's bytes and the second the
		// metadata recording the photo's original path.
		File[] files = dir.listFiles();
		Arrays.sort(files);
		assertEquals(length, files[0].length());
		assertEquals(photo.getPath(), ImageMetaUtil.getImageMeta(files[1]).getFilename());
		// The first broadcast must be a media scan of the old path, and a row count of 0 shows the
		// media store entry is gone.
		Intent scan = shadowOf((Application) context()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(photo), scan.getData());
		assertEquals(0, rows(uri));
		assertEquals(context().getString(R.string.made_private), ShadowToast.getTextOfLatestToast());

		// With KEY_HIDE_DIRECT the activity finishes during startup without the hide button in its
		// layout. Four files in dir means two per hidden photo.
		HidePhotoActivity direct = start(send(addPhoto("b.jpg", 2000L)).putExtra("KEY_HIDE_DIRECT", true));
		assertTrue(direct.isFinishing());
		assertNull(direct.findViewById(R.id.hideButton));
		assertFalse(new File(camera, "b.jpg").exists());
		assertEquals(4, dir.list().length);
	}

	@Test
	public void sharedListIsHiddenAndScreenCloses() throws Exception {
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(addPhoto("a.jpg", 1000L), addPhoto("b.jpg", 2000L)));
		assertTrue(start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).isFinishing());
		// Two photos give two files ending in _met among four in all, and the camera folder ends
		// up empty.
		assertEquals(2, dir.list(new SuffixNameFilter("_met")).length);
		assertEquals(4, dir.list().length);
		for (Uri uri : uris) {
			assertEquals(0, rows(uri));
		}
		assertEquals(0, camera.list().length);
	}

	@Test
	public void refusesHiddenPathlessOrUndecodablePhotosAndEmptyMultipleShare() throws Exception {
		// Each case pairs a source path with the toast expected: a file already inside dir, a row
		// with no path, and text saved under a .jpg name.
		File hidden = TestSupport.writeJpeg(new File(dir, "123"), 8, 8);
		File text = new File(camera, "x.jpg");
		StringUtil.writeToFile(text, "not a photo");
		Object[][] cases = {{hidden.getPath(), R.string.fail_already_hidden_photo}, {null, R.string.fail_hide_photo},
				{text.getPath(), R.string.fail_open_photo}};
		// legacy graphics (Arm) would decode any file without this
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		for (Object[] c : cases) {
			// Each refusal still closes the screen, and the latest toast names the reason.
			assertTrue(start(send(row((String) c[0]))).isFinishing());
			assertEquals(context().getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
		}
		// Refused files must stay where they were.
		assertTrue(hidden.isFile() && text.isFile());
		// A multiple share carrying no stream list also just closes.
		assertTrue(start(new Intent(Intent.ACTION_SEND_MULTIPLE)).isFinishing());
	}
}
