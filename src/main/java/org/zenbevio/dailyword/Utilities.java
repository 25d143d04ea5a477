package org.zenbevio.dailyword;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;
import java.util.Locale;

import org.zenbevio.dailyword.authenticator.AuthenticatorActivity;
import org.zenbevio.dailyword.receivers.NotificationAlarmReceiver;

/**
 * Static helpers shared by the screens, the data sources and the receivers.
 */
public final class Utilities {

	private static final String ACCOUNT_TYPE = "org.zenbevio.dailyword";

	/**
	 * The language now in force, as DailywordApp applied it to the default locale.
	 */
	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The first account of the app's type, or null when nobody is signed in.
	 */
	public static Account getAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	public static ProgressDialog createProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.general_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	public static String removeTags(String html) {
		return html.replaceAll("<[^>]*>", "");
	}

	/**
	 * Sets the daily reminder at the stored time of day while reminders are on. The
	 * PendingIntent is the one SettingsActivity.removeAlarm cancels.
	 */
	public static void setAlarm(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.getBoolean("pref_check_notify", false) || !prefs.contains("pref_notification_time")) {
			return;
		}
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(prefs.getLong("pref_notification_time", 0));

		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		next.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// A time already past today rings first tomorrow.
		if (!next.after(Calendar.getInstance())) {
			next.add(Calendar.DATE, 1);
		}

		Intent intent = new Intent(context, NotificationAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}

	/**
	 * Undoes what sign-in stored, the account and the token with its last authorization, and
	 * shows the login screen in a new task.
	 */
	public static void logout(Activity activity) {
		AccountManager am = AccountManager.get(activity);
		Account account = getAccount(activity);
		if (account != null) {
			am.removeAccount(account, null, null);
		}
		SharedPreferences.Editor editor = activity.getSharedPreferences(ACCOUNT_TYPE, 0).edit();
		editor.remove("token");
		editor.remove("lastAuth");
		editor.commit();

		Intent intent = new Intent(activity, AuthenticatorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Sizes a list inside a scroll view to show all of its rows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		// Before the first layout the list has no width yet, so the rows are measured unbounded.
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			height += row.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	public static void trackActivity(Activity activity) {
		EasyTracker.getInstance().activityStart(activity);
	}

	public static void stopActivityTrack(Activity activity) {
		EasyTracker.getInstance().activityStop(activity);
	}

	public static void trackFragment(Activity activity, String name) {
		EasyTracker.getInstance().setContext(activity);
		EasyTracker.getTracker().sendView(name);
	}

	private Utilities() {
	}
}
