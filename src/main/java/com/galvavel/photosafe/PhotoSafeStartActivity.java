/*
 * Runs a chain of start-up checks and prompts, one step at a time, and then hands over to password
 * entry. Each step is a State value. advanceState does the work for the state it is given. A step
 * either moves on at once or shows a dialog, and that dialog's button, or an async callback, moves
 * it on later. The steps run in this order: INIT, MARKET_RATED, CRASH_SENT,
 * DAY_APP_PROMOTION_CHECKED, CONFLICT_PHOTOSAFE_CHECKED, MEDIA_CHECKED, WARNED, BACKUP_WARNED,
 * AGREED, VERSION_ACCEPTED. Answers saved in the settings and agreement stores let later launches
 * skip prompts already answered, and the destroyed flag stops the chain once the activity is gone.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galvavel.util.ActivityUtil;
import com.galvavel.util.AgreementDbAdapter;
import com.galvavel.util.AppVersion;
import com.galvavel.util.PackageUtil;
import com.galvavel.util.ShortcutUtil;
import com.galvavel.util.StringUtil;
import com.galvavel.util.VersionChecker;
import com.galvavel.util.VersionCheckerListener;
import com.galvavel.util.log.Logger;
import com.galvavel.util.sdcard.SdcardErrorDialogFragment;
import com.galvavel.util.sdcard.SdcardUtil;
import com.galvavel.util.trace.CrashHandler;
import com.galvavel.util.trace.DefaultExceptionHandler;

import java.text.MessageFormat;
import java.util.Date;

public class PhotoSafeStartActivity extends PhotoSafeActivity
{

	/**
	 * Dialog ids here and below are the keys that showDialog passes back to onCreateDialog, so
	 * each one must be distinct.
	 */
	private static final int RATE_MARKET_DIALOG = 5;

	/**
	 * The order of these constants is not the order the steps run in. The switch in advanceState
	 * fixes that order, so reordering the constants changes nothing there.
	 */
	private enum State
	{
		INIT, MARKET_RATED, DAY_APP_PROMOTION_CHECKED, CRASH_SENT, CONFLICT_PHOTOSAFE_CHECKED, MEDIA_CHECKED, AGREED, VERSION_ACCEPTED, WARNED, BACKUP_WARNED
	}

	private static final Logger logger = Logger
			.getLogger(PhotoSafeStartActivity.class);

	/**
	 * Holds the step most recently entered. advanceState sets it even when the activity is already
	 * destroyed.
	 */
	private State state;

	private static final int AGREEMENT_DIALOG = 0;

	private static final int VERSION_DIALOG = 1;

	private static final int WARNING_DIALOG = 3;

	private static final int WARNING_BACKUP_DIALOG = 4;

	private static final int DAY_APP_LICENSE_DIALOG = 6;

	/**
	 * Set in onCreate from the installed package and replaced by the version listener when an
	 * upgrade is found. The agreement key and the dialog texts read it.
	 */
	private AppVersion currentVersion;

	/**
	 * Set only when the version listener reports that an upgrade is required. Only the version
	 * dialog reads it.
	 */
	private AppVersion upgradeToVersion;

	/**
	 * Set in onDestroy so that callbacks arriving late, such as crash submission or version
	 * retrieval, no longer run any step.
	 */
	private boolean destroyed;

	private PhotoSafeSettingDbAdapter settingAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init);
		currentVersion = VersionChecker.getCurrentVersion(this);
		String init = getResources().getString(R.string.init);
		// MessageFormat puts the current version into the placeholder of the init string. For
		// example, a pattern "Starting {0}" with version 1.2 gives "Starting 1.2".
		init = MessageFormat.format(init, currentVersion.getVersion());
		TextView initTextView = (TextView) findViewById(R.id.initTextView);
		initTextView.setText(init);
		settingAdapter = new PhotoSafeSettingDbAdapter(this);
		ShortcutUtil.createShortCut(this, getResources().getString(
				R.string.app_shortname));
		// Starts the chain through the wrapper, so an exception in the first steps is logged
		// instead of escaping onCreate.
		advanceStateOnUiThread(State.INIT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		settingAdapter.close();
		destroyed = true;
	}

	/**
	 * Runs a step on the UI thread, which the dialogs need, because crash-submission and version
	 * callbacks can arrive from other threads. runOnUiThread runs the step at once when already on
	 * the UI thread. Any Exception is logged, and the chain stops there without crashing the
	 * activity.
	 */
	private void advanceStateOnUiThread(final State newState)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					advanceState(newState);
				}
				catch (Exception ex)
				{
					logger.error("Cannot advance state to " + newState, ex);
				}
			}
		});
	}

	/**
	 * Steps that need no prompt call advanceState recursively, so several steps can finish in one
	 * call. A step that shows a dialog returns, and the chain resumes from the dialog callback.
	 * Calls made here directly are not covered by the wrapper's exception logging.
	 */
	private void advanceState(final State newState)
	{
		state = newState;
		if (destroyed)
		{
			logger.info("Destroyed");
		}
		else
		{
			switch (state)
			{
				case INIT:
					// A duplicate directory only records a stack trace. Start-up goes on either
					// way.
					if (SdcardUtil.hasDupe(this))
					{
						DefaultExceptionHandler
								.saveStackTrace("Duplicate sdcard directory detected");
					}
					// When no rating is needed, the chain moves straight on. Otherwise the rating
					// dialog's buttons, its cancel, or the return from the market page move it to
					// MARKET_RATED.
					if (!MarketRatePreference.checkRatingNeeded(this))
					{
						advanceState(State.MARKET_RATED);
					}
					else
					{
						showDialog(RATE_MARKET_DIALOG);
					}
					break;
				case MARKET_RATED:
					// Waits for the asynchronous submission to call back before moving to
					// CRASH_SENT.
					submitStackTrace();
					break;
				case CRASH_SENT:
					checkDayAppLicense();
					break;
				case DAY_APP_PROMOTION_CHECKED:
					checkConflict();
					break;
				case CONFLICT_PHOTOSAFE_CHECKED:
					checkSdCard();
					break;
				case MEDIA_CHECKED:
					checkWarning();
					break;
				case WARNED:
					// The backup warning is shown until its dialog saves the flag. After that this
					// step moves on at once.
					if (!settingAdapter.isBackupWarned())
					{
						showDialog(WARNING_BACKUP_DIALOG);
					}
					else
					{
						advanceState(State.BACKUP_WARNED);
					}
					break;
				case BACKUP_WARNED:
					checkAgreement();
					break;
				case AGREED:
					checkVersion();
					break;
				case VERSION_ACCEPTED:
					// Last step. The password check takes over from here.
					PasswordInputActivity.startActivityToCheckPassword(this);
					break;
				default:
					// All ten constants have a case, so this is reached only by a constant added
					// without one.
					logger.error("Cannot handle state " + getState());
					throw new RuntimeException("Cannot handle state "
							+ getState());
			}
		}
	}

	private void checkDayAppLicense()
	{
		// The client reads and writes the day-app licence state through a content provider URI.
		// The same URI is built again in the day-app dialog.
		PhotoSafeLicenseClient client = new PhotoSafeLicenseClient(this,
				"content://com.galvavel.photosafelicense.photosafelicenseprovider");

		// Already checked: move on. Any earlier agreement exists (no version given): record a
		// refusal and move on. Otherwise, if eligible, offer the promotion dialog; if not
		// eligible, record a refusal and move on.
		if (client.isDayAppLicenseChecked())
		{
			advanceState(State.DAY_APP_PROMOTION_CHECKED);
		}
		else if (AgreementDbAdapter.hasAgreement(this))
		{
			// an earlier agreement exists, so no promotion is offered
			client.grantDayAppLicense(false);
			advanceState(State.DAY_APP_PROMOTION_CHECKED);
		}
		else
		{
			if (client.isDayAppLicenseEligible())
			{
				showDialog(DAY_APP_LICENSE_DIALOG);
			}
			else
			{

				client.grantDayAppLicense(false);
				advanceState(State.DAY_APP_PROMOTION_CHECKED);
			}
		}

	}

	private void checkWarning()
	{
		// The welcome warning is shown until its confirm button saves the flag.
		if (!settingAdapter.isWarned())
		{
			showDialog(WARNING_DIALOG);
		}
		else
		{
			advanceStateOnUiThread(State.WARNED);
		}
	}

	private void checkVersion()
	{
		// checked becomes true only when the retrieval call returns without throwing. The listener
		// then decides the next step. If the call throws, the version step is accepted here, so
		// start-up goes on without a version check.
		boolean checked = false;
		try
		{
			VersionChecker.retrieveLatestVersion(this,
					new MyVersionCheckerListener(),
					"http://app-vendor.example/photosafe/version_1.0_up.txt");
			checked = true;
		}
		catch (Exception ex)
		{
			logger.error("Cannot check version", ex);
		}
		if (!checked) advanceStateOnUiThread(State.VERSION_ACCEPTED);
	}

	private void checkAgreement()
	{
		// If the agreement lookup throws, the prompt is skipped and the chain moves on to AGREED.
		boolean dialogShown = false;
		try
		{
			// Agreements are keyed by the current version name, so a version with a new name asks
			// again.
			if (!AgreementDbAdapter.hasAgreement(this,
					currentVersion.getName()))
			{
				showDialog(AGREEMENT_DIALOG);
				dialogShown = true;
			}
		}
		catch (Exception ex)
		{
			logger.error("Cannot show agreement dialog", ex);
		}
		if (!dialogShown) advanceStateOnUiThread(State.AGREED);
	}

	private void checkSdCard()
	{
		// When the card is not writable, the error dialog is shown and the chain does not move on
		// from this method. An exception during the check lets the chain continue.
		boolean dialogShown = false;
		try
		{
			boolean sdcardMounted = SdcardUtil.isSdcardWritable(this);
			if (!sdcardMounted)
			{
				SdcardErrorDialogFragment
						.showDialog(
								this,
								"support@app-vendor.example",
								R.string.fail_access_sd_card,
								"Failed to access SDCard at start-up screen",
								true);
				dialogShown = true;
			}
		}
		catch (Exception ex)
		{
			logger.error("Cannot check sdcard", ex);
		}
		if (!dialogShown) advanceStateOnUiThread(State.MEDIA_CHECKED);
	}

	private void submitStackTrace()
	{
		// The listener fires after submission ends, possibly off the UI thread, so it moves on
		// through the wrapper.
		CrashHandler.submitStackTracesAsync(this,
				new CrashHandler.OnStackTraceSubmittedListener()
				{

					public void onSubmitted()
					{
						advanceStateOnUiThread(State.CRASH_SENT);
					}
				});
	}

	private void checkConflict()
	{
		try
		{
			// Looks up the label of each listed package other than this app's own. Any exception
			// is logged, and the chain moves on either way.
			for (String packageName : PhotoSafeConstants.PHOTO_SAFE_PACKAGES)
			{
				if (!StringUtil.equals(this.getPackageName(), packageName))
				{
					PackageUtil.getLabelForInstalledPackage(this, packageName);
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("Cannot check conflict", ex);
		}
		advanceStateOnUiThread(State.CONFLICT_PHOTOSAFE_CHECKED);
	}

	/**
	 * Android creates each managed dialog once per id and reuses it for later showDialog calls.
	 * The texts built here therefore reflect the values at first display.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog createdDialog;
		switch (id)
		{
			case VERSION_DIALOG:
				AlertDialog.Builder versionDialogBuilder = new AlertDialog.Builder(
						this);
				versionDialogBuilder
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.upgrade_header);
				View view = LayoutInflater.from(this).inflate(R.layout.upgrade,
						null, false);
				TextView oldVersionTextView = (TextView) view
						.findViewById(R.id.version_old);
				// For name N and version 1.2, this reads "You are currently using N version 1.2."
				String oldVersionText = "You are currently using "
						+ currentVersion.getName() + " version "
						+ currentVersion.getVersion() + ".";

				oldVersionTextView.setText(oldVersionText);
				TextView newVersionTextView = (TextView) view
						.findViewById(R.id.version_new);
				StringBuilder newVersionStringBuilder = new StringBuilder();
				newVersionStringBuilder.append(upgradeToVersion.getName()
						+ " version " + upgradeToVersion.getVersion()
						+ " is now available.");
				// Each description line of the new version follows after a blank line.
				for (String desc : upgradeToVersion.getDescription())
				{
					newVersionStringBuilder.append("\n\n" + desc);
				}

				newVersionTextView.setText(newVersionStringBuilder.toString());
				versionDialogBuilder.setView(view);
				versionDialogBuilder.setPositiveButton(
						R.string.continue_version,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								advanceStateOnUiThread(State.VERSION_ACCEPTED);
							}
						});
				versionDialogBuilder.setNegativeButton(R.string.exit_upgrade,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								// Opens the new version's market URL and finishes the activity,
								// which ends the start-up chain.
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse(upgradeToVersion.getMarketUrl()));
								startActivity(intent);
								finish();
							}
						});
				// The dialog cannot be cancelled, so one of the two buttons must decide.
				versionDialogBuilder.setCancelable(false);
				createdDialog = versionDialogBuilder.create();
				break;

			case WARNING_DIALOG:
				AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(
						this);
				warningDialogBuilder.setIcon(R.drawable.icon);
				String title = getResources().getString(
						R.string.setup_welcome_title);
				title = MessageFormat.format(title, currentVersion.getVersion());
				warningDialogBuilder.setTitle(title);
				String warning = getResources()
						.getString(R.string.setup_warning);
				String message = MessageFormat.format(warning,
						currentVersion.getVersion());
				warningDialogBuilder.setMessage(message);
				warningDialogBuilder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								// Dismisses the dialog first, then saves the flag so later
								// launches skip it, then moves on directly.
								PhotoSafeStartActivity.this
										.dismissDialog(WARNING_DIALOG);
								settingAdapter.setIsWarned(true);
								advanceState(State.WARNED);
							}
						});
				warningDialogBuilder.setNegativeButton(R.string.exit,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								finish();
							}
						});
				createdDialog = warningDialogBuilder.create();
				break;

			case WARNING_BACKUP_DIALOG:
				AlertDialog.Builder warningBackupDialogBuilder = new AlertDialog.Builder(
						this);
				warningBackupDialogBuilder.setIcon(R.drawable.icon);
				String backupTitle = getResources().getString(
						R.string.backup_warning_title);
				backupTitle = MessageFormat.format(backupTitle,
						currentVersion.getVersion());
				warningBackupDialogBuilder.setTitle(backupTitle);
				String backupWarning = getResources().getString(
						R.string.backup_warning);
				// The backup message is formatted with the base directory path, not the version.
				String backupMessage = MessageFormat.format(backupWarning,
						PhotoSafeConstants.getBaseDir(this));
				warningBackupDialogBuilder.setMessage(backupMessage);
				warningBackupDialogBuilder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								PhotoSafeStartActivity.this
										.dismissDialog(WARNING_BACKUP_DIALOG);
								settingAdapter.setIsBackupWarned(true);
								advanceState(State.BACKUP_WARNED);
							}
						});
				// Cancelling is treated the same as confirming: the flag is saved and the chain
				// moves on.
				warningBackupDialogBuilder
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								PhotoSafeStartActivity.this
										.dismissDialog(WARNING_BACKUP_DIALOG);
								settingAdapter.setIsBackupWarned(true);
								advanceState(State.BACKUP_WARNED);
							}
						});

				createdDialog = warningBackupDialogBuilder.create();
				break;

			case AGREEMENT_DIALOG:
				AlertDialog.Builder agreementDialogBuilder = new AlertDialog.Builder(
						this);
				agreementDialogBuilder.setIcon(R.drawable.info).setTitle(
						R.string.licence_header);
				TextView agreementView = (TextView) LayoutInflater.from(this).inflate(
						R.layout.agreement, null, false);
				agreementDialogBuilder.setView(agreementView);
				agreementDialogBuilder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								// Records the acceptance time in milliseconds together with the
								// version name, which is the key checkAgreement looks up.
								AgreementDbAdapter.createAgreement(
										PhotoSafeStartActivity.this,
										new Date().getTime(),
										currentVersion.getName());
								// Sets the state at once. The posted advance then sets it again
								// and runs the AGREED step.
								setState(State.AGREED);
								advanceStateOnUiThread(State.AGREED);
							}
						});
				agreementDialogBuilder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								finish();
							}
						});
				agreementDialogBuilder.setCancelable(false);
				createdDialog = agreementDialogBuilder.create();
				break;

			case RATE_MARKET_DIALOG:
				AlertDialog.Builder rateInMarketDialogBuilder = new AlertDialog.Builder(
						this);
				rateInMarketDialogBuilder.setIcon(R.drawable.icon);
				rateInMarketDialogBuilder.setTitle(R.string.share_love);
				View rateInMarketView = LayoutInflater.from(this).inflate(
						R.layout.rate_in_market, null, false);
				rateInMarketDialogBuilder.setView(rateInMarketView);
				rateInMarketDialogBuilder.setPositiveButton(
						android.R.string.yes,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=com.galvavel.photosafe"));
								// The chain waits here until the market page returns, and
								// onActivityResult then moves it on.
								startActivityForResult(intent,
										REQUEST_RATE_IN_MARKET);
							}
						});
				rateInMarketDialogBuilder.setNegativeButton(
						android.R.string.no,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								advanceState(State.MARKET_RATED);
							}
						});
				rateInMarketDialogBuilder
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								advanceState(State.MARKET_RATED);
							}
						});
				createdDialog = rateInMarketDialogBuilder.create();
				break;

			case DAY_APP_LICENSE_DIALOG:
				AlertDialog.Builder warningDayAppLicenseBuilder = new AlertDialog.Builder(
						this);
				warningDayAppLicenseBuilder.setIcon(R.drawable.icon).setTitle(
						R.string.day_app_promotion_title);
				warningDayAppLicenseBuilder.setMessage(R.string.day_app_promotion);
				warningDayAppLicenseBuilder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								new PhotoSafeLicenseClient(
										PhotoSafeStartActivity.this,
										"content://com.galvavel.photosafelicense.photosafelicenseprovider")
										.grantDayAppLicense(true);
								advanceState(State.DAY_APP_PROMOTION_CHECKED);
							}
						});
				// With only a confirm button and no cancel, the only way past is to accept, which
				// grants the licence with true.
				warningDayAppLicenseBuilder.setCancelable(false);
				createdDialog = warningDayAppLicenseBuilder.create();
				break;

			default:
				createdDialog = super.onCreateDialog(id);
				break;
		}
		return createdDialog;
	}

	/**
	 * Receives the result of version retrieval. An upgrade dialog is shown only when an upgrade is
	 * required and both versions are present. In every other case, and on failure, the version
	 * step is accepted.
	 */
	private class MyVersionCheckerListener implements VersionCheckerListener
	{
		public void versionRetrieved(boolean upgradeRequired,
				AppVersion currentVersion, AppVersion upgradeToVersion,
				AppVersion premierVersion)
		{
			if (upgradeRequired && currentVersion != null
					&& upgradeToVersion != null)
			{
				// Replaces the version read in onCreate with the one reported by the checker.
				PhotoSafeStartActivity.this.currentVersion = currentVersion;
				PhotoSafeStartActivity.this.upgradeToVersion = upgradeToVersion;
				showDialog(VERSION_DIALOG);

			}
			else
			{
				advanceStateOnUiThread(State.VERSION_ACCEPTED);
			}
		}

		public void failedVersionRetrieval()
		{
			advanceStateOnUiThread(State.VERSION_ACCEPTED);
		}

	};

	private void setState(State state)
	{
		this.state = state;
	}

	private State getState()
	{
		return state;
	}

	/**
	 * Request code of the market page opened by the rating dialog.
	 */
	protected static final int REQUEST_RATE_IN_MARKET = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Any result code from the market page counts as rated.
			case REQUEST_RATE_IN_MARKET:
				advanceState(State.MARKET_RATED);
				break;

			default:
				break;
		}
	}

	/**
	 * 
	 * @param ctx
	 * @return true if the start screen was launched
	 */
	public static boolean tryLaunch(Activity ctx, int requestCode)
	{
		// Opens the start screen only while the application reports that it has not yet been
		// shown. The return value tells the caller whether to wait for a result under requestCode.
		PhotoSafeApplication app = PhotoSafeApplication.getApp(ctx);
		boolean shouldLaunch = false;
		if (!app.hasShownStartScreen())
		{
			ActivityUtil.launchForResult(ctx, PhotoSafeStartActivity.class,
					requestCode);
			shouldLaunch = true;
		}
		return shouldLaunch;
	}

}
