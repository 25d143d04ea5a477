package org.zenbevio.dailyword;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.zenbevio.dailyword.activities.MainActivity;
import org.zenbevio.dailyword.authenticator.AuthenticatorActivity;
import org.zenbevio.dailyword.services.MeditationAudioService;
import org.zenbevio.dailyword.services.WordAudioService;

/**
 * Starts the app from MainActivity on a Robolectric phone, against the API the build points it
 * at, follows the screens it opens and prints each one's class and visible text. Not part of the
 * test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		String username = System.getProperty("start.username");
		String password = System.getProperty("start.password");
		// As on a phone, the audio services connect only once started, which this run doesn't do.
		for (Class<?> service : new Class<?>[] { WordAudioService.class, MeditationAudioService.class }) {
			Shadows.shadowOf(RuntimeEnvironment.getApplication())
					.declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), service));
		}
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int screens = 0; screens < 10 && screen != null; screens++) {
			if (screen instanceof AuthenticatorActivity && username != null) {
				((EditText) screen.findViewById(R.id.username_edit)).setText(username);
				((EditText) screen.findViewById(R.id.password_edit)).setText(password);
				AppTestBase.click(screen, screen.getString(R.string.login_sign_in));
				username = null;
			}
			Intent next = null;
			for (int i = 0; i < 300 && next == null; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
				next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			System.out.println("== " + screen.getClass().getName() + "\n" + AppTestBase.shownText(screen) + "\n");
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}
}
