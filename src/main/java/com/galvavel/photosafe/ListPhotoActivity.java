/*
 * Base screen for a photo grid: the grid, a radio pair that chooses what a tap does, and an ad
 * view when no licence is held. Subclasses supply the preference store, the adapter and
 * handleDefaultAction. Short and long clicks both record the position first and then call
 * handleDefaultAction, which reads it through getPositionClicked. The adapter is built on the
 * first onResume and reloaded on later ones, flushed in onPause and asked to clear stale
 * thumbnails in onDestroy.
 */
package com.galvavel.photosafe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvavel.util.AdUtil;
import com.galvavel.util.log.Logger;

public abstract class ListPhotoActivity extends PhotoSafeActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Key, in the subclass's SharedPreferences, whose value is CLICK_ZOOM or CLICK_SHOW_HIDE.
	 */
	private static final String SHORT_CLICK_PREFERENCE = "shortClick";

	protected static final String CLICK_ZOOM = "ZOOM";
	protected static final String CLICK_SHOW_HIDE = "SHOW_HIDE";

	private static final Logger logger = Logger.getLogger(ListPhotoActivity.class);
	private CachedListViewAdapter gridViewAdapter;
	private PhotoSafeSettingDbAdapter settingAdapter;
	private GridView gridView;

	protected RadioButton showHideRadio;
	private RadioButton zoomRadio;

	private static final int REQUEST_UNKNOWN = 0;

	/**
	 * Stays -1 until the first click.
	 */
	private int positionClicked = -1;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingAdapter = new PhotoSafeSettingDbAdapter(this);
		setContentView(R.layout.image_grid);
		gridView = (GridView) findViewById(R.id.grid);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		showHideRadio = (RadioButton) findViewById(R.id.showHideRadio);
		showHideRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setClickPreference(CLICK_SHOW_HIDE);
			}
		});
		zoomRadio = (RadioButton) findViewById(R.id.viewRadio);
		zoomRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setClickPreference(CLICK_ZOOM);
			}
		});

		// Reading the preference stores CLICK_ZOOM when none is set, so the store and the checked
		// radio agree from the first start. Any value other than CLICK_SHOW_HIDE checks the zoom
		// radio.
		String pref = getClickPreference();
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.clickRadioGroup);
		if (CLICK_SHOW_HIDE.equals(pref)) {
			radioGroup.check(showHideRadio.getId());
		} else {
			radioGroup.check(zoomRadio.getId());
		}

		// The ad view is added only when no licence is found.
		if (!PhotoSafeLicenseClient.hasLicence(this)) {
			AdUtil.addAdView(this, R.id.adLayout, "ca-app-pub-0000000000000000/0000000000");
		}
	}

	protected abstract SharedPreferences getPreference();

	protected abstract CachedListViewAdapter getAdapter(AdapterView<?> gridView);

	protected abstract void handleDefaultAction();

	protected String getClickPreference() {
		String pref = getPreference().getString(SHORT_CLICK_PREFERENCE, null);
		if (pref == null) {
			// The default is written back, so later reads find a stored value.
			setClickPreference(CLICK_ZOOM);
			pref = CLICK_ZOOM;
		}
		return pref;
	}

	protected void setClickPreference(String clickType) {
		SharedPreferences.Editor editor = getPreference().edit();
		editor.putString(SHORT_CLICK_PREFERENCE, clickType);
		editor.commit();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.info("Resuming");
		// On the first resume the adapter is built here, after onCreate has found gridView. Later
		// resumes keep the same adapter and call reloadContent.
		if (gridViewAdapter == null) {
			logger.info("adapter not initialized yet");
			gridViewAdapter = getAdapter(gridView);
			gridView.setAdapter(gridViewAdapter);
		} else {
			logger.info("adapter already initialized");
			gridViewAdapter.reloadContent();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume always runs before onPause, so the adapter is set by this point.
		gridViewAdapter.flushCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onDestroy can run without a resume, so the adapter may still be null.
		if (gridViewAdapter != null) {
			gridViewAdapter.clearStaleThumbs();
		}
		if (settingAdapter != null) {
			settingAdapter.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		positionClicked = position;

		handleDefaultAction();
	}

	/**
	 * A long click does the same as a short click. Returning true marks it as handled.
	 */
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		positionClicked = position;
		handleDefaultAction();
		return true;
	}

	protected int getPositionClicked() {
		return positionClicked;
	}

	/**
	 * Every startActivity call from this screen is sent through startActivityForResult with
	 * request code 0.
	 */
	public void startActivity(Intent intent) {
		startActivityForResult(intent, REQUEST_UNKNOWN);
	}

}
