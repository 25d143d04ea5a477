package org.zenbevio.dailyword.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.client.NetworkUtilities;

/**
 * Asks the server to send a password reset for the username typed in, then says whether an
 * account was found. ForgotUsernameActivity does the same for an email address.
 */
public class ForgotPasswordActivity extends Activity {

	private EditText mField;
	private TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot);
		mMessage = (TextView) findViewById(R.id.forgot_message);
		mField = (EditText) findViewById(R.id.forgot_field);
		mField.setHint(getHint());
	}

	/**
	 * Handles onClick event on the Send button; an empty field gets a message, not a request.
	 */
	public void handleSend(View view) {
		String value = mField.getText().toString().trim();
		if (TextUtils.isEmpty(value)) {
			mMessage.setText(R.string.forgot_empty);
		} else {
			new SendTask().execute(value);
		}
	}

	protected int getHint() {
		return R.string.forgot_password_hint;
	}

	protected boolean send(String value) {
		return NetworkUtilities.forgotPassword(value);
	}

	protected int getResultMessage(boolean sent) {
		return sent ? R.string.forgot_password_sent : R.string.forgot_password_failed;
	}

	class SendTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... values) {
			return send(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			mMessage.setText(getResultMessage(sent));
		}
	}
}
