package org.zenbevio.dailyword.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.activities.ForgotPasswordActivity;
import org.zenbevio.dailyword.activities.ForgotUsernameActivity;
import org.zenbevio.dailyword.activities.HelpActivity;
import org.zenbevio.dailyword.activities.MainActivity;
import org.zenbevio.dailyword.client.NetworkUtilities;

/**
 * Login screen: reads a username and password, authenticates on a background task, and on success
 * stores the account and opens MainActivity.
 */
public class AuthenticatorActivity extends SherlockActivity {

    /** The Intent extra to store password. */
    public static final String PARAM_PASSWORD = "password";

    /** The Intent extra to store username. */
    public static final String PARAM_USERNAME = "username";

    /** The auth token type. */
    public static final String PARAM_AUTHTOKEN_TYPE = "org.zenbevio.dailyword.token";

    /**
     * Non-null only while a login request is running; both result callbacks set it back to null.
     */
    private UserLoginTask mAuthTask = null;
    private AccountManager mAccountManager;
    private TextView mMessage;
    /**
     * mUsername and mPassword hold the values read at the last Sign In tap. The background task
     * and finishLogin read these fields, not the EditTexts.
     */
    private String mPassword;
    private EditText mPasswordEdit;
    private String mUsername;
    private EditText mUsernameEdit;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        //Progress dialog
        progressDialog = Utilities.createProgressDialog(this);
        
        //Custom action bar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        
        //Custom title
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because setCustomView below attaches it to the action bar.
        View v = inflator.inflate(R.layout.custom_action_bar_title, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
        		ActionBar.LayoutParams.MATCH_PARENT,
        		ActionBar.LayoutParams.MATCH_PARENT,
        		Gravity.CENTER);
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_action_bar_background));
        ab.setCustomView(v, layoutParams);
        

        mAccountManager = AccountManager.get(this);

        // Must run before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_login);

        mMessage = (TextView) findViewById(R.id.message);
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);

        // mUsername is assigned only in handleLogin, so on a new instance it is still null and the
        // field stays as laid out.
        if (!TextUtils.isEmpty(mUsername)) mUsernameEdit.setText(mUsername);
        Intent intent = getIntent();
        // Shows a reason passed by the launching intent. A null message leaves the message view
        // unchanged.
        showMessage(getMessage(intent));
    }

	/**
	 * Back is swallowed so the user cannot leave this screen without signing in.
	 */
	@Override
	public void onBackPressed() {
		// Disable Back Button on Login Page
		return;
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Paired with stopActivityTrack in onStop.
    	Utilities.trackActivity(this);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	Utilities.stopActivityTrack(this);
    }
    
    /**
     * Handles onClick event on the Sign In button.
     * Reads the credentials from their EditFields and, if both are given,
     * starts authenticating asynchronously; otherwise shows a message.
     *
     * @param view The Sign In button.
     */
    public void handleLogin(View view) {
        mUsername = mUsernameEdit.getText().toString();
        mPassword = mPasswordEdit.getText().toString();

        // If either field is empty, a hint is shown instead of calling the network. getMessage()
        // checks the username first, so with both empty the username hint wins.
        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
            showMessage(getMessage());
        } else {
            // The dialog is hidden again in onAuthenticationResult or onAuthenticationCancel.
            showProgress();
            mAuthTask = new UserLoginTask();
            mAuthTask.execute();
        }
    }
    
    /**
     * Handles onClick event on the Forgot Password button
     * 
     * @param view
     */
    public void handleForgotPassword(View view) {
        Intent forgotPass = new Intent(this, ForgotPasswordActivity.class);
        startActivity(forgotPass);
    }
    
    /**
     * Handles onClick event on the Forgot Username button
     * 
     * @param view
     */
    public void handleForgotUsername(View view) {
        Intent forgotUser = new Intent(this, ForgotUsernameActivity.class);
        startActivity(forgotUser);    	
    }
    
    /**
     * Handles onClick event on the Help button
     * 
     * @param view
     */
    public void handleHelp(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);    	
    }

    /**
     * Called after a successful authentication. Adds the account with the
     * entered username and password, then opens the main screen and closes
     * the login screen.
     *
     * @param authToken the token returned by the server.
     */
    private void finishLogin(String authToken) {
        // The account is stored under the type "org.zenbevio.dailyword" with the password, and the
        // token under the type MainActivity asks for. finish() removes the login screen from the
        // back stack.
        final Account account = new Account(mUsername, "org.zenbevio.dailyword");
        mAccountManager.addAccountExplicitly(account, mPassword, null);
        mAccountManager.setAuthToken(account, "org.zenbevio.dailyword", authToken);
        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Called when the authentication task has finished. Completes the login
     * on success, otherwise shows the matching error message.
     *
     * @param authToken the result of the authentication request.
     */
    
    public void onAuthenticationResult(String authToken) {

        boolean success = ((authToken != null) && (authToken != NetworkUtilities.HTTP_FAILED_AUTH) && (authToken != NetworkUtilities.HTTP_NO_RESPONSE));

        // Our task is complete, so clear it out
        mAuthTask = null;

        // Hide the progress dialog
        hideProgress();

        if (success) {
            finishLogin(authToken);
        } else {
            // Any failure other than the failed-auth marker, including a null token, shows the
            // no-response message.
            if (authToken == NetworkUtilities.HTTP_FAILED_AUTH) showMessage(getText(R.string.login_activity_loginfail));
            else showMessage(getText(R.string.login_activity_no_response));
        }
    }

    /**
     * Called when the authentication task has been cancelled.
     */
    public void onAuthenticationCancel() {
        // Our task is complete, so clear it out
        mAuthTask = null;

        // Hide the progress dialog
        hideProgress();
    }

    /**
     * Returns the message to be displayed at the top of the login dialog box.
     */
    private CharSequence getMessage(Intent intent) {
        getString(R.string.app_name);
        // The subscription flag is checked first, so if both extras are set, its message wins.
        if (intent.getBooleanExtra("intent_failed_auth_token", false)) {
        	return getString(R.string.login_activity_no_subscription);
        }
        if (intent.getBooleanExtra("intent_no_network", false)) {
        	return getString(R.string.login_activity_no_response);
        }
        // Null means there is nothing to show.
        return null;
    }
    /**
     * Returns the message to be displayed at the top of the login dialog box.
     */
    private CharSequence getMessage() {
        getString(R.string.app_name);
        if (TextUtils.isEmpty(mUsername)) {
            return getText(R.string.login_activity_newaccount_text);
        }
        if (TextUtils.isEmpty(mPassword)) {
            return getText(R.string.login_activity_loginfail_text_pwmissing);
        }
        return null;
    }

    /**
     * Shows the progress UI for a lengthy operation.
     */
    private void showProgress() {
        progressDialog.show();
    }

    /**
     * Hides the progress UI for a lengthy operation.
     */
    private void hideProgress() {
        // Any exception from isShowing or dismiss is ignored, so a result that arrives after the
        // window is gone does not crash the callback.
        try {
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the given message, if there is one.
     */
    private void showMessage(final CharSequence msg) {
        // A null or empty message leaves the current text and visibility as they are.
        if (TextUtils.isEmpty(msg)) return;
        mMessage.setVisibility(View.VISIBLE);
        mMessage.setText(msg);
    }

    /**
     * Represents an asynchronous task used to authenticate a user against the
     * server.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String authToken = null;
        	// Any exception from authenticate becomes a null token, which is reported as no
        	// response.
        	try {
        		authToken = NetworkUtilities.authenticate(mUsername, mPassword);
        	} catch (Exception e) {
        	}
            return authToken;
        }

        /**
         * Runs on the main thread, so the callback may update views.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            // Call back into the Activity with the authToken
            // (or null for an error).
            onAuthenticationResult(authToken);
        }

        @Override
        protected void onCancelled() {
            // If the task was cancelled, let the activity know.
            onAuthenticationCancel();
        }
    }
}
