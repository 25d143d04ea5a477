/*
 * Plugs the app's account type into the system account manager, which reaches it through
 * AuthenticationService. Adding an account returns an intent to the login screen, carrying the
 * response object so that screen can report the result back. A token is obtained by signing in
 * again with the password stored on the account, and the two failure values from
 * NetworkUtilities.authenticate are turned into a bad-authentication error bundle.
 */
package org.zenbevio.dailyword.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.zenbevio.dailyword.client.NetworkUtilities;

/**
 * Makes "org.zenbevio.dailyword" the app's own account type: adding an account leads to the
 * login screen, and a token is fetched by signing in again with the stored password.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		// The account manager starts this intent itself; the response extra is what
		// AuthenticatorActivity uses to hand the new account back.
		final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		// The stored password is read through AccountManager each time, so every token request is
		// a fresh sign-in against the server.
		final String password = AccountManager.get(mContext).getPassword(account);
		final String authToken = NetworkUtilities.authenticate(account.name, password);
		final Bundle result = new Bundle();
		// authenticate returns either a token or one of two failure strings; only these two are
		// treated as errors, and any other value is handed out as the token.
		if (NetworkUtilities.HTTP_FAILED_AUTH.equals(authToken) || NetworkUtilities.HTTP_NO_RESPONSE.equals(authToken)) {
			// The caller gets an AuthenticatorException and sends the user to the login screen.
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
			// The error message is the failure string itself, telling a refused login apart from
			// no response.
			result.putString(AccountManager.KEY_ERROR_MESSAGE, authToken);
		} else {
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		}
		return result;
	}

	/**
	 * This and the following overrides return null, so those account manager requests get no
	 * result bundle from this class.
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}
}
