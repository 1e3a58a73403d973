/*
 * Shows the multiple-product promo screen: it inflates the layout, has PromoUtil fill the
 * promo_section container, and builds the options menu through PhotoSafeMenuHelper.
 */
package com.galvavel.photosafe;

import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;

public class PromoteActivity extends PhotoSafeActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiple_product_promo);
		
		LinearLayout promoSection=(LinearLayout)findViewById(R.id.promo_section);
		PromoUtil.addPromo(this, promoSection);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return PhotoSafeMenuHelper.createMenu(this, menu);
	}
}
