package com.galvavel.util.promo;

/**
 * One of the maker's apps as the promotion screens show it: its package (for the market page and
 * the installed check) and the resources of its icon, texts and screenshot (0 when it has none).
 */
public class PromotedProduct {
	private final String packageName;
	private final int iconRes, titleRes, descRes, screenshotRes, longDescRes;

	public PromotedProduct(String packageName, int iconRes, int titleRes, int descRes, int screenshotRes,
			int longDescRes, boolean paid, int priority) {
		this.packageName = packageName;
		this.iconRes = iconRes;
		this.titleRes = titleRes;
		this.descRes = descRes;
		this.screenshotRes = screenshotRes;
		this.longDescRes = longDescRes;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public int getDescRes() {
		return descRes;
	}

	public int getScreenshotRes() {
		return screenshotRes;
	}

	public int getLongDescRes() {
		return longDescRes;
	}
}
