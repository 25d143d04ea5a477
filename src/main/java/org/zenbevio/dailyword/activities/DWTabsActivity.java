/*
 * Hosts the signed-in home screen as three action-bar tabs whose fragments are kept by tag and
 * attached or detached as tabs change. Start and new intents pick a tab or a day through
 * showIntent, and the date menu feeds onDateSet through the same displayWordByDate path. A
 * background task stores the server's last available day in the default preferences on each
 * creation. The date dialog's buttons reach onClick before onDateSet, so dateCancelled decides
 * whether a picked date is shown.
 */
package org.zenbevio.dailyword.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.DatePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.client.NetworkUtilities;
import org.zenbevio.dailyword.dialogs.DatePickerDialogFragment;
import org.zenbevio.dailyword.fragments.DailyWordFragment;
import org.zenbevio.dailyword.fragments.FavoritesFragment;
import org.zenbevio.dailyword.fragments.MeditationFragment;

/**
 * The signed-in home screen: the word, meditations and favorites tabs. The "tab" and "date"
 * extras pick the tab and the day to show.
 */
public class DWTabsActivity extends SherlockFragmentActivity implements DatePickerDialog.OnDateSetListener,
		DialogInterface.OnClickListener {

	private static final String TAG_WORD = "theword";
	private static final String ID_TAB = "tab";
	private static final int MENU_SEARCH = 101;
	private static final int MENU_DATE = 102;
	private static final int MENU_SETTINGS = 103;

	/** Set by the date dialog's negative button, so a date reported on closing is dropped. */
	private boolean dateCancelled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before the action bar is used, so the indeterminate spinner can appear in the
		// title area later.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The word tab is added first; displayWordByDate relies on it being navigation index 0.
		addTab(ab, R.string.tab_word, DailyWordFragment.class, TAG_WORD);
		addTab(ab, R.string.tab_meditations, MeditationFragment.class, "meditations");
		addTab(ab, R.string.tab_favorites, FavoritesFragment.class, "favorites");

		// Runs on every creation, including recreation after rotation, so the stored last date is
		// refreshed each time.
		new GetLastDateTask().execute();

		// After recreation, the saved tab index wins and the intent's date or tab extras are not
		// applied again.
		if (savedInstanceState != null) {
			ab.setSelectedNavigationItem(savedInstanceState.getInt(ID_TAB));
		} else {
			showIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newest intent rather than the one that first
		// started the activity.
		setIntent(intent);
		showIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ID_TAB, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public void onStart() {
		super.onStart();
		Utilities.trackActivity(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Utilities.stopActivityTrack(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.general_search)
				.setIcon(android.R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_DATE, Menu.NONE, R.string.menu_date)
				.setIcon(android.R.drawable.ic_menu_my_calendar).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings)
				.setIcon(android.R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			return onSearchRequested();
		case MENU_DATE:
			// Cleared before each dialog, so a cancel from an earlier dialog can't swallow this
			// pick.
			dateCancelled = false;
			DatePickerDialogFragment dialog = new DatePickerDialogFragment();
			dialog.setOnDateSetListener(this);
			dialog.show(getSupportFragmentManager(), "datePicker");
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (!dateCancelled) {
			// monthOfYear counts from 0, so it is raised by one: month 0 prints as "01". Locale.US
			// keeps ASCII digits whatever app language is set.
			displayWordByDate(String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than the negative one clears the flag, so the date is taken.
		dateCancelled = (which == DialogInterface.BUTTON_NEGATIVE);
	}

	/**
	 * Shows the word tab on the given day (yyyy-MM-dd).
	 */
	public void displayWordByDate(String date) {
		// Flushes queued tab transactions so a word fragment added by them can be found by its
		// tag.
		getSupportFragmentManager().executePendingTransactions();
		DailyWordFragment word = (DailyWordFragment) getSupportFragmentManager().findFragmentByTag(TAG_WORD);
		word.setDate(date);
		// A word fragment with a view is on screen and loads the day now; otherwise it loads the
		// day when its tab shows it.
		if (word.getView() != null) {
			word.displayWord();
		}
		// Switching to index 0 brings the word tab forward, which triggers its TabListener.
		getSupportActionBar().setSelectedNavigationItem(0);
	}

	private void showIntent(Intent intent) {
		// A date extra takes precedence; without one, the "tab" extra picks the tab, defaulting to
		// the word tab at 0.
		String date = intent.getStringExtra("date");
		if (date != null) {
			displayWordByDate(date);
		} else {
			getSupportActionBar().setSelectedNavigationItem(intent.getIntExtra("tab", 0));
		}
	}

	private void addTab(ActionBar ab, int title, Class<? extends Fragment> cls, String tag) {
		ab.addTab(ab.newTab().setText(title).setTabListener(new TabListener(cls, tag)));
	}

	/**
	 * Adds a tab's fragment the first time the tab is selected, and detaches and attaches it
	 * afterwards, so each fragment keeps its state while another tab shows.
	 */
	class TabListener implements ActionBar.TabListener {
		private final Class<? extends Fragment> mClass;
		private final String mTag;

		TabListener(Class<? extends Fragment> cls, String tag) {
			mClass = cls;
			mTag = tag;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Looking up by tag lets a fragment restored by the fragment manager after recreation
			// be reattached instead of added twice.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTag);
			if (fragment == null) {
				// The fragment is created from its class name and placed directly in the
				// activity's content area.
				ft.add(android.R.id.content, Fragment.instantiate(DWTabsActivity.this, mClass.getName()), mTag);
			} else {
				ft.attach(fragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTag);
			if (fragment != null) {
				// Detaching tears down the view but keeps the fragment in the manager, so
				// selecting the tab again reattaches it with its state.
				ft.detach(fragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	/**
	 * Keeps the last day the server has as "pref_last_date_available", where the word tab reads
	 * how far next may go.
	 */
	class GetLastDateTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// The network call runs on the background thread; the result comes back to
			// onPostExecute on the main thread.
			return NetworkUtilities.getLastDateAvailable();
		}

		@Override
		protected void onPostExecute(String lastDate) {
			// A null answer leaves any earlier stored last date unchanged.
			if (lastDate != null) {
				PreferenceManager.getDefaultSharedPreferences(DWTabsActivity.this).edit()
						.putString("pref_last_date_available", lastDate).commit();
			}
		}
	}
}
