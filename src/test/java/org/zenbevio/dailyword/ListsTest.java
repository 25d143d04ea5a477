/*
 * Exercises the meditation and favorites tabs of DWTabsActivity through real fragments and views,
 * checking what the user would see and hear. Tests switch tabs with tab(), act through clicks,
 * menu items or direct listener calls, and poll for asynchronous results with waitFor. Playback is
 * checked through ShadowMediaPlayer, the audio service's last foreground notification, and a
 * reflective read of AudioService's private audio field. Some tests stop the server after signing
 * in, so any list read afterwards must come from the local meditations and favorites stores.
 */
package org.zenbevio.dailyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.zenbevio.dailyword.activities.DWTabsActivity;
import org.zenbevio.dailyword.client.FavoritesDataSource;
import org.zenbevio.dailyword.client.MeditationsDataSource;
import org.zenbevio.dailyword.client.NetworkUtilities;
import org.zenbevio.dailyword.contracts.AudioClientHandler;
import org.zenbevio.dailyword.contracts.Favorite;
import org.zenbevio.dailyword.fragments.MeditationFragment;
import org.zenbevio.dailyword.services.AudioService;
import org.zenbevio.dailyword.services.MeditationAudioService;

public class ListsTest extends AppTestBase {

	/**
	 * Prefix of the meditation audio sources that the shadow player is told about before playback.
	 */
	private static final String MEDITATIONS = "https://media.devotional.example/meditations/";

	/**
	 * Index and tag must name the same tab; if no fragment has that tag, findFragmentByTag returns
	 * null and the getView call throws.
	 */
	private static View tab(DWTabsActivity tabs, int index, String tag) {
		tabs.getSupportActionBar().setSelectedNavigationItem(index);
		// Selecting a tab commits a fragment transaction that runs on the main looper, so before
		// idling, the fragment may not be attached yet.
		ShadowLooper.idleMainLooper();
		return tabs.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/**
	 * Reads the text of the notification the service last passed to startForeground; it fails if
	 * the service never went to the foreground.
	 */
	private static String notificationText(AudioService service) {
		return Shadows.shadowOf(Shadows.shadowOf(service).getLastForegroundNotification()).getContentText().toString();
	}

	@Test
	public void startRefreshesFavoritesAndMeditations() {
		// With the server down after sign-in, two favorites for alice and three meditations can
		// only be in the local stores if the start fetched both lists.
		signIn();
		stopServerNow();
		assertEquals(2, new FavoritesDataSource(RuntimeEnvironment.getApplication()).getAllFavorites("alice").size());
		assertEquals(3, new MeditationsDataSource(RuntimeEnvironment.getApplication()).getAllMeditations().size());
	}

	@Test
	public void meditationsPlayStopSeekAndCall() throws Exception {
		// Gives two of the tracks a 60000 ms duration and no preparation delay, so the shadow
		// player can open and prepare them.
		for (String file : new String[] { "morning-stillness.mp3", "evening-peace.mp3" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDITATIONS + file), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		DWTabsActivity tabs = signIn();
		// The list came with the start; from now on it is read from meditations.db.
		stopServerNow();
		View root = tab(tabs, 1, "meditations");
		ListView list = root.findViewById(R.id.listPlayList);
		TextView playing = root.findViewById(R.id.txtPlayingTitle);
		ImageButton button = root.findViewById(R.id.btnPlayPrayerService);
		// The adapter arrives asynchronously; the first row's title is shown as the current track
		// before anything plays.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Morning Stillness", playing.getText().toString());

		button.performClick();
		deliverStart(meditationAudio);
		assertEquals("Playing: Morning Stillness", notificationText(meditationAudio.get()));
		// The icon changes to stop only once the service reports playback, so it is polled rather
		// than checked once.
		waitFor(() -> Shadows.shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_stop);
		SeekBar seek = root.findViewById(R.id.seekPrayerService);
		// The seek bar's maximum is the 60000 ms duration registered above.
		assertEquals(60000, seek.getMax());
		((MeditationFragment) tabs.getSupportFragmentManager().findFragmentByTag("meditations"))
				.onProgressChanged(seek, 30000, true);
		ShadowLooper.idleMainLooper();
		// The player is held in a private field of AudioService, so it is read by reflection.
		Field audio = AudioService.class.getDeclaredField("audio");
		audio.setAccessible(true);
		assertEquals(30000, ((MediaPlayer) audio.get(meditationAudio.get())).getCurrentPosition());

		// Tapping row 1 while playing must first stop the running service, then start it again
		// with the second track. stopped() consumes that stop before the new start is delivered.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(stopped());
		deliverStart(meditationAudio);
		assertEquals("Playing: Evening Peace", notificationText(meditationAudio.get()));
		assertEquals("Evening Peace", playing.getText().toString());
		// The button now shows stop, so this click stops the service instead of starting it.
		button.performClick();
		assertTrue(stopped());

		// Each contact button starts exactly one intent, and nextStarted takes them in order: a
		// dial intent for the local number, one for the international number, then a view intent
		// for the online address.
		root.findViewById(R.id.btnCall).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertTrue(dial.getData().toString().endsWith(tabs.getString(R.string.general_su_number)));
		root.findViewById(R.id.btnCallInternational).performClick();
		assertTrue(nextStarted().getData().toString().endsWith(tabs.getString(R.string.general_su_number_international)));
		root.findViewById(R.id.btnOnline).performClick();
		Intent online = nextStarted();
		assertEquals(Intent.ACTION_VIEW, online.getAction());
		assertEquals(tabs.getString(R.string.general_su_URL), online.getDataString());
	}

	/**
	 * Without a sign-in or a server, no meditation list is loaded, so tapping play must leave the
	 * play icon in place.
	 */
	@Test
	public void playWithoutAMeditationListDoesNothing() {
		stopServerNow();
		DWTabsActivity tabs = Robolectric.buildActivity(DWTabsActivity.class).setup().get();
		ImageButton button = tab(tabs, 1, "meditations").findViewById(R.id.btnPlayPrayerService);
		button.performClick();
		assertEquals(R.drawable.ic_media_play, Shadows.shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	/**
	 * With ASSERT, a call made in an invalid player state throws instead of being ignored. No
	 * media info is registered here, so the track cannot be opened and the service is expected to
	 * stop itself.
	 */
	@Test
	public void meditationThePlayerCannotOpenStopsTheService() {
		// A phone's player refuses to prepare what it could not open.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		View root = tab(signIn(), 1, "meditations");
		waitFor(() -> ((ListView) root.findViewById(R.id.listPlayList)).getAdapter() != null);
		root.findViewById(R.id.btnPlayPrayerService).performClick();
		deliverStart(meditationAudio);
		assertTrue(Shadows.shadowOf(meditationAudio.get()).isStoppedBySelf());
	}

	/**
	 * The handler reaches its fragment through a weak reference; clearing it imitates the fragment
	 * being collected. The test passes if handling a position update (arg1 1000) then returns
	 * without throwing.
	 */
	@Test
	public void audioReplyAfterTheScreenIsCollectedIsDropped() throws Exception {
		AudioClientHandler handler = new AudioClientHandler(new MeditationFragment());
		Field client = AudioClientHandler.class.getDeclaredField("mFragment");
		client.setAccessible(true);
		((WeakReference<?>) client.get(handler)).clear();
		handler.handleMessage(Message.obtain(null, AudioService.MSG_CURRENT_POSITION, 1000, 0));
	}

	/** Whether the app stopped the meditation service since the last call. */
	private static boolean stopped() {
		Intent stop;
		// Each entry taken from the stopped-service queue is consumed, including stops of other
		// services seen before the meditation one. The loop returns false once the queue is empty.
		while ((stop = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			if (MeditationAudioService.class.getName().equals(stop.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the menu the favorites fragment would create for a long press on a row and returns
	 * the item whose title matches the given string resource. Position is used with getChildAt, so
	 * the row must already be laid out. If no title matches, AssertionError is thrown.
	 */
	private static MenuItem contextItem(DWTabsActivity tabs, ListView list, int position, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(tabs);
		tabs.getSupportFragmentManager().findFragmentByTag("favorites").onCreateContextMenu(menu, list,
				new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, list.getItemIdAtPosition(position)));
		for (int i = 0; i < menu.size(); i++) {
			if (tabs.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no context item");
	}

	@Test
	public void favoritesListRefreshOpenAndRemove() {
		DWTabsActivity tabs = signIn();
		View root = tab(tabs, 2, "favorites");
		ListView list = root.findViewById(R.id.listFavorites);
		// Alice starts with two favorites, Faith then Strength.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Faith", ((Favorite) list.getItemAtPosition(0)).getWord());
		assertEquals("Strength", ((Favorite) list.getItemAtPosition(1)).getWord());

		// Adds a favorite on the server side; only the refresh menu item brings it into the list,
		// making three rows.
		NetworkUtilities.addFavorite("alice", "1004");
		selectMenuItem(tabs, tabs.getString(R.string.general_refresh));
		// The list is looked up again after the refresh, and all later steps use this instance.
		ListView refreshed = tabs.getSupportFragmentManager().findFragmentByTag("favorites").getView()
				.findViewById(R.id.listFavorites);
		waitFor(() -> refreshed.getAdapter().getCount() == 3);

		// Removing row 2 must shrink the list to two and also drop favorite 1006 on the server.
		tabs.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(tabs, refreshed, 2, R.string.favorites_remove));
		waitFor(() -> refreshed.getAdapter().getCount() == 2);
		assertFalse(NetworkUtilities.isFavorite("alice", "1006"));

		// Opening a favorite switches to tab 0 and shows that word there.
		tabs.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(tabs, refreshed, 1, R.string.favorites_open));
		waitFor(() -> "Hope".contentEquals(((TextView) tabs.findViewById(R.id.word)).getText()));
		assertEquals(0, tabs.getSupportActionBar().getSelectedNavigationIndex());

		// Back on the favorites tab, a plain tap on row 0 also opens its word.
		ListView again = tab(tabs, 2, "favorites").findViewById(R.id.listFavorites);
		waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
		again.performItemClick(again.getChildAt(0), 0, 0);
		waitFor(() -> "Faith".contentEquals(((TextView) tabs.findViewById(R.id.word)).getText()));
	}

	@Test
	public void noFavoritesShowTheEmptyView() {
		// Removes both of alice's favorites on the server before signing in, so the tab loads an
		// empty list and must show the empty view.
		NetworkUtilities.removeFavorite("alice", "1003", "en");
		NetworkUtilities.removeFavorite("alice", "1006", "en");
		DWTabsActivity tabs = signIn();
		View root = tab(tabs, 2, "favorites");
		waitFor(() -> root.findViewById(R.id.emptyElement).getVisibility() == View.VISIBLE);
	}
}
