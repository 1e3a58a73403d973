/*
 * Tests the start screen's steps one at a time. Each test first stores the state that skips the
 * earlier steps: warning flags, an agreement row, photos in the app's folder, saved traces. It
 * then builds a fresh start activity and waits for the expected dialog, matched by its title.
 * startTo and after compare the newest alert with the one seen before, so a dialog that a
 * background thread posts late is still caught. serve answers version lookups and collects posted
 * traces on a local HTTP server reached through the JVM proxy properties, which tearDown clears.
 */
package com.galvavel.photosafe;

import static com.galvavel.photosafe.TestSupport.context;
import static com.galvavel.photosafe.TestSupport.latestAlert;
import static com.galvavel.photosafe.TestSupport.press;
import static com.galvavel.photosafe.TestSupport.waitFor;
import static com.galvavel.photosafe.TestSupport.waitForNextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galvavel.util.AgreementDbAdapter;
import com.galvavel.util.sdcard.SdcardUtil;
import com.galvavel.util.trace.DefaultExceptionHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartStepsTest {
	private static final String WARNING = "Welcome to Photo Safe 1.0";
	private static final String BACKUP = "Photo Safe 1.0: back up your photos";
	private static final String MARKET = "market://details?id=com.galvavel.photosafe";

	/**
	 * Bodies of trace posts, added on the server's thread and read on the test thread, hence a
	 * copy-on-write list.
	 */
	private final List<String> posted = new CopyOnWriteArrayList<String>();
	/**
	 * Text the server returns for version lookups; volatile because the test thread replaces it
	 * while the server thread reads it.
	 */
	private volatile String versionFile;
	private HttpServer server;
	/**
	 * The newest start activity, whose started intents and finishing state the assertions inspect.
	 */
	private PhotoSafeStartActivity start;

	@Before
	public void setUp() {
		TestSupport.mountCard();
	}

	@After
	public void tearDown() {
		// server is set only by serve, which also sets the proxy properties, so both are undone
		// together.
		if (server != null) {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void initScreenShowsVersionAndAsksForShortcut() {
		// No waiting happens here, so the init text and the shortcut broadcast must already exist
		// when setup() returns.
		start = Robolectric.buildActivity(PhotoSafeStartActivity.class).setup().get();
		assertEquals("Starting Photo Safe 1.0...", ((TextView) start.findViewById(R.id.initTextView)).getText().toString());
		Intent shortcut = shadowOf(start.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(start.getString(R.string.app_shortname), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// filterEquals ignores extras and compares action, data, type, class, package and
		// categories, so the shortcut must match the launch intent on those.
		assertTrue(launch.filterEquals(start.getPackageManager().getLaunchIntentForPackage(start.getPackageName())));
	}

	@Test
	public void ratingOpensMarketGoesOnWhenItReturnsAndIsNotAskedAgain() throws Exception {
		startTo(WARNING);
		hidePhotos(2);
		// two hidden photos are not enough to ask
		startTo(WARNING);
		// hidePhotos reuses the names p0 to p(n-1), so this rewrites p0 and p1 and adds p2: three
		// photos in all, not five.
		hidePhotos(3);
		AlertDialog rating = startTo(str(R.string.share_love));
		press(rating, DialogInterface.BUTTON_POSITIVE);
		// The market page is started for a result; receiveResult then returns a cancelled result,
		// after which the warning is expected.
		Intent market = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(MARKET, market.getDataString());
		shadowOf(start).receiveResult(market, Activity.RESULT_CANCELED, null);
		after(rating, WARNING);
		// A further start goes straight to the warning, so the rating is not offered twice.
		startTo(WARNING);
	}

	@Test
	public void ratingNoOrBackGoesOnAtOnce() throws Exception {
		// The photos are written once; only the preferences are cleared between the two rounds, so
		// the photo count still qualifies.
		hidePhotos(3);
		for (boolean back : new boolean[] {false, true}) {
			// a new user each time: the rating counter starts over
			PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
			startTo(WARNING);
			AlertDialog rating = startTo(str(R.string.share_love));
			if (back) {
				rating.onBackPressed();
			} else {
				press(rating, DialogInterface.BUTTON_NEGATIVE);
			}
			after(rating, WARNING);
			// Declining or backing out must start no activity, so no market page opens.
			assertNull(shadowOf(start).getNextStartedActivity());
		}
	}

	@Test
	public void savedReportsAreSentAndDeleted() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof DefaultExceptionHandler);
		// Calling the handler directly records a trace without a real crash; together with
		// saveStackTrace this gives the two files checked below.
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		DefaultExceptionHandler.saveStackTrace("Duplicate sdcard directory detected");
		assertEquals(2, traces().length);
		serve("1.0");
		startTo(WARNING);
		// Posts are expected in the order the traces were saved, and afterwards every trace file
		// is gone.
		assertEquals(2, posted.size());
		assertTrue(posted.get(0).contains("IllegalStateException: boom"));
		assertTrue(posted.get(1).startsWith("Duplicate sdcard directory detected\n"));
		assertEquals(0, traces().length);
	}

	@Test
	public void unreachableEndpointKeepsReportAndGoesOn() throws Exception {
		DefaultExceptionHandler.saveStackTrace("Duplicate sdcard directory detected");
		// serve is never called here, so no proxy is set and the host resolves nowhere; the post
		// fails, the trace stays, and the warning still follows.
		startTo(WARNING);
		assertEquals(1, traces().length);
	}

	@Test
	public void unwritableCardShowsErrorThatMailsReportAndCloses() throws Exception {
		// Overrides the mounted state from setUp, so the card cannot be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AlertDialog error = startTo(str(R.string.sdcard_error_title));
		assertEquals(str(R.string.fail_access_sd_card), shadowOf(error).getMessage().toString());
		// The error must be the only dialog, held in a fragment tagged sdcard_error, and no
		// activity may start before it is confirmed.
		assertNotNull(start.getSupportFragmentManager().findFragmentByTag("sdcard_error"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(start).getNextStartedActivity());
		press(error, DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(start).getNextStartedActivity();
		assertEquals("support@app-vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("Failed to access SDCard at start-up screen"));
		assertTrue(text.endsWith(SdcardUtil.getSdcardDebugInfo(start)));
		assertTrue(start.isFinishing());
	}

	@Test
	public void warningShowsUntilConfirmedOnceAndExitCloses() throws Exception {
		// Exit finishes the screen without storing the warning, so the next start shows it again;
		// once the warning is confirmed, the following start goes on to the backup warning.
		press(startTo(WARNING), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(start.isFinishing());
		press(startTo(WARNING), DialogInterface.BUTTON_POSITIVE);
		startTo(BACKUP);
	}

	@Test
	public void backupWarningShowsFolderOnceAndBackGoesOn() throws Exception {
		AlertDialog warning = startTo(WARNING);
		press(warning, DialogInterface.BUTTON_POSITIVE);
		AlertDialog backup = after(warning, BACKUP);
		// The expected message is the backup_warning pattern with the app's base folder path
		// filled in.
		assertEquals(MessageFormat.format(str(R.string.backup_warning), PhotoSafeConstants.getBaseDir(context())),
				shadowOf(backup).getMessage().toString());
		// Back counts as seen: the licence follows now, and the next start begins at the licence
		// rather than the backup warning.
		backup.onBackPressed();
		after(backup, str(R.string.licence_header));
		startTo(str(R.string.licence_header));
	}

	@Test
	public void agreementIsAskedAgainForNewVersionNameAndCancelCloses() throws Exception {
		// An agreement stored under another name is not accepted, so the licence is asked again;
		// cancelling it finishes the screen.
		AgreementDbAdapter.createAgreement(context(), 1L, "other name");
		warned();
		press(startTo(str(R.string.licence_header)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(start.isFinishing());
	}

	@Test
	public void newerVersionShowsUpgradeThatContinuesOrExitsToMarket() throws Exception {
		// With both warnings and the agreement stored, the start screen goes straight to the
		// version check against the served file.
		agreed();
		serve("1.1");
		AlertDialog upgrade = startTo(str(R.string.upgrade_header));
		assertEquals("You are currently using Photo Safe version 1.0.", text(upgrade, R.id.version_old));
		// The served description lines are appended after the version text, with a blank line
		// before each.
		assertEquals("Photo Safe version 1.1 is now available.\n\nFaster\n\nSafer", text(upgrade, R.id.version_new));
		press(upgrade, DialogInterface.BUTTON_POSITIVE);
		assertEquals(PasswordSetupActivity.class.getName(), waitForNextStarted(start).getComponent().getClassName());
		press(startTo(str(R.string.upgrade_header)), DialogInterface.BUTTON_NEGATIVE);
		Intent market = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Exit opens the market value from the served file, which ends in 2, instead of the app's
		// own market address.
		assertEquals(MARKET + "2", market.getDataString());
		assertTrue(start.isFinishing());
	}

	@Test
	public void sameOlderOrMarketlessVersionGoesStraightToPassword() throws Exception {
		agreed();
		// 1.0 equals the running version and 0.9 is older, so no upgrade dialog appears; 1.1 is
		// newer, but its file then lacks a market line.
		for (String version : new String[] {"1.0", "0.9", "1.1"}) {
			serve(version);
			if (version.equals("1.1")) {
				// a newer version without a market URL counts as a failed retrieval
				versionFile = versionFile.replace("market=", "other=");
			}
			// Built directly rather than through startTo, because no dialog is expected; waiting
			// for the next started activity gives the version check time to finish.
			start = Robolectric.buildActivity(PhotoSafeStartActivity.class).setup().get();
			assertEquals(PasswordSetupActivity.class.getName(), waitForNextStarted(start).getComponent().getClassName());
		}
	}

	@Test
	public void tryLaunchStartsStartScreenOnlyWhileNotShown() {
		Activity caller = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// 7 is an arbitrary request code, checked to be passed through unchanged.
		assertTrue(PhotoSafeStartActivity.tryLaunch(caller, 7));
		ShadowActivity.IntentForResult launched = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(PhotoSafeStartActivity.class.getName(), launched.intent.getComponent().getClassName());
		assertEquals(7, launched.requestCode);
		// Once a start screen exists, tryLaunch must refuse and start nothing.
		Robolectric.buildActivity(PhotoSafeStartActivity.class).setup();
		assertFalse(PhotoSafeStartActivity.tryLaunch(caller, 7));
		assertNull(shadowOf(caller).getNextStartedActivityForResult());
	}

	/**
	 * Remembers the newest alert before building, so a dialog left from an earlier start is not
	 * taken for the new one.
	 */
	private AlertDialog startTo(String title) throws Exception {
		AlertDialog before = latestAlert();
		start = Robolectric.buildActivity(PhotoSafeStartActivity.class).setup().get();
		return after(before, title);
	}

	/**
	 * Waits up to waitFor's 15 seconds for any alert other than before to become the newest, then
	 * fails if its title differs.
	 */
	private AlertDialog after(final AlertDialog before, String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return latestAlert() != before;
			}
		});
		assertEquals(title, shadowOf(latestAlert()).getTitle().toString());
		return latestAlert();
	}

	/**
	 * Marks both warnings as shown, so starts skip the welcome and backup dialogs.
	 */
	private void warned() {
		PhotoSafeSettingDbAdapter settings = new PhotoSafeSettingDbAdapter(context());
		settings.setIsWarned(true);
		settings.setIsBackupWarned(true);
		settings.close();
	}

	private void agreed() {
		warned();
		// Unlike the agreement with another name tested above, this name is accepted, so starts
		// reach the version check.
		AgreementDbAdapter.createAgreement(context(), 1L, "Photo Safe");
	}

	private void hidePhotos(int count) throws IOException {
		for (int i = 0; i < count; i++) {
			// Each photo is an 8 by 8 JPEG in the app's own folder; for the rating tests only the
			// number of photos counts.
			TestSupport.writeJpeg(new File(PhotoSafeConstants.getSelfDir(context()), "p" + i + ".jpg"), 8, 8);
		}
	}

	private File[] traces() {
		// listFiles returns null when the folder is missing, so this is used only after a trace
		// has been saved.
		return new File(context().getFilesDir(), "traces").listFiles();
	}

	private String str(int id) {
		return context().getString(id);
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	// app-vendor.example resolves nowhere (the hosts file surefire passes to the JVM): the HTTP proxy
	// settings send the app's requests to this server on a free port until tearDown clears them
	private void serve(String version) throws IOException {
		// Each call replaces only the served text; the server and the proxy properties are set up
		// once per test.
		versionFile = "name=Photo Safe\nversion=" + version + "\nmarket=" + MARKET + "2\ndescription=Faster\ndescription=Safer\n";
		if (server == null) {
			// Port 0 lets the system pick a free port, which is read back for the proxy property.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/photosafe/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					byte[] body = versionFile.getBytes("UTF-8");
					// Requests whose path ends in /trace are recorded report posts that get an
					// empty reply; every other path under /photosafe/ gets the version file.
					if (exchange.getRequestURI().getPath().endsWith("/trace")) {
						posted.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
						body = new byte[0];
					}
					// For HttpServer, -1 means no body, while 0 would mean a chunked body of
					// unknown length.
					exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
					exchange.getResponseBody().write(body);
					exchange.close();
				}
			});
			server.start();
			// Plain HTTP requests that use the JVM's default proxy selection then reach this
			// server, whatever host they name.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
	}
}
