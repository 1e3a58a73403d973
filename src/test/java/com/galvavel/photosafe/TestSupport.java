package com.galvavel.photosafe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.galvavel.stubs.MediaStoreProvider;
import com.galvavel.stubs.ShadowMediaScannerConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Shared steps of the tests: the card, the MediaStore stand-in, real JPEG photos on the card.
 */
public class TestSupport {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Mounts external storage, grants what installing grants and registers the MediaStore and scanner stand-ins. */
	static void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE");
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scan.addDataScheme("file");
		context().registerReceiver(new ShadowMediaScannerConnection.ScanFileReceiver(), scan);
	}

	/** Writes a real w x h JPEG. */
	static File writeJpeg(File file, int w, int h) throws IOException {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** A JPEG in DCIM/Camera with its MediaStore row; returns the row's URI. */
	static Uri addPhoto(String name, long dateTaken) throws IOException {
		File file = writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name), 80, 60);
		ImageMeta meta = new ImageMeta(name, name, "", dateTaken, "image/jpeg", file.getAbsolutePath());
		return context().getContentResolver().insert(PhotoSafeConstants.PHOTO_BASE_URI, meta.getContentValues());
	}

	/** Presses a button of the dialog and lets its handler run. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper until the condition holds, while background threads finish their work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Waits for the activity to start another and returns that intent. */
	static Intent waitForNextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}
}
