/*
 * Shows hidden photos one at a time in a ViewFlipper driven by FlipperUtil over a
 * PrivateBitmapCursor, with buttons to unhide, share or delete the current photo. The cursor's
 * position is the shared state: the flipper moves it, the buttons act on it, and
 * onSaveInstanceState stores it. Unhide and delete change the cursor first and then call
 * loadCurrentImage, so the shown image matches the changed set. Delete goes through a confirmation
 * dialog.
 */
package com.galvavel.photosafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvavel.util.AdUtil;
import com.galvavel.util.FlipperUtil;

import java.io.File;

public class ViewPrivatePhotoActivity extends PhotoSafeActivity {

	/**
	 * Bundle key under which onSaveInstanceState stores the cursor position; onCreate prefers it
	 * over the launching intent's "IMAGE" extra.
	 */
	private static final String KEY_POSITION = "POSITION";

	private FlipperUtil flipperUtil;
	private PrivateBitmapCursor imageCursor;

	/**
	 * Id passed to showDialog by the delete button and matched in onCreateDialog, so both must use
	 * this same value.
	 */
	protected static final int DIALOG_CONFIRM_DELETE = 3;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.private_image_view);
		ViewFlipper flipper = (ViewFlipper)findViewById(R.id.view_flipper);
		ImageView imageView0 = (ImageView)findViewById(R.id.image_view0);
		ImageView imageView1 = (ImageView)findViewById(R.id.image_view1);

		Bundle extras = getIntent().getExtras();

		// Example: launched with IMAGE = 2, the user flips to 5 and rotates; the saved Bundle
		// holds 5, so the new instance reopens at 5 rather than 2.
		int position;
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_POSITION)) {
			position = savedInstanceState.getInt(KEY_POSITION);
		} else {
			position = extras.getInt("IMAGE");
		}
		imageCursor = new PrivateBitmapCursor(this, position);

		View nextImage = findViewById(R.id.next_image);
		View prevImage = findViewById(R.id.prev_image);
		// FlipperUtil shares this cursor with the activity, and later loadCurrentImage calls
		// redraw whatever the cursor points at by then.
		this.flipperUtil = new FlipperUtil(
				this,
				this.imageCursor,
				flipper,
				imageView0,
				imageView1,
				prevImage, 
				nextImage);

		Button unhide = (Button)findViewById(R.id.unhide_button);
		unhide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unhide();
			}
		});

		Button share = (Button)findViewById(R.id.share_button);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				String title = getResources().getString(R.string.share_title);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				String body = getResources().getString(R.string.share_body);
				shareIntent.putExtra(Intent.EXTRA_TEXT, body);
				shareIntent.setType("image/*");
				Uri uri = imageCursor.getUri();
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				// Grants the receiving app read access to this uri for the share.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_picker)));
			}
		});

		Button delete = (Button)findViewById(R.id.delete_button);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_DELETE);
			}
		});

		if (!PhotoSafeLicenseClient.hasLicence(this)) {
			AdUtil.addAdView(this, R.id.adLayout, "ca-app-pub-0000000000000000/0000000000");
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState); 

		// The live position is saved, not the original extra, which is what lets onCreate restore
		// the photo the user had flipped to.
		outState.putInt(KEY_POSITION, this.imageCursor.getPosition()); 
	}

	public void unhide() {
		// The file is taken before unhiding and reloading, because after reloadContent the same
		// position may refer to another photo.
		File imageFileAt = this.imageCursor.getFile();
		ListPrivatePhotoActivity.unhidePhoto(this, imageFileAt);
		this.imageCursor.reloadContent();
		this.flipperUtil.loadCurrentImage();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs are built by Android once per id and reused on later showDialog calls;
		// unknown ids fall through to the superclass.
		switch(id) {
		case DIALOG_CONFIRM_DELETE:
			dialog = handleConfirmDeleteDialog();
			break;
		default:
			dialog =  super.onCreateDialog(id);
		}
		return dialog;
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
		// The view is redrawn straight away here, since this path does not wait for a media scan.
		this.imageCursor.deleteCurrent();
		this.flipperUtil.loadCurrentImage();
		
		Toast.makeText(this, R.string.deleted_one_photo, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.flipperUtil.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return PhotoSafeMenuHelper.createMenu(this, menu);
	}

}
