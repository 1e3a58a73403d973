package com.galvavel.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdUtil {

	/** Adds a banner AdView for the ad unit to the ViewGroup with id layoutId and loads an ad. */
	public static void addAdView(Activity activity, int layoutId, String adUnitId) {
		AdView adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(adUnitId);
		ViewGroup layout = (ViewGroup) activity.findViewById(layoutId);
		layout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}
}
