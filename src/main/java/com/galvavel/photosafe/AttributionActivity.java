package com.galvavel.photosafe;

import android.os.Bundle;
import android.widget.TextView;

public class AttributionActivity extends PhotoSafeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		((TextView) findViewById(R.id.text)).setText(R.string.attribution_text);
	}
}
