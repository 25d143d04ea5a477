package org.zenbevio.dailyword.activities;

import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.client.NetworkUtilities;

/**
 * Asks the server to send the username that belongs to the email address typed in.
 */
public class ForgotUsernameActivity extends ForgotPasswordActivity {

	@Override
	protected int getHint() {
		return R.string.forgot_username_hint;
	}

	@Override
	protected boolean send(String value) {
		return NetworkUtilities.forgotUsername(value);
	}

	@Override
	protected int getResultMessage(boolean sent) {
		return sent ? R.string.forgot_username_sent : R.string.forgot_username_failed;
	}
}
