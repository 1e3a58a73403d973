package com.galvavel.photosafe;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one text: the help, or the text a subclass names.
 */
public class HelpActivity extends PhotoSafeActivity {
	private final int textId;

	public HelpActivity() {
		this(R.string.help_text);
	}

	protected HelpActivity(int textId) {
		this.textId = textId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		((TextView) findViewById(R.id.text)).setText(textId);
	}
}
