/*
 * Shows the help text as the whole screen, inside a padded TextView built in code.
 */
package org.zenbevio.dailyword.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import org.zenbevio.dailyword.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.general_help);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.help_text);
		// The scroll view lets help text taller than the screen be scrolled.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
