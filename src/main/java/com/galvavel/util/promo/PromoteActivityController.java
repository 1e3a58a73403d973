package com.galvavel.util.promo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvavel.photosafe.R;
import com.galvavel.util.ActivityUtil;
import com.galvavel.util.log.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows the main product in a dialog over the parent screen when it is due (not licensed and used
 * extensively), then hands on to the next screen. Subclasses decide when it is due, what comes
 * next and whether the other products are listed too.
 */
public abstract class PromoteActivityController {
	private static final Logger logger = Logger.getLogger(PromoteActivityController.class);

	private PromotedProduct mainProduct;
	private PromotedProduct[] otherProducts;

	/**
	 * The dialog is shown on the activity given to startPromoteActivity, not on this one.
	 */
	public PromoteActivityController(Activity activity, PromotedProduct mainProduct, PromotedProduct[] otherProducts) {
		this.mainProduct = mainProduct;
		this.otherProducts = otherProducts;
	}

	protected abstract boolean isLicensed(Activity activity);

	/**
	 * Asked only when the app is not licensed.
	 */
	protected abstract boolean isExtensivelyUsed(Activity activity);

	/**
	 * @param promoteActivityCompleted true when the promotion was shown and the user continued
	 */
	protected abstract void startNextActivity(Activity parentActivity, boolean promoteActivityCompleted);

	protected abstract String getAnalyticsId();

	protected abstract boolean canPromoteOtherApps(Activity activity);

	public void startPromoteActivity(Activity parent) {
		if (!isLicensed(parent) && isExtensivelyUsed(parent)) {
			showPromoDialog(parent);
		} else {
			startNextActivity(parent, false);
		}
	}

	private void showPromoDialog(final Activity parent) {
		logger.info("Promoting " + mainProduct.getPackageName());
		final Dialog dialog = new Dialog(parent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.single_product_promo);

		((ImageView) dialog.findViewById(R.id.product_icon)).setImageResource(mainProduct.getIconRes());
		((TextView) dialog.findViewById(R.id.product_title)).setText(mainProduct.getTitleRes());
		ImageView screenshot = (ImageView) dialog.findViewById(R.id.screenshot);
		if (mainProduct.getScreenshotRes() != 0) {
			screenshot.setImageResource(mainProduct.getScreenshotRes());
		} else {
			screenshot.setVisibility(View.GONE);
		}
		((TextView) dialog.findViewById(R.id.product_description)).setText(mainProduct.getLongDescRes());

		dialog.findViewById(R.id.buttonInstall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtil.launchMarketActivity(parent, mainProduct.getPackageName());
			}
		});
		dialog.findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startNextActivity(parent, true);
			}
		});
		// Backing out of the dialog moves on as continuing does, so the chain never stalls here.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				startNextActivity(parent, true);
			}
		});

		if (canPromoteOtherApps(parent)) {
			LinearLayout promoSection = (LinearLayout) dialog.findViewById(R.id.promo_section);
			CrossProductPromoUtil.promoteAllProducts(parent, promoSection, otherProducts);
		}

		Tracker t = GoogleAnalytics.getInstance(parent).newTracker(getAnalyticsId());
		t.setScreenName(getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());

		dialog.show();
	}
}
