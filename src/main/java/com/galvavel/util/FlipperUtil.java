package com.galvavel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewParent;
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
				showPrevious();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNext();
			}
		});
		loadCurrentImage();
	}

	/**
	 * Redraws the displayed image view from the cursor, e.g. after it was reloaded.
	 */
	public void loadCurrentImage() {
		getDisplayedView().setImageBitmap(cursor.getBitmap());
		updateArrows();
	}

	public void onDestroy() {
		// The cursor recycles its bitmaps, so the views must not keep drawing them.
		view0.setImageBitmap(null);
		view1.setImageBitmap(null);
		cursor.onDestroy();
	}

	private void showNext() {
		if (!cursor.hasNext()) {
			return;
		}
		ImageView hidden = getHiddenView();
		// The cursor may recycle the bitmap the hidden view still holds.
		hidden.setImageBitmap(null);
		cursor.scrollNext();
		hidden.setImageBitmap(cursor.getBitmap());
		flipper.setInAnimation(activity, R.anim.in_from_right);
		flipper.setOutAnimation(activity, R.anim.out_to_left);
		flipper.showNext();
		updateArrows();
	}

	private void showPrevious() {
		if (!cursor.hasPrevious()) {
			return;
		}
		ImageView hidden = getHiddenView();
		hidden.setImageBitmap(null);
		cursor.scrollPrevious();
		hidden.setImageBitmap(cursor.getBitmap());
		flipper.setInAnimation(activity, R.anim.in_from_left);
		flipper.setOutAnimation(activity, R.anim.out_to_right);
		flipper.showPrevious();
		updateArrows();
	}

	private void updateArrows() {
		prev.setVisibility(cursor.hasPrevious() ? View.VISIBLE : View.INVISIBLE);
		next.setVisibility(cursor.hasNext() ? View.VISIBLE : View.INVISIBLE);
	}

	private ImageView getDisplayedView() {
		return isWithin(view1, flipper.getCurrentView()) ? view1 : view0;
	}

	private ImageView getHiddenView() {
		return getDisplayedView() == view0 ? view1 : view0;
	}

	/**
	 * True when view is the flipper child shown or lies inside it.
	 */
	private static boolean isWithin(View view, View container) {
		if (container == null) {
			return false;
		}
		View v = view;
		while (v != null) {
			if (v == container) {
				return true;
			}
			ViewParent parent = v.getParent();
			v = parent instanceof View ? (View) parent : null;
		}
		return false;
	}
}
