/*
 * Launches MainActivity with no account signed in, then pumps the main looper until it starts
 * another activity, and checks that this activity is the sign-in screen with its username field
 * showing.
 */
package org.zenbevio.dailyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.zenbevio.dailyword.activities.MainActivity;
import org.zenbevio.dailyword.authenticator.AuthenticatorActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchWithoutAccountEndsOnSignIn() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			next = Shadows.shadowOf(main.get()).getNextStartedActivity();
		}
		assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
		// The sign-in activity is built from the captured intent, so it gets the same extras
		// MainActivity put on it.
		AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.username_edit).getVisibility() == View.VISIBLE);
	}
}
