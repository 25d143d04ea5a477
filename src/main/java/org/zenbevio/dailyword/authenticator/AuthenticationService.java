package org.zenbevio.dailyword.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's Authenticator to the system's account manager.
 */
public class AuthenticationService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
