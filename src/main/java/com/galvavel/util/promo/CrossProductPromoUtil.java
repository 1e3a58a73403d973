package com.galvavel.util.promo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvavel.photosafe.R;
import com.galvavel.util.ActivityUtil;
import com.galvavel.util.PackageUtil;
import com.galvavel.util.StringUtil;

public class CrossProductPromoUtil {
	/**
	 * Adds one product_vertical_overview row to section for each product that is neither this app
	 * nor installed; its install button opens the product's market page.
	 * 
	 * @return true when at least one row was added
	 */
	public static boolean promoteAllProducts(final Activity activity, LinearLayout section, PromotedProduct[] products) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		boolean added = false;
		for (final PromotedProduct product : products) {
			String packageName = product.getPackageName();
			if (StringUtil.equals(activity.getPackageName(), packageName)
					|| PackageUtil.getLabelForInstalledPackage(activity, packageName) != null) {
				continue;
			}
			View row = inflater.inflate(R.layout.product_vertical_overview, section, false);
			((ImageView) row.findViewById(R.id.product_icon)).setImageResource(product.getIconRes());
			((TextView) row.findViewById(R.id.product_title)).setText(product.getTitleRes());
			((TextView) row.findViewById(R.id.product_description)).setText(product.getDescRes());
			row.findViewById(R.id.product_install).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityUtil.launchMarketActivity(activity, product.getPackageName());
				}
			});
			section.addView(row);
			added = true;
		}
		return added;
	}
}
