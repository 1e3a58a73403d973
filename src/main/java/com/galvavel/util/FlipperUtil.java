package com.galvavel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.galvavel.photosafe.R;

/**
 * Shows the bitmaps of a BitmapCursor in a ViewFlipper of two image views. The prev and next
 * views step the cursor and slide the other image view in; each is visible only when the cursor
 * can move that way.
 */
public class FlipperUtil {
	/**
	 * A position in a list of images with the decoded bitmap of the current one.
	 */
	public interface BitmapCursor {
		Bitmap getBitmap();

		boolean hasNext();

		void scrollNext();

		boolean hasPrevious();

		void scrollPrevious();

		void onDestroy();
	}

	private final Activity activity;
	private final BitmapCursor cursor;
	private final ViewFlipper flipper;
	private final ImageView view0;
	private final ImageView view1;
	private final View prev;
	private final View next;

	public FlipperUtil(Activity activity, BitmapCursor cursor, ViewFlipper flipper, ImageView view0, ImageView view1,
			View prev, View next) {
		this.activity = activity;
		this.cursor = cursor;
		this.flipper = flipper;
		this.view0 = view0;
		this.view1 = view1;
		this.prev = prev;
		this.next = next;

		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(false);
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(true);
			}
		});
		loadCurrentImage();
	}

	/**
	 * Redraws the displayed image view from the cursor, e.g. after it was reloaded.
	 */
	public void loadCurrentImage() {
		ImageView displayed = getDisplayedView();
		// The cursor may have recycled the bitmap the hidden view still holds.
		(displayed == view0 ? view1 : view0).setImageBitmap(null);
		displayed.setImageBitmap(cursor.getBitmap());
		updateArrows();
	}

	public void onDestroy() {
		// The cursor recycles its bitmaps, so the views must not keep drawing them.
		view0.setImageBitmap(null);
		view1.setImageBitmap(null);
		cursor.onDestroy();
	}

	/**
	 * Steps the cursor to the next (forward) or previous image and slides it in on the hidden view.
	 */
	private void step(boolean forward) {
		if (forward ? !cursor.hasNext() : !cursor.hasPrevious()) {
			return;
		}
		ImageView hidden = getDisplayedView() == view0 ? view1 : view0;
		// The cursor may recycle the bitmap the hidden view still holds.
		hidden.setImageBitmap(null);
		if (forward) {
			cursor.scrollNext();
		} else {
			cursor.scrollPrevious();
		}
		hidden.setImageBitmap(cursor.getBitmap());
		flipper.setInAnimation(activity, forward ? R.anim.in_from_right : R.anim.in_from_left);
		flipper.setOutAnimation(activity, forward ? R.anim.out_to_left : R.anim.out_to_right);
		if (forward) {
			flipper.showNext();
		} else {
			flipper.showPrevious();
		}
		updateArrows();
	}

	private void updateArrows() {
		prev.setVisibility(cursor.hasPrevious() ? View.VISIBLE : View.INVISIBLE);
		next.setVisibility(cursor.hasNext() ? View.VISIBLE : View.INVISIBLE);
	}

	private ImageView getDisplayedView() {
		return flipper.getCurrentView() == view1 ? view1 : view0;
	}
}
