package org.zenbevio.dailyword;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.zenbevio.dailyword.activities.DWTabsActivity;
import org.zenbevio.dailyword.activities.MainActivity;
import org.zenbevio.dailyword.authenticator.AuthenticatorActivity;
import org.zenbevio.dailyword.client.DailywordSQLiteHelper;
import org.zenbevio.dailyword.client.FavoritesSQLiteHelper;
import org.zenbevio.dailyword.client.MeditationsSQLiteHelper;
import org.zenbevio.dailyword.services.MeditationAudioService;
import org.zenbevio.dailyword.services.WordAudioService;

/**
 * A fresh phone for each test, with the web API stand-in serving its sample data at the address
 * the build gives the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected HttpServer server;
	protected ServiceController<WordAudioService> wordAudio;
	protected ServiceController<MeditationAudioService> meditationAudio;

	@Before
	public void startPhoneAndServer() throws Exception {
		// The database helpers keep their database in static fields; a new phone starts without.
		for (Class<?> helper : new Class<?>[] { DailywordSQLiteHelper.class, FavoritesSQLiteHelper.class,
				MeditationsSQLiteHelper.class }) {
			for (String name : new String[] { "instance", "db" }) {
				Field field = helper.getDeclaredField(name);
				field.setAccessible(true);
				if (field.get(null) instanceof SQLiteDatabase) {
					((SQLiteDatabase) field.get(null)).close();
				}
				field.set(null, null);
			}
		}
		// The phone's part: a fragment that binds reaches the audio service's own messenger.
		wordAudio = Robolectric.buildService(WordAudioService.class).create();
		meditationAudio = Robolectric.buildService(MeditationAudioService.class).create();
		Application app = RuntimeEnvironment.getApplication();
		for (Service service : new Service[] { wordAudio.get(), meditationAudio.get() }) {
			Intent intent = new Intent(app, service.getClass());
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					service.onBind(intent));
		}
		int port = URI.create(System.getProperty("dailyword.api.url")).getPort();
		server = ApiServer.start(port, Paths.get("stubs/api/data"));
	}

	@After
	public void stopServer() {
		stopServerNow();
		Locale.setDefault(Locale.US);
	}

	protected void stopServerNow() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not met in time");
	}

	/** The next activity the app starts, waiting for it. */
	protected static Intent nextStarted() {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the next activity the app asks for, which must be of the given class. */
	protected static <T extends Activity> T follow(Class<T> cls) {
		Intent intent = nextStarted();
		if (!cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getName() + " but got " + intent.getComponent());
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The phone's part of startService: the next start that carries extras reaches the service. */
	protected static void deliverStart(ServiceController<? extends Service> service) {
		Intent start;
		do {
			// Robolectric also lists the intents that bind here.
			start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (start.getExtras() == null);
		service.withIntent(start).startCommand(0, 1);
	}

	/** Types the credentials on the login screen and taps Sign in; the login screen stays. */
	protected static AuthenticatorActivity typeCredentials(String username, String password) {
		AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_edit)).setText(username);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		click(login, login.getString(R.string.login_sign_in));
		return login;
	}

	/** Signs in as the sample subscriber and follows the app to its tabs. */
	protected static DWTabsActivity signIn() {
		typeCredentials("alice", "secret123");
		follow(MainActivity.class);
		DWTabsActivity tabs = follow(DWTabsActivity.class);
		waitFor(() -> shownText(tabs).contains("Joy"));
		return tabs;
	}

	/** Chooses the options menu item with the given title, as the phone's menu does. */
	protected static boolean selectMenuItem(Activity activity, String title) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				boolean handled = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				ShadowLooper.idleMainLooper();
				return handled;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	protected static void click(Activity activity, String text) {
		View view = findByText(activity.getWindow().getDecorView(), text);
		assertNotNull("no view shows " + text, view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View findByText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every text shown on the activity's screen, one per line. */
	protected static String shownText(Activity activity) {
		List<String> texts = new ArrayList<>();
		collectText(activity.getWindow().getDecorView(), texts);
		return String.join("\n", texts);
	}

	private static void collectText(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
