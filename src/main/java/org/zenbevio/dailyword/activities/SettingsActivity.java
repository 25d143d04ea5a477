/*
 * Shows the app's settings screen and carries each preference change beyond local storage. One
 * change listener serves four preferences. A changed email choice is sent to the server. A
 * language choice is applied to the application and restarts the app from MainActivity. A
 * notification time is stored and the alarm rescheduled, and switching notifications off clears
 * the time and cancels the alarm. When the screen is built, GetEmailDeliveryTask fetches the
 * server's email setting and updateEmailList shows it; a footer adds a logout button that asks for
 * confirmation first.
 */
package org.zenbevio.dailyword.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.zenbevio.dailyword.DailywordApp;
import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.client.NetworkUtilities;
import org.zenbevio.dailyword.dialogs.TimePreferenceDialog;
import org.zenbevio.dailyword.receivers.NotificationAlarmReceiver;

public class SettingsActivity extends PreferenceActivity  {
	
	private AccountManager am;
	private Account account;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		am = AccountManager.get(this);
		// Requires at least one account of this type, or the [0] lookup throws; its name
		// identifies the user in both email-delivery requests.
		account = am.getAccountsByType("org.zenbevio.dailyword")[0];
		
	    ListView list = (ListView) findViewById(android.R.id.list);
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = inflater.inflate(R.layout.footer_settings, null);
	    list.addFooterView(v);
	    
	    Button btnLogout = (Button)findViewById(R.id.btnLogout);
	    btnLogout.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
				handleLogout();
			}
	    });
	    setupSimplePreferencesScreen();
	}
	
	/**
	 * A preference value change listener that updates the preference's summary to reflect its
	 * new value.
	 */
	public Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String key = preference.getKey();
			
			if (key.equals("pref_email_list")) 
			{
				// compare and see if local preference is different from new setting, will fail if not set
				String stringValue = value.toString();
				
				// The listener runs before the framework stores the new value, so this still reads
				// the old one. With nothing stored, the default "" differs from any real value, so
				// the server is updated.
				String localValue = PreferenceManager.getDefaultSharedPreferences(
	            		 preference.getContext()).getString(key, "");
				
				if (!localValue.equals(stringValue))
	    		{
	    			// update email preferences
					new SetEmailDeliveryTask().execute(account.name, stringValue);
	    		}
	            // The summary changes at once, without waiting for the server request.
	            updateSummary(preference, value);

	    	}
			
			// language change prefs
			if (key.equals("pref_language_list")) 
			{
				// setLanguage restarts the app and finishes this activity; the summary update
				// after it still runs on this instance.
				setLanguage((String)value);
				updateSummary(preference, value);
			} 

		    // notification time change prefs
		    if (key.equals("pref_notification_time"))
		    {
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
		        SharedPreferences.Editor editor = prefs.edit();
	            // The value is committed before Utilities.setAlarm runs, since the framework would
	            // store it only after this listener returns.
	            editor.putLong("pref_notification_time", (Long)value);
	            editor.commit();
	            Utilities.setAlarm(SettingsActivity.this);
		    }

            // check notification enable/disable preference change prefs
            if (key.equals("pref_check_notify"))
            {
            	// Only switching off acts here; switching on sets no alarm in this branch, and the
            	// alarm is set in the notification time branch above.
            	boolean add = ((Boolean)value).booleanValue();
            	if (!add)
            	{
            		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
            		SharedPreferences.Editor editor = prefs.edit();
            		// Removing the time means a later re-enable starts with no time set.
            		editor.remove("pref_notification_time");
            		editor.commit();

            		// update timesetting to reflect nothing set
            		TimePreferenceDialog timePref = (TimePreferenceDialog) findPreference("pref_notification_time");
            		timePref.setSummary(timePref.buildEmptySummary());

					removeAlarm();
            	}
            }


	    	// Returning true for every key lets the framework save each new value.
	    	return true;
		}
	};
	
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case R.id.menu_home:
            	launchHome();
            	break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }
	
	private void launchHome() {
		Intent intent = new Intent(this, DWTabsActivity.class);
		startActivity(intent);
	}
	
	
/**
 * Shows the simplified settings UI
 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		
		// Preferences must be loaded from XML before findPreference can return them below.
		addPreferencesFromResource(R.xml.preferences);

		// setup about
		Preference about = findPreference("pref_about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
		 // Bind the summaries of the preferences to their values.
        // When their values change, their summaries are updated
        // to reflect the new value.

        bindPreferenceSummaryToValue(findPreference("pref_language_list"));
        // The language summary is set immediately and the email one once the server answers; the
        // others update on their next change.
        bindPreferenceSummaryToValue(findPreference("pref_email_list"));
        bindPreferenceSummaryToValue(findPreference("pref_notification_time"));
        bindPreferenceSummaryToValue(findPreference("pref_check_notify"));
	}
		
	/**
	 * Hands the language to the application object, then restarts from MainActivity in a new task;
	 * on Honeycomb and later, FLAG_ACTIVITY_CLEAR_TASK also drops the existing activities.
	 */
	private void setLanguage(String language) {
		((DailywordApp) this.getApplication()).setLanguage(language);
		
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//pre HC, FLAG ignored
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(i);
		finish();
	}

	/**
	 * Cancel matches on an equal intent and request code, so it removes the alarm only if it was
	 * scheduled with a PendingIntent for NotificationAlarmReceiver with request code 0.
	 */
	private void removeAlarm() {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, NotificationAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        am.cancel(pi);
    }
	
	/**
	 * For a list preference, the summary is the label at the value's position: a value third among
	 * the entry values shows the third entry. A value not in the list gives index -1 and clears
	 * the summary. Other preferences show value.toString().
	 */
	private void updateSummary(Preference preference, Object value) {
		String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference
                    .setSummary(
                            index >= 0
                                    ? listPreference.getEntries()[index]
                                    : null);

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The language
	 * preference's summary is also immediately updated upon calling this method.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	@SuppressWarnings("deprecation")
	private void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		
		// The email value comes from the server, so the request starts here, and updateEmailList
		// fills in the choice and summary when it returns.
		if (preference.getKey().equals("pref_email_list")) {
			new GetEmailDeliveryTask().execute(account.name);
		}

		if (preference.getKey().equals("pref_language_list")) {
			String value = PreferenceManager.getDefaultSharedPreferences(
	            		 preference.getContext()).getString(preference.getKey(), "");

			// Uses the stored language; with none stored, "" is not found in the list and the
			// summary is cleared.
			updateSummary(preference, value);
		}
	}

	private void setPreferenceLanguage(String language) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_language_list", language);
		editor.commit();
	}

	/**
	 * ListPreference.setValue stores the value without calling the change listener, so showing the
	 * server's choice does not send it back to the server.
	 */
	@SuppressWarnings("deprecation")
	private void updateEmailList(String emailPref) {
		// set selection
		ListPreference emailList = ((ListPreference)findPreference("pref_email_list"));
        emailList.setValue(emailPref);
		// update summary
        updateSummary(emailList, emailPref);
	}
	
	/**
	 * Asks for confirmation first; only the positive button calls Utilities.logout, and the
	 * negative button just closes the dialog.
	 */
	public void handleLogout()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.general_log_out))
					 .setMessage(getString(R.string.general_log_out_confirm))
					 .setPositiveButton(getString(R.string.general_log_out), new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int id) {
		    					Utilities.logout(SettingsActivity.this);
		    				}
		    		})
					 .setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int id) {
		    					// logout cancelled
		    					dialog.cancel();
		    				}
		    		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	
	public void handleHelp(View view) {
		//startHelpActivity
    	Intent intent = new Intent(this, HelpActivity.class);
    	startActivity(intent);
    }
	
    /**
     * Reads the account's email-delivery choice from the server and selects it in the email list.
     */
    class GetEmailDeliveryTask extends AsyncTask<String, Void, String> {
    	
		@Override
    	protected String doInBackground(String... params) {
    		// On any exception, "false" reaches updateEmailList; if that is not one of the list's
    		// values, the summary is cleared.
    		String emailPref = "false";
    		
    		try {	
    			emailPref = NetworkUtilities.getEmailDelivery(params[0]);
    		}
    		catch (Exception ex) { }
    		
    		return emailPref;
    	}
    	
    	@Override
    	protected void onPostExecute(String emailPref)
    	{	
    		super.onPostExecute(emailPref);
    		updateEmailList(emailPref);
    	}
    }
    
    /**
     * Sends the new email-delivery choice for the account; the result string is not used after the
     * task ends.
     */
    class SetEmailDeliveryTask extends AsyncTask<String, Void, String> {
    	
		@Override
    	protected String doInBackground(String... params) {
    		String emailPref = "false";
    		
    		try {	
    			Boolean result = NetworkUtilities.setEmailDelivery(params[0], params[1]);
    			// The Boolean becomes "true" or "false"; a null result throws on toString, is
    			// caught, and leaves "false".
    			emailPref = result.toString();
    		}
    		catch (Exception ex) { }
    		
    		return emailPref;
    	}
    	
    	@Override
    	protected void onPostExecute(String emailPref)
    	{	
    		super.onPostExecute(emailPref);
    	}
    }
}
