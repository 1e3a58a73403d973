/*
 * Supplies the PhotoSafe-specific hooks for the shared promotion flow. These are the license
 * product to promote, the catalogue of other products, and the checks the base controller asks
 * for. isExtensivelyUsed also counts how often it is called, in its own preferences file. When
 * promotion ends, the flow continues to the photo browsing tabs.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.content.SharedPreferences;

import com.galvavel.util.promo.PromoteActivityController;
import com.galvavel.util.promo.PromotedProduct;
import com.galvavel.util.promo.PromotedProducts;

public class PhotoSafePromoteController extends PromoteActivityController{
	public final static PromotedProduct LICENSE = new PromotedProduct("com.galvavel.photosafelicense", 
					R.drawable.icon, 
					R.string.photosafelicense, 
					R.string.photosafelicense_desc, 
					R.drawable.photo_safe_screenshot, 
					R.string.photosafelicense_desc_long, 
					true, 
					10);
	
	public PhotoSafePromoteController(Activity activity) {
		super(activity, LICENSE, PromotedProducts.PRODUCTS);
	}
	
	protected boolean isLicensed(Activity activity) {
		return PhotoSafeLicenseClient.hasLicence(activity);
	}
	
	protected boolean isExtensivelyUsed(Activity activity) {
		int picturesHidden = ListPrivatePhotoActivity.getHiddenPhotoCount(activity);
		
		SharedPreferences setting = activity.getSharedPreferences("CROSSPROMOTE",Activity.MODE_PRIVATE);
		int timesUsed = setting.getInt("TIMES_USED", 0);
		// The counter is bumped on every call, even when the result is false, but the test uses
		// the value read before the increment. It needs more than 5 hidden photos and a prior
		// count above 7. For example, the ninth call reads 8 and, with 6 hidden photos, returns
		// true.
		setting.edit().putInt("TIMES_USED", timesUsed + 1).commit();
		
		return picturesHidden > 5 && timesUsed > 7;
	}
	
	/**
	 * promoteActivityCompleted is ignored; the browse tabs open in every case.
	 */
	protected void startNextActivity(Activity parentActivity, boolean promoteActivityCompleted) {
		PhotoBrowseTabActivity.start(parentActivity);
	}
	
	public static void startActivity(Activity parentActivity) {
		new PhotoSafePromoteController(parentActivity).startPromoteActivity(parentActivity);
	}

	protected String getAnalyticsId() {
		return "UA-XXXXXXXX-X";
	}
	
	/**
	 * Other-app promotion is hidden only for paid licences, while isLicensed relies on the
	 * separate hasLicence check.
	 */
	protected boolean canPromoteOtherApps(Activity activity) {
		return !PhotoSafeLicenseClient.hasPaidLicence(activity);
	}
}
