package org.zenbevio.dailyword;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that SearchActivity saves and offers them as suggestions.
 */
public class DailywordSuggestionsProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "org.zenbevio.dailyword.DailywordSuggestionsProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public DailywordSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
