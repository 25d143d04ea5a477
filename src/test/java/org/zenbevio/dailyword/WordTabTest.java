/*
 * Drives the word-of-the-day tab of DWTabsActivity after signing in through the inherited helpers,
 * reading the fragment tagged "theword" and checking which word it shows. The expected words imply
 * this data behind the sign-in: today "Joy" (nid 1001), tomorrow "Peace" as the last day, and one
 * to four days back "Love", "Faith", "Hope" and "Gratitude". Changes of day are checked through
 * waitForWord, which polls the inherited waitFor until the word view shows the expected text.
 * Other checks poll button tags, icons and dialogs the same way.
 */
package org.zenbevio.dailyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.zenbevio.dailyword.activities.DWTabsActivity;
import org.zenbevio.dailyword.activities.SettingsActivity;
import org.zenbevio.dailyword.client.FavoritesDataSource;
import org.zenbevio.dailyword.client.NetworkUtilities;
import org.zenbevio.dailyword.fragments.DailyWordFragment;
import org.zenbevio.dailyword.services.WordAudioService;

public class WordTabTest extends AppTestBase {

	/**
	 * Looks the fragment up on every call, so the view is never stale. If the tag is missing, the
	 * cast gives null and getView throws a NullPointerException.
	 */
	private static View wordView(DWTabsActivity tabs) {
		return ((DailyWordFragment) tabs.getSupportFragmentManager().findFragmentByTag("theword")).getView();
	}

	private static void waitForWord(DWTabsActivity tabs, String word) {
		// The null check comes first, so polling carries on while the fragment has no view yet.
		waitFor(() -> wordView(tabs) != null
				&& word.contentEquals(((TextView) wordView(tabs).findViewById(R.id.word)).getText()));
	}

	@Test
	public void todaysWordShowsThenComesFromTheLocalTable() {
		DWTabsActivity tabs = signIn();
		View word = wordView(tabs);
		// Today's date in the "EEEE, MMMM d, yyyy" pattern, as formatted by Joda-Time in the
		// default locale, must begin the date line.
		assertTrue(((TextView) word.findViewById(R.id.date)).getText().toString().startsWith(
				new LocalDate().toString("EEEE, MMMM d, yyyy")));
		assertEquals("I choose joy in every moment.", ((TextView) word.findViewById(R.id.affirmation)).getText()
				.toString().trim());

		// The test expects this day to fail, and waits for an alert titled with the general
		// network error string.
		tabs.displayWordByDate("2001-01-01");
		String error = tabs.getString(R.string.general_network_error);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& error.contentEquals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The failed day left no word to share or play.
		selectMenuItem(tabs, tabs.getString(R.string.general_share));
		ImageButton audio = word.findViewById(R.id.buttonAudioToggle);
		audio.performClick();
		// After the failed load, a click on the audio button leaves the play icon in place, so no
		// playback started.
		assertEquals(R.drawable.ic_media_play, Shadows.shadowOf(audio.getDrawable()).getCreatedFromResId());

		// With the server stopped, Today must still bring back "Joy", which the test name ties to
		// the local table.
		stopServerNow();
		word.findViewById(R.id.buttonShowToday).performClick();
		waitForWord(tabs, "Joy");
	}

	@Test
	public void datePickerShowsThePickedDay() {
		DWTabsActivity tabs = signIn();
		selectMenuItem(tabs, tabs.getString(R.string.menu_date));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate day = new LocalDate().minusDays(4);
		// Joda-Time months run from 1 while DatePickerDialog months run from 0, hence the minus
		// one. Four days back is "Gratitude".
		picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForWord(tabs, "Gratitude");
	}

	private static String day(int fromToday) {
		return new LocalDate().plusDays(fromToday).toString();
	}

	/**
	 * Sends a down, a midpoint move and an up at y 100 over 100 ms. Idling the main looper
	 * afterwards runs any handling the view posted before the caller checks it. With fromX equal
	 * to toX, the gesture is a tap with no movement.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void arrowsSwipesAndTodayChangeTheDay() {
		DWTabsActivity tabs = signIn();
		View word = wordView(tabs);
		View next = word.findViewById(R.id.buttonNext);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		waitForWord(tabs, "Peace");
		// Tomorrow is the last day the server has.
		assertEquals(View.INVISIBLE, next.getVisibility());
		// A left swipe (300 to 20) on the last day. Back then lands on "Joy", so the day had
		// stayed at tomorrow.
		swipe(word.findViewById(R.id.relLayout), 300, 20);
		word.findViewById(R.id.buttonBack).performClick();
		waitForWord(tabs, "Joy");
		swipe(word.findViewById(R.id.relLayout), 20, 300);
		waitForWord(tabs, "Love");
		swipe(word.findViewById(R.id.relLayout), 20, 300);
		waitForWord(tabs, "Faith");
		swipe(word.findViewById(R.id.relLayout), 300, 20);
		waitForWord(tabs, "Love");
		word.findViewById(R.id.buttonShowToday).performClick();
		waitForWord(tabs, "Joy");
	}

	@Test
	public void dateAndTabExtrasOpenThatDayAndTab() {
		// The returned activity is not used. Sign-in is needed before the second activity is built
		// from an intent.
		signIn();
		// A fresh activity started with a "date" extra of two days back must open on "Faith".
		Intent searchResult = new Intent(RuntimeEnvironment.getApplication(), DWTabsActivity.class).putExtra("date", day(-2));
		ActivityController<DWTabsActivity> controller = Robolectric.buildActivity(DWTabsActivity.class, searchResult).setup();
		DWTabsActivity tabs = controller.get();
		waitForWord(tabs, "Faith");

		controller.newIntent(new Intent().putExtra("tab", 1));
		assertEquals(1, tabs.getSupportActionBar().getSelectedNavigationIndex());
		controller.newIntent(new Intent().putExtra("tab", 0).putExtra("date", day(-3)));
		waitForWord(tabs, "Hope");
		assertEquals(0, tabs.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void starAddsAndRemovesTheFavorite() {
		DWTabsActivity tabs = signIn();
		// The star button's tag holds the favorite state as a Boolean, and it starts false for
		// today's word.
		ImageButton star = wordView(tabs).findViewById(R.id.buttonFavorite);
		FavoritesDataSource favorites = new FavoritesDataSource(tabs);
		assertEquals(false, star.getTag());

		// After each tap, the server answer for user "alice" and the local FavoritesDataSource row
		// for "1001" in "en" must both match the tag.
		star.performClick();
		waitFor(() -> Boolean.TRUE.equals(star.getTag()));
		assertTrue(NetworkUtilities.isFavorite("alice", "1001"));
		assertTrue(favorites.isFavorite("1001", "en"));

		star.performClick();
		waitFor(() -> Boolean.FALSE.equals(star.getTag()));
		assertFalse(NetworkUtilities.isFavorite("alice", "1001"));
		assertFalse(favorites.isFavorite("1001", "en"));

		// Two days back, "Faith", shows the star on, so that day is already a favorite in the
		// data.
		tabs.displayWordByDate(day(-2));
		waitForWord(tabs, "Faith");
		waitFor(() -> Boolean.TRUE.equals(star.getTag()));
	}

	@Test
	public void shareSendsTheShareText() {
		DWTabsActivity tabs = signIn();
		selectMenuItem(tabs, tabs.getString(R.string.general_share));
		// Share goes through an ACTION_CHOOSER that wraps the ACTION_SEND. Its text is the word, "
		// - ", the affirmation, a hashtag and the page URL for nid 1001.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Joy - I choose joy in every moment. #dailyword https://www.devotional.example/word/1001",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void textSizeDialogResizesAndKeepsTheSize() {
		DWTabsActivity tabs = signIn();
		wordView(tabs).findViewById(R.id.buttonTextSize).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The bar starts at progress 3. Setting it to 5 must give all five text views 20 pixels
		// (getTextSize is in pixels), and the dialog label must read "20".
		SeekBar bar = dialog.findViewById(R.id.seekTextSize);
		assertEquals(3, bar.getProgress());
		bar.setProgress(5);
		for (int id : new int[] { R.id.date, R.id.word, R.id.affirmation, R.id.body, R.id.verse }) {
			assertEquals(20f, ((TextView) wordView(tabs).findViewById(id)).getTextSize(), 0.01f);
		}
		assertEquals("20", ((TextView) dialog.findViewById(R.id.textSize)).getText().toString());

		// A newly built activity shows the body at 20 too, so the size outlives the activity that
		// set it.
		DWTabsActivity again = Robolectric.buildActivity(DWTabsActivity.class).setup().get();
		assertEquals(20f, ((TextView) wordView(again).findViewById(R.id.body)).getTextSize(), 0.01f);

		// The dialog's positive button opens SettingsActivity rather than only closing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void audioButtonPlaysAndStopsTheDaysAudio() {
		// Registers a 60000 ms length with no preparation delay for the day's audio URL, so the
		// shadow MediaPlayer can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.devotional.example/audio/1001.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		DWTabsActivity tabs = signIn();
		ImageButton audio = wordView(tabs).findViewById(R.id.buttonAudioToggle);
		assertEquals(View.VISIBLE, audio.getVisibility());
		audio.performClick();
		// After the base-class helper delivers the start, the service's last foreground
		// notification must begin with "Playing: Joy" and an em dash, and the button must switch
		// to the stop icon.
		deliverStart(wordAudio);
		Notification notification = Shadows.shadowOf(wordAudio.get()).getLastForegroundNotification();
		assertTrue(Shadows.shadowOf(notification).getContentText().toString().startsWith("Playing: Joy\u2014"));
		waitFor(() -> Shadows.shadowOf(audio.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_stop);

		// A second click must stop WordAudioService and restore the play icon straight away, with
		// no wait.
		audio.performClick();
		assertEquals(WordAudioService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
				.getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.ic_media_play, Shadows.shadowOf(audio.getDrawable()).getCreatedFromResId());

		// Yesterday's "Love" must hide the audio button entirely (GONE), not just show it idle.
		wordView(tabs).findViewById(R.id.buttonBack).performClick();
		waitForWord(tabs, "Love");
		assertEquals(View.GONE, audio.getVisibility());
	}

	@Test
	public void footerHidesAfterTenSecondsAndTapsToggleIt() {
		// commit writes the auto-hide preference before signIn builds the activity that reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("check_auto_hide_footer", true).commit();
		DWTabsActivity tabs = signIn();
		View footer = wordView(tabs).findViewById(R.id.footer);
		View text = wordView(tabs).findViewById(R.id.relLayout);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// Ten seconds of main-looper time hide the footer. After that, each tap on the text
		// toggles it, visible then hidden.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, footer.getVisibility());
		swipe(text, 100, 100);
		assertEquals(View.VISIBLE, footer.getVisibility());
		swipe(text, 100, 100);
		assertEquals(View.INVISIBLE, footer.getVisibility());
	}
}
