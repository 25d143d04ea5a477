/*
 * Decides at launch whether the user can go straight to the daily word or must sign in first. A
 * stored token that was already checked today leads directly to sendToWord. A token from an
 * earlier day goes to AuthorizeTask. With no stored token, GetTokenTask first asks the account
 * manager for one and then hands it to AuthorizeTask. AuthorizeTask's answer either saves the
 * token and the check time and calls sendToWord, or clears the account data and opens the sign-in
 * screen. The activity and its inner tasks share the fields am, settings and token.
 */
package org.zenbevio.dailyword.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.authenticator.AuthenticatorActivity;
import org.zenbevio.dailyword.client.FavoritesDataSource;
import org.zenbevio.dailyword.client.MeditationsDataSource;
import org.zenbevio.dailyword.client.NetworkUtilities;
import org.zenbevio.dailyword.contracts.Favorite;

public class MainActivity extends Activity {
	
	private AccountManager am;
	private SharedPreferences settings;
	/**
	 * Token read from preferences; GetTokenTask also writes the one it obtains here, and
	 * AuthorizeTask persists the token it checked once the server accepts it.
	 */
	private String token;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        am = AccountManager.get(this);
        
        // Check internal Daily Word token
        try {
        	settings = getSharedPreferences("org.zenbevio.dailyword", MODE_PRIVATE);
        	// Null means no token has been stored yet, or AuthorizeTask removed it after a failed
        	// check.
        	token = settings.getString("token", null);
        	if (token == null)
        	{
        		setContentView(R.layout.activity_main);
        		new GetTokenTask().execute();
        	}
        	else
        	{
        		DateMidnight today = (new DateTime()).toDateMidnight();
        		// A missing lastAuth defaults to two days before today, so it always counts as
        		// stale and forces a server check.
        		String settingsLastAuth = settings.getString("lastAuth", today.plusDays(-2).toString());
        		DateTime lastAuth = new DateTime(settingsLastAuth);
        		
        		// Both sides are midnights, so the check repeats only when the last success fell
        		// on an earlier day. A success at 23:00 yesterday gives yesterday's midnight,
        		// which is before today, so the server is asked again. A success at 08:00 today
        		// gives today's midnight, which is not before today, so sendToWord runs directly.
        		if (lastAuth.toDateMidnight().isBefore(today))
        		{
        			setContentView(R.layout.activity_main);
        			(new AuthorizeTask()).execute(token);
        		}
        		else
        		{
        			sendToWord();
        		}
        	}
        }
        catch(Exception ex) { }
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

    
    /**
     * Starts the given screen with no transition animation and finishes this activity, so going
     * back does not return to this launch step.
     */
    private void authenticate(Intent intent)
    {
    	// no match found, or something is wrong with the accounts request, so boot to auth screen
    	startActivity(intent);
		overridePendingTransition(0, 0);
    	
		finish();
    }
    
    private void sendToWord()
    {
    	setContentView(R.layout.activity_main);
		
    	//for now, just load first Account
    	Account[] accounts = am.getAccountsByType("org.zenbevio.dailyword");
    	// Only the first account of this type is used; an empty array leaves account null and
    	// leads to the sign-in screen.
    	Account account = null;
    	if (accounts.length > 0) {
    		account = accounts[0];
    	}
    	if (account != null) {
    		// Get updated favorites and meditations
    		
    		new GetFavoritesTask().execute(account.name);
    		new GetMeditationsTask().execute();
    		
    		// continue on if possible
    		Intent goToWord = new Intent(getBaseContext(), DWTabsActivity.class);
        	// The tabs screen opens right away, without waiting for either refresh to complete.
        	startActivity(goToWord);
        	overridePendingTransition(0, 0);
    	} else {
    		// no local account information, so boot to auth screen
    		Intent intent = new Intent(this, AuthenticatorActivity.class);	
    		authenticate(intent);
    	}

    }
    
	class GetFavoritesTask extends AsyncTask<String, Void, ArrayList<Favorite>> {
       
		private FavoritesDataSource db;
		
    	protected ArrayList<Favorite> doInBackground(String... logins) {
    		ArrayList<Favorite> favorites = null;
    		try {
    			db = new FavoritesDataSource(getBaseContext());
    			favorites = db.getAllFavorites(logins[0]);   
    		}
    		catch (Exception ex) { }
    		
    		return favorites;
    	}
    	
    	@Override
    	protected void onPostExecute(ArrayList<Favorite> result)
    	{
    		
    		super.onPostExecute(result);
    		// Finishing is deferred to here, so this activity ends only after the favorites load
    		// returns, whether it succeeded or not.
    		finish();
    	}
    }
    
        
    /**
     * Asks the meditations data source for all meditations with argument true and discards the
     * result; doInBackground always returns null.
     */
    class GetMeditationsTask extends AsyncTask<Void, Void, String> {
       
		private MeditationsDataSource db;
		
    	protected String doInBackground(Void... arg) {
    		try {
    			db = new MeditationsDataSource(getBaseContext());
    			db.getAllMeditations(true);   
    		}
    		catch (Exception ex) { }
    		
    		return null;
    	}
    	
    	protected void onPostExecute()
    	{
    		
    		super.onPostExecute(null);
    	}
    }
     
    
    
    /**
     * Runs off the main thread because AccountManagerFuture.getResult blocks until the
     * authenticator answers.
     */
    class GetTokenTask extends AsyncTask<Void, Void, String> {
    	@Override
    	protected String doInBackground(Void... params) {
    		
    		// The string "false" stands for no token, both when no account exists and when any
    		// step throws.
    		String token = "false";
    		try
    		{
        		//for now, just load first Account
            	Account[] accts = am.getAccountsByType("org.zenbevio.dailyword");
            	if (accts.length == 0)
            		token = "false";
            	else {
           			Account account = accts[0];
           			// Passing the activity lets the account manager start the authenticator's own
           			// screen if it needs the user's input.
           			AccountManagerFuture<Bundle> future = am.getAuthToken(account, "org.zenbevio.dailyword", null, MainActivity.this, null, null);
            		Bundle authTokenBundle = future.getResult();
                	
                    token = (String)authTokenBundle.get(AccountManager.KEY_AUTHTOKEN);
                    MainActivity.this.token = token;
            	}
            }
            catch(Exception ex) { }
        	
        	return token;
    	}
    	
    	@Override
    	protected void onPostExecute(String token) {
    		if (token.equals("false"))
    		{
    			Intent intent = new Intent(MainActivity.this, AuthenticatorActivity.class);
    			authenticate(intent);
    		}
    		else
    		{
    			(new AuthorizeTask()).execute(token);
    		}
    	}
    	
    }
    
    /**
     * Checks the token with the server through NetworkUtilities.getAuth and acts on three
     * outcomes: failed authentication, success, or anything else, which is treated as no network.
     */
    class AuthorizeTask extends AsyncTask<String, Void, String> {
    	
    	private String token = null;
    	
    	@Override
    	protected String doInBackground(String... tokens) {
    		token = tokens[0];
    		// Defaulting to HTTP_NO_RESPONSE routes any exception from getAuth into the no-network
    		// branch.
    		String auth = NetworkUtilities.HTTP_NO_RESPONSE;
    		try
    		{
    			auth = NetworkUtilities.getAuth(token);
            }
            catch(Exception ex) {}
        	
        	return auth;
    	}
    	
    	@Override
    	protected void onPostExecute(String auth) {
    		SharedPreferences.Editor editor = MainActivity.this.settings.edit();
    		
    		if (NetworkUtilities.HTTP_FAILED_AUTH.equals(auth))
    		{
    			//Attempt to forcibly invalidate local (and auth server side) tokens
    			try
    			{
    				//invalidate local token
    				am.invalidateAuthToken("org.zenbevio.dailyword", token);
    				
    				//get local account 
    				Account account = am.getAccountsByType("org.zenbevio.dailyword")[0];
    				
    				//remove local account
    				am.removeAccount(account, null, null);
    				
    				//clear lastAuth
    				editor.remove("lastAuth");
    			}
    			catch(Exception ex) {}
    			// The dead token goes too, so the next start asks the account for a new one.
    			editor.remove("token");
    			// Persists the removals. lastAuth is removed only if every account step in the try
    			// block succeeded; for example, with no account left the [0] lookup throws and
    			// lastAuth stays, while token is removed either way.
    			editor.commit();
        		
    			//authentication failed, so boot to auth screen
    			Intent intent = new Intent(MainActivity.this, AuthenticatorActivity.class);
    			// Tells the sign-in screen that the stored token was rejected.
    			intent.putExtra("intent_failed_auth_token", true);
    			authenticate(intent);
        	}
    		else if (NetworkUtilities.HTTP_AUTHENTICATED.equals(auth))
    		{
    			//set new lastAuth time
    			editor.putString("lastAuth", new DateTime().toString());
    			// Storing the token together with today's time lets the next launch on the same
    			// day skip both GetTokenTask and AuthorizeTask.
    			editor.putString("token", token);
    			editor.commit();
    			
    			//authenticated, so send to word
    			sendToWord();    			
    		}
        	else
        	{
        		//no network, so boot to auth screen
    			Intent intent = new Intent(MainActivity.this, AuthenticatorActivity.class);
    			// Reached for any result other than the two above, including the default
    			// HTTP_NO_RESPONSE.
    			intent.putExtra("intent_no_network", true);
    			authenticate(intent);
        	}
    	}
    }
}
