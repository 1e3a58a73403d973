/*
 * Holds a single static array of six PromotedProduct entries describing the maker's other apps.
 * CrossProductPromoUtil turns such an array into one row per product, skipping this app and any
 * installed one, and PromoteActivityController shows one product in its dialog.
 */
package com.galvavel.util.promo;

import com.galvavel.photosafe.R;

/**
 * The maker's other apps, in the order they are listed.
 */
public class PromotedProducts {
	/**
	 * Entries whose screenshot resource is 0 have the screenshot view hidden in the promo dialog.
	 * Rows are added in array order, so this order is the listing order.
	 */
	public static final PromotedProduct[] PRODUCTS = new PromotedProduct[] {
		new PromotedProduct("com.galvavel.appsafe", R.drawable.icon,
				R.string.appsafe, R.string.appsafe_desc, 0, R.string.appsafe_desc_long, false, 0),
		new PromotedProduct("com.galvavel.breakerbird", R.drawable.breaker_bird,
				R.string.breakerbird, R.string.breakerbird_desc, R.drawable.breaker_bird_screenshot,
				R.string.breakerbird_desc_long, false, 0),
		new PromotedProduct("com.galvavel.liveeffect", R.drawable.icon,
				R.string.liveeffect, R.string.liveeffect_desc, 0, R.string.liveeffect_desc_long, false, 0),
		new PromotedProduct("com.galvavel.numberpenguin", R.drawable.number_penguin,
				R.string.numberpenguin, R.string.numberpenguin_desc, R.drawable.number_penguin_screenshot,
				R.string.numberpenguin_desc_long, false, 0),
		new PromotedProduct("com.galvavel.receiptfiler", R.drawable.receipt_filer,
				R.string.receipt_filer, R.string.receipt_filer_desc, 0, R.string.receipt_filer_desc_long, false, 0),
		new PromotedProduct("com.galvavel.sockchat", R.drawable.icon,
				R.string.sockchat, R.string.sockchat_desc, 0, R.string.sockchat_desc_long, false, 0)
	};
}
