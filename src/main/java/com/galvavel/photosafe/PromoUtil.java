/*
 * Adds cross-product promotions for the products in PromotedProducts.PRODUCTS to the given layout
 * and returns the helper's result.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.widget.LinearLayout;

import com.galvavel.util.promo.CrossProductPromoUtil;
import com.galvavel.util.promo.PromotedProducts;

public class PromoUtil
{
	public static boolean addPromo(Activity activity, LinearLayout promoSection)
	{
		return CrossProductPromoUtil.promoteAllProducts(activity, promoSection,
				PromotedProducts.PRODUCTS);
	}
}
