/*
 * Shows one daily word per calendar day and lets the user step between days, play its audio, share
 * it and mark it as a favorite. A day is loaded by storing its date string and running
 * GetWordTask, whose result goes into msg and is drawn by displayCurrentMessage. Audio runs in
 * WordAudioService through AudioServiceHelper: the fragment binds on resume and on play, registers
 * a handler that calls back into the AudioClient methods, and uses the playing and preparing flags
 * to choose the toggle icon. Favorite state lives in the star button's tag and is read and changed
 * through background tasks.
 */
package org.zenbevio.dailyword.fragments;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.zenbevio.dailyword.AsyncTaskWithDelayedIndeterminateProgress;
import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.SimpleSwipeDetector;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.activities.MainActivity;
import org.zenbevio.dailyword.client.DailywordDataSource;
import org.zenbevio.dailyword.client.FavoritesDataSource;
import org.zenbevio.dailyword.contracts.AudioClientHandler;
import org.zenbevio.dailyword.contracts.DailyWordMessage;
import org.zenbevio.dailyword.dialogs.FontSizeDialogFragment;
import org.zenbevio.dailyword.services.AudioService;
import org.zenbevio.dailyword.services.AudioServiceHelper;
import org.zenbevio.dailyword.services.WordAudioService;

/**
 * The swipe callbacks and the footer buttons both lead into the same back, next and today
 * handlers, so each way of moving between days follows the same rules.
 */
public class DailyWordFragment extends SherlockFragment implements AudioClientHandler.AudioClient,
		SimpleSwipeDetector.SwipeInterface {

	/**
	 * Used as the group id of the share item, which is what onOptionsItemSelected matches.
	 */
	private static final int MENU_SHARE = 1;
	/**
	 * US locale keeps the digits of the day string ASCII whatever the device language is.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final String ID_CURRENT_DATE = "currentDate";
	private Handler footerHideHandler = new Handler();
	private Runnable autoHideFooter;
	private DailywordDataSource dwDataSource;
	private FavoritesDataSource favDataSource;
	/**
	 * The shown day as text; getWord writes it and GetWordTask reads this field, not its own
	 * arguments.
	 */
	private String date;
	/**
	 * The same day as a Date; the back and next handlers step it by one day.
	 */
	private Date dateObject;
	private RelativeLayout mainContent;
	private ImageButton btnFavorite;
	private ImageButton btnAudioToggle;
	private ImageButton buttonNext;
	private ImageButton buttonBack;
	private LinearLayout bottomBar;
	/**
	 * The loaded message, or null after a failed load; the play and share handlers return early
	 * while it is null.
	 */
	private DailyWordMessage msg;
	private View root;
	private Boolean audioServiceBound = false;
	/**
	 * True from sendPlay until a stop, a completion or a status report says otherwise; onPause
	 * keeps the service running only while this is true.
	 */
	private Boolean playing = false;
	/**
	 * True between sendPlay and onPrepared, while status reports are kept from replacing the
	 * buffering icon.
	 */
	private Boolean preparing = false;
	private AudioServiceHelper audioService;
	private AnimationDrawable loadingAnimation;
	private ImageButton textSizeButton;
	private ImageButton todayButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_dailyword, null, false);
		bottomBar = (LinearLayout) root.findViewById(R.id.footer);

		audioService = new AudioServiceHelper();

		dwDataSource = new DailywordDataSource(getActivity());
		favDataSource = new FavoritesDataSource(getActivity());

		// A saved day survives recreation, and displayWord below loads it instead of today.
		if (savedInstanceState != null) {
			date = savedInstanceState.getString(ID_CURRENT_DATE);
		}

		// The load is asynchronous; its result comes back on the main thread after this method
		// returns, so setupButtons has already assigned the buttons that displayCurrentMessage
		// uses.
		displayWord();

		setHasOptionsMenu(true);

		setupButtons();

		setupDefaultTextSize();

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		Utilities.trackFragment(getActivity(), getString(R.string.ga_fragment_message));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback that is running is left going in the service; anything else is stopped. The
		// binding is released either way.
		if (!playing) {
			sendStop();
		}
		unbindService();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The play icon is shown at first; once the binding connects, the status report sets the
		// right icon.
		displayStart();
		bindService();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ID_CURRENT_DATE, date);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(MENU_SHARE, 0, 0, getResources().getString(R.string.general_share)).setIcon(android.R.drawable.ic_menu_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// The share item is added with id 0, so it is told apart by its group.
		switch (item.getGroupId()) {
		case MENU_SHARE:
			handleShare();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onCurrentStatusReceived(Message msg) {
		// While preparing, the buffering animation stays; only the flag is updated.
		playing = msg.getData().getBoolean(AudioService.DATA_AUDIO_PLAYING);

		if (!preparing) {
			if (playing) {
				displayStop();
			} else {
				displayStart();
			}
		}
	}

	@Override
	public void onAudioComplete() {
		playing = false;
		displayStart();
	}

	@Override
	public void onBuffering() {
		displayBuffering();
	}

	@Override
	public void onDisplayStop() {
		displayStop();
	}

	@Override
	public void onCurrentPositionReceived(int ms) {
		// unsupported
	}

	@Override
	public void onPrepared() {
		preparing = false;
	}

	// Date helpers
	public void setDate(String _date) {
		date = _date;
	}

	public void clearDate() {
		date = null;
	}

	private void bindService() {
		audioService.bindService(getActivity(), WordAudioService.class, serviceConnection);
		// The binding stands from here, connected or not, so a pause releases it.
		audioServiceBound = true;
	}

	private void unbindService() {
		if (audioServiceBound) {
			audioService.unbindService(getActivity(), serviceConnection);
		}
		audioServiceBound = false;
	}

	/**
	 * With no date, shows today; otherwise parses the string with Joda's ISO format. The Date is
	 * then formatted back to yyyy-MM-dd so date always holds the short form before the load.
	 */
	public void displayWord() {
		if (date == null) {
			dateObject = new Date();
		} else {
			try {
				DateTime date = new DateTime(this.date);
				dateObject = date.toDate();
			} catch (Exception e) {
				;
			}
		}

		date = dateFormat.format(dateObject);

		getWord(date);
	}

	// Event Handlers
	public void handleAudioToggle(View view) {
		// The flag decides between play and stop, so the icon changes right away, before the
		// service replies.
		if (!playing) {
			// A failed load leaves no word to play.
			if (msg == null) {
				return;
			}
			displayBuffering();
			sendPlay();
		} else {
			displayStart();
			sendStop();
		}

		extendFooterVisible();
	}

	public void handleTextDialog(View view) {
		// Create an instance of the dialog fragment and show it
		DialogFragment dialog = new FontSizeDialogFragment();
		dialog.show(getFragmentManager(), "tag");
	}

	private void setupDefaultTextSize() {
		// The size is read from a private preferences file with 16 as its default, and
		// handleTextSizeChange applies it.
		SharedPreferences prefs = getActivity().getSharedPreferences("org.zenbevio.dailyword", Context.MODE_PRIVATE);
		int defaultSize = prefs.getInt(FontSizeDialogFragment.PREF_FONT_SIZE, 16);
		handleTextSizeChange(defaultSize);
	}

	/**
	 * Every child of relLayout is cast to TextView, so the layout may only hold text views here.
	 */
	public void handleTextSizeChange(int size) {
		RelativeLayout relLayout = (RelativeLayout) root.findViewById(R.id.relLayout);
		for (int i = 0; i < relLayout.getChildCount(); i++) {
			TextView textView = (TextView) relLayout.getChildAt(i);
			textView.setTextSize(size);
		}
	}

	public void handleShare() {
		// A failed load leaves no word to share.
		if (msg == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg.getShareText(getActivity()));
		startActivity(Intent.createChooser(intent, getString(R.string.general_share_daily_word)));
		extendFooterVisible();
	}

	/**
	 * Moves one calendar day back and loads it; no lower limit is checked.
	 */
	public void handleBack(View view) {
		Calendar c = Calendar.getInstance();
		c.setTime(dateObject);
		c.add(Calendar.DATE, -1);

		dateObject = c.getTime();

		String stringDate = null;
		try {
			stringDate = dateFormat.format(dateObject);
		} catch (Exception e) {
			;
		}

		getWord(stringDate);
	}

	public void handleNext(View view) {
		// The Next button is made INVISIBLE when the last available day is shown, so this check
		// also stops a right-to-left swipe from going past that day.
		if (buttonNext.getVisibility() != View.INVISIBLE) {
			Calendar c = Calendar.getInstance();
			c.setTime(dateObject);
			c.add(Calendar.DATE, +1);

			dateObject = c.getTime();

			String stringDate = null;
			try {
				stringDate = dateFormat.format(dateObject);
			} catch (Exception e) {
				;
			}
			getWord(stringDate);

		}
	}

	public void handleTap(View view) {
		// A tap toggles the footer on its current visibility.
		if (!bottomBar.isShown()) {
			showFooter();
		} else {
			hideFooter();
		}
	}

	public void handleFavorite(View view) {
		toggleFavoriteButton();
		extendFooterVisible();
	}

	private void handleShowToday(View view) {
		clearDate();
		displayWord();
	}

	/**
	 * Only when the check_auto_hide_footer preference is on: the pending hide is cancelled and a
	 * new one is posted 10000 ms ahead, so each interaction restarts a 10 second countdown. With
	 * the preference off or unreadable, the footer stays until tapped.
	 */
	private void extendFooterVisible() {
		Boolean autoHide = false;
		SharedPreferences settings = null;
		try {
			settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		} catch (Exception e) {
			;
		}

		if (settings != null) {
			autoHide = settings.getBoolean("check_auto_hide_footer", false);
		}

		if (autoHide) {
			footerHideHandler.removeCallbacks(autoHideFooter);
			footerHideHandler.postDelayed(autoHideFooter = new Runnable() {
				@Override
				public void run() {
					hideFooter();
				}
			}, 10000);
		}
	}

	private void showFooter() {
		if (bottomBar.getVisibility() == View.VISIBLE) {
			extendFooterVisible();
		} else {
			// Slides the footer up from 150 px below its place over 500 ms.
			Animation fadeIn = new TranslateAnimation(0, 0, 150, 0);
			fadeIn.setDuration(500);
			bottomBar.startAnimation(fadeIn);
			bottomBar.setVisibility(View.VISIBLE);
			extendFooterVisible();
		}
	}

	private void hideFooter() {
		// A pending auto-hide is dropped so it can't fire against a footer that is already hidden.
		footerHideHandler.removeCallbacks(autoHideFooter);
		Animation fadeOut = new TranslateAnimation(0, 0, 0, 150);
		fadeOut.setDuration(500);
		bottomBar.startAnimation(fadeOut);
		bottomBar.setVisibility(View.INVISIBLE);
	}

	// AUDIO STUFF
	private void displayStart() {
		btnAudioToggle.setImageResource(R.drawable.ic_media_play);
	}
	
	private void displayStop(){
		btnAudioToggle.setImageResource(R.drawable.ic_media_stop);
	}

	private void displayBuffering() {
		btnAudioToggle.setImageResource(R.drawable.refresh);
		// The refresh resource is cast to AnimationDrawable and started, so it must be an
		// animation list.
		loadingAnimation = (AnimationDrawable)btnAudioToggle.getDrawable();
		loadingAnimation.start();
	}

	// FAVORITES
	private void toggleFavoriteButton() {
		// The tag is set to a Boolean by setFavoriteOff in setupButtons, so it is never null here;
		// the task's result, not the tap, updates the star.
		Boolean isFavorite = (Boolean) (btnFavorite.getTag());

		if (isFavorite) {
			(new RemoveFavoriteTask(getActivity())).execute();
		} else {
			(new AddFavoriteTask(getActivity())).execute();
		}
	}

	private void setFavoriteOff() {
		btnFavorite.setImageResource(R.drawable.btn_star_big_off);
		btnFavorite.setTag(false);
	}

	private void setFavoriteOn() {
		btnFavorite.setImageResource(R.drawable.btn_star_big_on);
		btnFavorite.setTag(true);
	}

	// SERVICE Connection
	private void getWord(String date) {
		// The field is set before the task starts because GetWordTask reads it, not its
		// parameters.
		this.date = date;
		(new GetWordTask(root.getContext())).execute();
	}

	private void sendPlay() {
		// Starts the service with the audio path, title and date, marks playing and preparing,
		// then binds so status callbacks reach this fragment.
		audioService.startService(getActivity(), WordAudioService.class, msg.getAudioPath(),
				msg.getTitleText(root.getContext()), msg.getDate());
		playing = true;
		preparing = true;
		bindService();
	}

	private void sendStop() {
		// Releases the binding, stops the service and clears playing so the next toggle plays
		// again.
		unbindService();
		audioService.stopService(getActivity(), WordAudioService.class);
		playing = false;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder to send requests, registers a handler that passes replies to this
			// fragment's AudioClient methods, then asks for status to sync the icon.
			audioService.setMessenger(new Messenger(service));

			audioService.registerClient(new Messenger(new AudioClientHandler(DailyWordFragment.this)));

			audioService.getCurrentStatus();

			audioServiceBound = true;

		}

		public void onServiceDisconnected(ComponentName className) {
			audioService.disconnect();
			audioServiceBound = false;
		}
	};

	// ERROR HANDLING
	private void showNetworkError() {
		Context c = getActivity();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);
		dialogBuilder
				.setTitle(c.getResources().getString(R.string.general_network_error))
				.setMessage(c.getResources().getString(R.string.login_activity_no_response))
				.setPositiveButton(c.getResources().getString(R.string.general_refresh), new DialogInterface.OnClickListener() {
					// Refresh starts MainActivity again; Cancel only closes the dialog.
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(getActivity(), MainActivity.class);
						getActivity().startActivity(intent);
					}
				}).setNegativeButton(c.getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Will display the current DailyWord Message window
	 */
	public void displayCurrentMessage() {
		// With no message, the views keep what they last showed.
		if (msg != null) {
			RelativeLayout layout = (RelativeLayout) root.findViewById(R.id.mainLayout);
			TextView date = (TextView) root.findViewById(R.id.date);
			TextView word = (TextView) root.findViewById(R.id.word);
			TextView affirmation = (TextView) root.findViewById(R.id.affirmation);
			TextView body = (TextView) root.findViewById(R.id.body);
			TextView verse = (TextView) root.findViewById(R.id.verse);
			buttonBack = (ImageButton) root.findViewById(R.id.buttonBack);
			buttonNext = (ImageButton) root.findViewById(R.id.buttonNext);

			date.setText(Html.fromHtml(msg.getFormattedDate()));
			word.setText(Html.fromHtml(msg.getWord()));
			affirmation.setText(Html.fromHtml(msg.getAffirmation()));
			body.setText(Html.fromHtml(msg.getBody()));
			verse.setText(Html.fromHtml(msg.getVerse()));

			// The star is reset first because IsFavoriteTask can only turn it on, so a day that
			// isn't a favorite must not keep the previous day's star.
			setFavoriteOff();
			(new IsFavoriteTask()).execute();

			// The message gives the text "null" as its audio path when a day has no audio, and the
			// play button is then removed.
			if (msg.getAudioPath().equals("null")) {
				btnAudioToggle.setVisibility(View.GONE);
			} else {
				btnAudioToggle.setVisibility(View.VISIBLE);
			}

			String lastDateAvailable = getLastDateAvailable();

			// Next shows only while the shown day is before midnight that starts the last
			// available day. With the default of now, a day taken from new Date() carries today's
			// time, is not before midnight, and hides Next.
			if (dateObject.before(new DateTime(lastDateAvailable).toDateMidnight().toDate())) {
				buttonNext.setVisibility(View.VISIBLE);
			} else {
				buttonNext.setVisibility(View.INVISIBLE);
			}

			// Today's date is colored orange, any other day grey.
			if (new DateTime(msg.getDate()).toDateMidnight().isEqual(DateTime.now().toDateMidnight())) {
				date.setTextColor(root.getContext().getResources().getColor(R.color.UnityOrange));
			} else {
				date.setTextColor(root.getContext().getResources().getColor(R.color.UnityLightGrey));
			}

			layout.setVisibility(View.VISIBLE);

			showFooter();
			// Asks the service for its state so the toggle icon matches the new day.
			audioService.getCurrentStatus();
		}
	}

	private String getLastDateAvailable() {
		String lastDate;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// With no stored value, or if reading fails, the current time is used, so no day after
			// today is offered.
			lastDate = settings.getString("pref_last_date_available", DateTime.now().toString());
		} catch (Exception e) {
			lastDate = DateTime.now().toString();
		}
		return lastDate;
	}

	/**
	 * Loads the message off the main thread; the base class handles the delayed progress
	 * indicator.
	 */
	class GetWordTask extends AsyncTaskWithDelayedIndeterminateProgress<String, Void, DailyWordMessage> {
		public GetWordTask(Context context) {
			super(context);
		}

		@Override
		protected DailyWordMessage doInBackground(String... dates) {
			DailyWordMessage message = null;

			try {
				message = dwDataSource.getMessage(date);
			} catch (Exception e) {
				;
			}

			return message;
		}

		@Override
		protected void onPostExecute(DailyWordMessage result) {
			super.onPostExecute(result);
			// On failure the error dialog opens and msg becomes null, so play and share are
			// disabled until a load succeeds.
			if (result == null) {
				showNetworkError();
			}

			msg = result;
			displayCurrentMessage();
		}
	}

	/**
	 * Checks the favorite store by node id and language; any failure counts as not a favorite.
	 */
	class IsFavoriteTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {

			Boolean favorite;

			try {
				favorite = favDataSource.isFavorite(msg.getNodeID(), msg.getLanguage());
			} catch (Exception e) {
				favorite = false;
			}

			return favorite;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				setFavoriteOn();
			}
		}
	}

	/**
	 * Adds the current message under the account's name; failures return false and leave the star
	 * off.
	 */
	class AddFavoriteTask extends AsyncTaskWithDelayedIndeterminateProgress<String, Void, Boolean> {
		public AddFavoriteTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result;

			try {
				Account account = Utilities.getAccount(root.getContext());
				result = favDataSource.addFavorite(account.name, msg);
			} catch (Exception e) {
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean added) {
			super.onPostExecute(added);
			if (added) {
				setFavoriteOn();
			}
		}
	}

	/**
	 * Removes by node id under the account's name; on failure the star stays on.
	 */
	class RemoveFavoriteTask extends AsyncTaskWithDelayedIndeterminateProgress<String, Void, Boolean> {
		public RemoveFavoriteTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result;
			try {
				Account account = Utilities.getAccount(root.getContext());
				result = favDataSource.removeFavorite(account.name, msg.getNodeID());
			} catch (Exception e) {
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean removed) {
			super.onPostExecute(removed);

			if (removed) {
				setFavoriteOff();
			}
		}
	}

	/**
	 * Finds each footer button, sets its icon and sends its clicks to the matching handler; the
	 * star starts off with a false tag.
	 */
	private void setupButtons() {
		buttonBack = (ImageButton) root.findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBack(v);
			}
		});

		buttonNext = (ImageButton) root.findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleNext(v);
			}
		});

		textSizeButton = (ImageButton) root.findViewById(R.id.buttonTextSize);
		textSizeButton.setImageResource(R.drawable.unity_menu_font_change);
		textSizeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleTextDialog(v);
			}
		});

		todayButton = (ImageButton) root.findViewById(R.id.buttonShowToday);
		todayButton.setImageResource(R.drawable.unity_menu_home);
		todayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleShowToday(v);
			}
		});

		btnFavorite = (ImageButton) root.findViewById(R.id.buttonFavorite);
		setFavoriteOff();
		btnFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleFavorite(v);
			}
		});

		btnAudioToggle = (ImageButton) root.findViewById(R.id.buttonAudioToggle);
		btnAudioToggle.setImageResource(R.drawable.ic_media_play);
		btnAudioToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleAudioToggle(v);
			}
		});

		mainContent = (RelativeLayout) root.findViewById(R.id.relLayout);
		// The swipe detector and the click listener both sit on the content area: swipes change
		// the day and taps toggle the footer.
		mainContent.setOnTouchListener(new SimpleSwipeDetector(this));

		mainContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleTap(v);
			}
		});
	}

	@Override
	public void left2right(View v) {
		handleBack(v);
	}

	@Override
	public void right2left(View v) {
		handleNext(v);
	}

	@Override
	public void top2bottom(View v) {
		// NOT USED
	}

	@Override
	public void bottom2top(View v) {
		// NOT USED
	}
}
