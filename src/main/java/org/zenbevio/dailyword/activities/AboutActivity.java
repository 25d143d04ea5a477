/*
 * Builds the about screen in code from a single padded TextView holding the app name and the
 * installed version name.
 */
package org.zenbevio.dailyword.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import org.zenbevio.dailyword.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version line still shows, with an empty version.
			version = "";
		}
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, version));
		setContentView(text);
	}
}
