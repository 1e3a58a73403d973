/*
 * Help screen that shows the attribution text instead of the help text.
 */
package com.galvavel.photosafe;

public class AttributionActivity extends HelpActivity {
	public AttributionActivity() {
		super(R.string.attribution_text);
	}
}
