/*
 * Stand-in for the analytics library's EasyTracker, which is not rebuilt here. It holds only the
 * members the app calls and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	/** The tracker the app reports to; every report is dropped. */
	public static class Tracker {

		public void sendEvent(String category, String action, String label, Long value) {
		}

		public void sendView(String screenName) {
		}
	}
}
