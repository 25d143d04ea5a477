/*
 * Exercises signing in: good and bad credentials, empty fields, an unreachable server,
 * re-authorizing a token stored on an earlier day, a lapsed subscription, the forgot-password and
 * forgot-username screens, and the account authenticator's token and add-account paths. Results
 * are read from the login screen's message view, the account manager and the app's
 * "org.zenbevio.dailyword" shared preferences, which hold the token and the time of the last
 * authorization.
 */
package org.zenbevio.dailyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.zenbevio.dailyword.activities.DWTabsActivity;
import org.zenbevio.dailyword.activities.ForgotPasswordActivity;
import org.zenbevio.dailyword.activities.ForgotUsernameActivity;
import org.zenbevio.dailyword.activities.MainActivity;
import org.zenbevio.dailyword.authenticator.Authenticator;
import org.zenbevio.dailyword.authenticator.AuthenticatorActivity;
import org.zenbevio.dailyword.client.NetworkUtilities;

public class SignInTest extends AppTestBase {

	private static String message(AuthenticatorActivity login) {
		return ((TextView) login.findViewById(R.id.message)).getText().toString();
	}

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("org.zenbevio.dailyword", 0);
	}

	@Test
	public void goodCredentialsLandOnTodaysWord() {
		// After signing in, today's affirmation and verse are shown, the account is alice, and a
		// token of more than ten characters is stored.
		DWTabsActivity tabs = signIn();
		String shown = shownText(tabs);
		assertTrue(shown.contains("I choose joy in every moment."));
		assertTrue(shown.contains("This is the day; let us rejoice and be glad in it. (Psalm 118:24)"));
		assertEquals("alice", Utilities.getAccount(tabs).name);
		assertTrue(settings().getString("token", "").length() > 10);
	}

	@Test
	public void emptyFieldsShowHintsAndSendNothing() {
		// With no server, a request would end in the no-response message instead.
		stopServerNow();
		// An empty username shows the new-account hint rather than an error.
		AuthenticatorActivity login = typeCredentials("", "secret123");
		assertEquals(login.getString(R.string.login_activity_newaccount_text), message(login));

		((EditText) login.findViewById(R.id.username_edit)).setText("alice");
		((EditText) login.findViewById(R.id.password_edit)).setText("");
		click(login, login.getString(R.string.login_sign_in));
		// An empty password shows its own message, and no screen is started.
		assertEquals(login.getString(R.string.login_activity_loginfail_text_pwmissing), message(login));
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsLoginFailed() {
		// A wrong password shows the login-failed message and leaves no account.
		AuthenticatorActivity login = typeCredentials("alice", "wrong");
		String expected = login.getString(R.string.login_activity_loginfail);
		waitFor(() -> expected.equals(message(login)));
		assertNull(Utilities.getAccount(login));
	}

	@Test
	public void noServerShowsNoResponse() {
		stopServerNow();
		AuthenticatorActivity login = typeCredentials("alice", "secret123");
		String expected = login.getString(R.string.login_activity_no_response);
		waitFor(() -> expected.equals(message(login)));
	}

	@Test
	public void storedTokenFromAnEarlierDayIsAuthorizedAgain() {
		// The plain activity only serves as a context for the account manager.
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		String token = NetworkUtilities.authenticate("alice", "secret123");
		AccountManager.get(app).addAccountExplicitly(new Account("alice", "org.zenbevio.dailyword"), "secret123", null);
		String yesterday = new DateTime().minusDays(1).toString();
		// Stores a valid token together with yesterday's time as the last authorization.
		settings().edit().putString("token", token).putString("lastAuth", yesterday).commit();

		// Starting the app must authorize again, which moves lastAuth forward but keeps the same
		// token.
		Robolectric.buildActivity(MainActivity.class).setup();
		DWTabsActivity tabs = follow(DWTabsActivity.class);
		waitFor(() -> shownText(tabs).contains("Joy"));
		assertFalse(settings().getString("lastAuth", "").equals(yesterday));
		assertEquals(token, settings().getString("token", null));
	}

	@Test
	public void lapsedSubscriptionRemovesTheAccount() {
		// Bob's credentials are accepted, but the start then returns to the login screen with the
		// no-subscription message. The account is removed asynchronously, so that is polled.
		typeCredentials("bob", "hunter2");
		follow(MainActivity.class);
		AuthenticatorActivity login = follow(AuthenticatorActivity.class);
		assertEquals(login.getString(R.string.login_activity_no_subscription), message(login));
		waitFor(() -> Utilities.getAccount(login) == null);
	}

	@Test
	public void forgotPasswordAndUsernameSayWhetherTheAccountExists() {
		// Each forgot screen is checked for an empty field and then for an existing and an unknown
		// account or email.
		AuthenticatorActivity login = typeCredentials("", "");
		click(login, login.getString(R.string.login_forgot_password));
		ForgotPasswordActivity password = follow(ForgotPasswordActivity.class);
		send(password, "", R.string.forgot_empty);
		send(password, "alice", R.string.forgot_password_sent);
		send(password, "nobody", R.string.forgot_password_failed);

		click(login, login.getString(R.string.login_forgot_username));
		ForgotUsernameActivity username = follow(ForgotUsernameActivity.class);
		send(username, "alice@example.com", R.string.forgot_username_sent);
		send(username, "nobody@example.com", R.string.forgot_username_failed);
	}

	/**
	 * getText returns a CharSequence, so the expected string is compared with contentEquals.
	 */
	private static void send(Activity screen, String value, int expected) {
		((EditText) screen.findViewById(R.id.forgot_field)).setText(value);
		click(screen, screen.getString(R.string.forgot_send));
		TextView message = screen.findViewById(R.id.forgot_message);
		waitFor(() -> screen.getString(expected).contentEquals(message.getText()));
	}

	@Test
	public void authenticatorSignsInAgainWithTheStoredPassword() {
		Authenticator authenticator = new Authenticator(RuntimeEnvironment.getApplication());
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		Account alice = new Account("alice", "org.zenbevio.dailyword");
		am.addAccountExplicitly(alice, "secret123", null);
		// The stored password yields a token that the server accepts as authenticated.
		Bundle token = authenticator.getAuthToken(null, alice, "org.zenbevio.dailyword", null);
		assertEquals(NetworkUtilities.HTTP_AUTHENTICATED, NetworkUtilities.getAuth(token.getString(AccountManager.KEY_AUTHTOKEN)));

		// After the stored password changes, no token is returned and the error code reports bad
		// authentication.
		am.setPassword(alice, "changed");
		Bundle refused = authenticator.getAuthToken(null, alice, "org.zenbevio.dailyword", null);
		assertFalse(refused.containsKey(AccountManager.KEY_AUTHTOKEN));
		assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, refused.getInt(AccountManager.KEY_ERROR_CODE));

		// Adding an account returns an intent for the login screen instead of creating one
		// directly.
		Intent add = authenticator.addAccount(null, "org.zenbevio.dailyword", null, null, null)
				.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(AuthenticatorActivity.class.getName(), add.getComponent().getClassName());
	}
}
