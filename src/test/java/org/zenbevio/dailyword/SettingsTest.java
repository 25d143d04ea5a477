/*
 * Exercises the settings screen: the email choice read from and sent to the server, a language
 * change that restarts the app, a daily reminder alarm with its notification and reboot handling,
 * logout confirmation, and the About and Help screens. Rows are tapped by position in the
 * preference ListView, so the row constants must follow the order of rows on screen. Choice
 * dialogs are answered through the latest AlertDialog shadow. The main looper is idled after each
 * tap so click handlers and preference listeners have run before anything is asserted.
 */
package org.zenbevio.dailyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zenbevio.dailyword.activities.AboutActivity;
import org.zenbevio.dailyword.activities.DWTabsActivity;
import org.zenbevio.dailyword.activities.HelpActivity;
import org.zenbevio.dailyword.activities.MainActivity;
import org.zenbevio.dailyword.activities.SettingsActivity;
import org.zenbevio.dailyword.authenticator.AuthenticatorActivity;
import org.zenbevio.dailyword.client.MeditationsDataSource;
import org.zenbevio.dailyword.client.NetworkUtilities;

public class SettingsTest extends AppTestBase {

	/**
	 * Positions of the rows in the settings list, counted from zero.
	 */
	private static final int ABOUT = 0, LANGUAGE = 1, EMAIL = 2, NOTIFY = 3, TIME = 4;

	private SettingsActivity openSettings() {
		signIn();
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Taps the row of the settings list at the given position. */
	private static void tapRow(SettingsActivity settings, int position) {
		ListView list = settings.findViewById(android.R.id.list);
		// No row view is passed; position and id are both the row index.
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Taps a row that opens a list of choices and picks one. */
	private static void choose(SettingsActivity settings, int position, int choice) {
		tapRow(settings, position);
		// Picks the choice by its index in the latest list dialog.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void emailPreferenceIsReadFromAndSentToTheServer() {
		SettingsActivity settings = openSettings();
		ListPreference email = (ListPreference) settings.findPreference("pref_email_list");
		// The initial value comes from the server, so it is polled.
		waitFor(() -> "daily".equals(email.getValue()));
		assertEquals("Daily email", email.getSummary().toString());

		// Choice 2 is weekly; the new value must reach the server for alice as well as the
		// summary.
		choose(settings, EMAIL, 2);
		assertEquals("Weekly email", email.getSummary().toString());
		waitFor(() -> "weekly".equals(NetworkUtilities.getEmailDelivery("alice")));
	}

	@Test
	public void languageRestartsTheAppInThatLanguage() {
		SettingsActivity settings = openSettings();
		// Choice 1 is Spanish. Settings finishes and starts MainActivity in a new task, with the
		// language code already "es".
		choose(settings, LANGUAGE, 1);
		Intent restart = nextStarted();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(settings.isFinishing());
		assertEquals("es", Utilities.getLanguageCode());

		// Following the restart to the tabs screen, the word, the stored meditation titles and the
		// server search must all be in Spanish; "hoy" matches five entries.
		Robolectric.buildActivity(MainActivity.class, restart).setup();
		DWTabsActivity tabs = follow(DWTabsActivity.class);
		waitFor(() -> shownText(tabs).contains("Alegr\u00eda"));
		assertEquals("Quietud de la ma\u00f1ana",
				new MeditationsDataSource(tabs).getAllMeditations().get(0).getTitle());
		assertEquals(5, NetworkUtilities.search("hoy").size());

		// The next start of the app applies the stored language again.
		Locale.setDefault(Locale.US);
		((DailywordApp) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals("es", Utilities.getLanguageCode());
	}

	private static TimePicker findPicker(View view) {
		// Depth-first search of the view tree for the first TimePicker; returns null if there is
		// none. The loop condition is false at once for views that are not groups.
		if (view instanceof TimePicker) {
			return (TimePicker) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TimePicker found = findPicker(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void reminderSetsRingsSurvivesRebootAndClears() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		SettingsActivity settings = openSettings();
		// Reminders are switched on before the time row is opened.
		tapRow(settings, NOTIFY);
		tapRow(settings, TIME);
		Dialog dialog = ((org.zenbevio.dailyword.dialogs.TimePreferenceDialog) settings
				.findPreference("pref_notification_time")).getDialog();
		TimePicker picker = findPicker(dialog.getWindow().getDecorView());
		// 7:30 is set and confirmed. The alarm must fire at the next 7:30 local time, strictly
		// later than now, and repeat every day.
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar ring = Calendar.getInstance();
		ring.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(7, ring.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, ring.get(Calendar.MINUTE));
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		// Firing the alarm posts notification 1 with the reminder text; tapping it opens
		// MainActivity.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		Notification reminder = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals(app.getString(R.string.notification_text),
				Shadows.shadowOf(reminder).getContentText().toString());
		assertEquals(MainActivity.class.getName(),
				Shadows.shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

		// A reboot forgets the alarm; the boot broadcast sets it again.
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		assertNull(alarms.peekNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);

		// A second tap on the notify row turns reminders off: the summary resets, the alarm goes,
		// and the stored time is removed.
		tapRow(settings, NOTIFY);
		assertEquals("No Time Set", settings.findPreference("pref_notification_time").getSummary().toString());
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).contains("pref_notification_time"));
	}

	@Test
	public void logoutAsksThenSignsOut() {
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.btnLogout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the confirmation keeps the account.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(Utilities.getAccount(settings));

		settings.findViewById(R.id.btnLogout).performClick();
		// Confirming opens the login screen, removes the account and clears the stored token.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(AuthenticatorActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(Utilities.getAccount(settings));
		assertNull(settings.getSharedPreferences("org.zenbevio.dailyword", 0).getString("token", null));
	}

	@Test
	public void aboutAndHelpShowTheirText() {
		SettingsActivity settings = openSettings();
		// About shows the version line. Help shows the same text whether it is opened from
		// settings or from the login screen.
		tapRow(settings, ABOUT);
		assertTrue(shownText(follow(AboutActivity.class)).contains("Version 1.0"));
		click(settings, settings.getString(R.string.general_help));
		String help = settings.getString(R.string.help_text);
		assertTrue(shownText(follow(HelpActivity.class)).contains(help));

		// Empty credentials are used here only to reach the login screen.
		AuthenticatorActivity login = typeCredentials("", "");
		click(login, login.getString(R.string.general_help));
		assertTrue(shownText(follow(HelpActivity.class)).contains(help));
	}
}
