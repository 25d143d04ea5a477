package org.zenbevio.dailyword;

import android.app.Application;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the chosen language to the whole app: at start from "pref_language_list", and again
 * whenever the settings change it.
 */
public class DailywordApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String language = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language_list", null);
		// Without a choice the phone's own language stays in force.
		if (language != null) {
			setLanguage(language);
		}
	}

	public void setLanguage(String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}
}
