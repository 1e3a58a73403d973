/*
 * Shows gallery photos one at a time in a ViewFlipper driven by FlipperUtil over a
 * PublicBitmapCursor, with buttons to hide, share or delete the current photo. The cursor's
 * position is shared by the flipper, the buttons and onSaveInstanceState. Hide and delete change
 * files on storage and then go through scanFile; only when the scan reports back are the cursor
 * reloaded and the image redrawn on the UI thread. Delete is confirmed through a dialog first.
 */
package com.galvavel.photosafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvavel.util.AdUtil;
import com.galvavel.util.FlipperUtil;
import com.galvavel.util.sdcard.SdcardUtil;

public class ViewPublicPhotoActivity extends PhotoSafeActivity {
	private static final String KEY_POSITION = "POSITION";

	private FlipperUtil flipperUtil;

	private PublicBitmapCursor imageCursor;

	/**
	 * Dialog id for the delete confirmation, matched by onCreateDialog below.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 4;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.public_image_view);
		ViewFlipper flipper = (ViewFlipper)findViewById(R.id.view_flipper);
		ImageView imageView0 = (ImageView)findViewById(R.id.image_view0);
		ImageView imageView1 = (ImageView)findViewById(R.id.image_view1);

		Bundle extras = getIntent().getExtras();

		int position;
		// A saved position from a previous instance wins over the intent extra, so rotation keeps
		// the photo the user had reached.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_POSITION)) {
			position = savedInstanceState.getInt(KEY_POSITION);
		} else {
			position = extras.getInt("IMAGE");
		}
		imageCursor = new PublicBitmapCursor(this, position);

		View prevImage = findViewById(R.id.prev_image);
		View nextImage = findViewById(R.id.next_image);
		this.flipperUtil = new FlipperUtil(
				this,
				this.imageCursor,
				flipper,
				imageView0,
				imageView1,
				prevImage, 
				nextImage);

		Button hide = (Button)findViewById(R.id.hideButton);
		hide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hidePhoto();
			}
		});

		Button delete = (Button)findViewById(R.id.deleteButton);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_DELETE);
			}
		});

		Button share = (Button)findViewById(R.id.shareButton);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageCursor.getImageMeta();

				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				String title = getResources().getString(R.string.share_title);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				String body = getResources().getString(R.string.share_body);
				shareIntent.putExtra(Intent.EXTRA_TEXT, body);
				shareIntent.setType("image/*");
				Uri uri = imageCursor.getUri();
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_picker))); 
			}
		});

		if (!PhotoSafeLicenseClient.hasLicence(this)) {
			AdUtil.addAdView(this, R.id.adLayout, "ca-app-pub-0000000000000000/0000000000");
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState); 

		outState.putInt(KEY_POSITION, this.imageCursor.getPosition()); 
	}

	private void hidePhoto() {
		// The meta is read before hiding because its filename is still needed for the rescan after
		// the photo has moved.
		ImageMeta imageMeta = this.imageCursor.getImageMeta();
		// The rescan runs only when hidePhoto reports success; on failure the display is left
		// unchanged.
		if(ListPublicPhotoActivity.hidePhoto(this, imageMeta)) {
			final String filename = imageMeta.getFilename();
			scanFile(filename);
		}	
	}

	/**
	 * Asks SdcardUtil to rescan one path, and when the scan reports back, reloads the cursor and
	 * redraws the current image so the gallery list and the view agree.
	 */
	protected void scanFile(String filename) {
		SdcardUtil.scanMediaFile(this, filename, new SdcardUtil.ScannerCompletionListener() {
			public void onScanCompleted(String path, Uri uri) {
				// The completion callback is not assumed to run on the UI thread, so the cursor
				// reload and view update are posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						ViewPublicPhotoActivity.this.imageCursor.reload();
						ViewPublicPhotoActivity.this.flipperUtil.loadCurrentImage();
					}
				});
			}
		});
	}

	private AlertDialog handleConfirmDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setMessage(R.string.confirm_delete_photo);
		builder.setTitle(R.string.delete);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deletePhoto();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// NoOp
			}
		});
		return builder.create();
	}
	
	private void deletePhoto() {
		// deleteCurrent returns the removed file's name; that name is rescanned so the media entry
		// can be updated, and the view refresh waits for the scan callback instead of happening
		// here.
		String filename = this.imageCursor.deleteCurrent();
		
		Toast.makeText(this, R.string.deleted_one_photo, Toast.LENGTH_LONG).show();
		scanFile(filename);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only the delete confirmation is built here; every other id goes to the superclass.
		switch(id) {
		case DIALOG_CONFIRM_DELETE:
			dialog = handleConfirmDeleteDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.flipperUtil.onDestroy();
	}
}
