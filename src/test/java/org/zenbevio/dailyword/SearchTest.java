/*
 * Exercises the search screen: paging in more results as the list is scrolled, keeping loaded
 * pages across recreation, recording the query as a suggestion, and opening a result or going
 * home. Each search screen is built from an ACTION_SEARCH intent carrying the query, as the
 * platform search box delivers it. results() counts rows without the loading footer. Result pages
 * load on AsyncTask's executor, which one test holds back so it can recreate the screen mid-load.
 */
package org.zenbevio.dailyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.ListView;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.zenbevio.dailyword.activities.DWTabsActivity;
import org.zenbevio.dailyword.activities.SearchActivity;
import org.zenbevio.dailyword.contracts.Favorite;

public class SearchTest extends AppTestBase {

	/** What the phone's search box hands the app once a query is submitted. */
	private static ActivityController<SearchActivity> search(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
				.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup();
	}

	private static int results(ListView list) {
		// Once a footer is added, the adapter count includes it. For example, 10 results plus the
		// loading footer give 11, and this returns 10. No adapter yet counts as zero.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** Scrolls the list to its last row and lets it come to rest. */
	private static void scrollToEnd(SearchActivity activity, ListView list) {
		// setSelection does not report a scroll state, so after layout the idle state is passed to
		// the activity's listener by hand; that is what asks for the next page.
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void searchPagesSavesTheQueryAndOpensResults() {
		DWTabsActivity tabs = signIn();
		// The tabs' search item hands over to the phone's search box.
		assertTrue(selectMenuItem(tabs, tabs.getString(R.string.general_search)));

		ActivityController<SearchActivity> controller = search("today");
		SearchActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.listSearchResults);
		// Pages are ten rows long. The footer stays after the second page because more results
		// remain.
		waitFor(() -> results(list) == 10);
		scrollToEnd(activity, list);
		waitFor(() -> results(list) == 20);
		assertEquals(1, list.getFooterViewsCount());
		// Back from a rotation the next page is the third.
		SearchActivity turned = controller.recreate().get();
		ListView turnedList = (ListView) turned.findViewById(R.id.listSearchResults);
		assertEquals(20, results(turnedList));
		scrollToEnd(turned, turnedList);
		waitFor(() -> results(turnedList) == 26);
		assertEquals(0, turnedList.getFooterViewsCount());

		// The submitted query must appear in the suggestions provider's first row.
		Uri suggestions = Uri.parse("content://org.zenbevio.dailyword.DailywordSuggestionsProvider/suggestions");
		waitFor(() -> {
			try (Cursor cursor = activity.getContentResolver().query(suggestions, null, null, null, null)) {
				return cursor.moveToFirst() && "today".equals(cursor.getString(cursor.getColumnIndex("query")));
			}
		});

		// Back from a rotation the results come from the saved state, not the server.
		stopServerNow();
		SearchActivity rotated = controller.recreate().get();
		ListView rotatedList = (ListView) rotated.findViewById(R.id.listSearchResults);
		assertEquals(26, results(rotatedList));

		Favorite first = (Favorite) rotatedList.getItemAtPosition(0);
		rotatedList.performItemClick(rotatedList.getChildAt(0), 0, 0);
		Intent open = nextStarted();
		assertEquals(DWTabsActivity.class.getName(), open.getComponent().getClassName());
		// The first result, Peace, opens the tabs screen with tomorrow's date as its "date" extra.
		assertEquals(new LocalDate().plusDays(1).toString(), open.getStringExtra("date"));
		assertEquals("Peace", first.getWord());

		assertTrue(Shadows.shadowOf(rotated).clickMenuItem(R.id.menu_home));
		assertEquals(DWTabsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void rotationWhileTheFirstPageLoadsSearchesAgain() {
		// The paused executor holds the first page's load until the screen has been recreated. The
		// new instance must then search again on its own to reach ten rows.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<SearchActivity> controller = search("today");
		SearchActivity turned = controller.recreate().get();
		background.runAll();
		ListView list = (ListView) turned.findViewById(R.id.listSearchResults);
		waitFor(() -> results(list) == 10);
	}

	@Test
	public void queryWithoutMatchLeavesNoRows() {
		// A query with no match leaves the adapter empty once it is set.
		SearchActivity activity = search("zebra").get();
		ListView list = (ListView) activity.findViewById(R.id.listSearchResults);
		waitFor(() -> list.getAdapter() != null);
		// Drawn as the phone would, with every row on screen: the loading footer goes away.
		ShadowLooper.idleMainLooper();
		// Drawing into an 800-pixel-high bitmap lays out every row at once, as on a phone screen,
		// which is what makes the footer go away.
		list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(0, results(list));
	}
}
